/*
 * Starts the full HTTP server once for the class and talks to it over HTTP, storing and reading
 * objects of the demo tenant in JSON and protobuf form. Startup follows the application's own
 * sequence: EchoContext is initialized, the Jersey container gets a Jetty server that runs on the
 * context's executor, and startServer binds. Requests go to localhost:8080, so the configured bind
 * address must match it. Some checks also reach the tenant's DAO or the metric registry directly
 * through EchoContext's injector.
 */
package org.norlalia.echo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.junit.BeforeClass;
import org.junit.Test;
import org.norlalia.echo.EchoContext;
import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.services.ITenantService;

/**
 * Runs the server as EchoApplication joins it, over the local MariaDB that echo.conf names.
 */
public class ObjectResourceTest {
    /**
     * The tenant must be one the tenant service knows; requests for an unknown tenant are refused
     * in the last test.
     */
    private static final String TENANT = "demo";
    /**
     * Sent as Accept to select the protobuf writers; requests without it get JSON.
     */
    private static final String PROTOBUF = "application/x-protobuf";
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startServer() throws Exception {
        EchoContext.INSTANCE.init();
        final ProtoServerApplication application = new ProtoServerApplication();
        // The Jetty server must be attached before startServer, which reads it back from the
        // container; its threads come from the shared executor.
        application.getServer().setServer(new Server(new ExecutorThreadPool(EchoContext.INSTANCE.getExecutorService())));
        application.startServer();
    }

    private static HttpResponse<byte[]> send(String method, String path, String header, String headerValue, byte[] body) throws Exception {
        // The 20-second timeout makes a stuck request fail the test instead of hanging it.
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:8080" + path))
                .timeout(Duration.ofSeconds(20))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (header != null) {
            request.header(header, headerValue);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    private static String getJson(String path) throws Exception {
        final HttpResponse<byte[]> response = send("GET", path, null, null, null);
        assertEquals(200, response.statusCode());
        return new String(response.body());
    }

    private static byte[] getProtobuf(String path) throws Exception {
        final HttpResponse<byte[]> response = send("GET", path, "Accept", PROTOBUF, null);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    private static void postJson(String key, String json) throws Exception {
        // Dividing by 100 accepts any 2xx status, whatever exact success code the resource
        // returns.
        assertEquals(2, send("POST", "/v1/object/" + TENANT + "/" + key, "Content-Type", "application/json", json.getBytes()).statusCode() / 100);
    }

    private static IProtobufDao dao() {
        // The tenant's DAO, taken straight from the injector, lets a test set up or check rows
        // without going through HTTP.
        return EchoContext.INSTANCE.getInjector().getInstance(ITenantService.class).getDaoForTenant(TENANT);
    }

    @Test
    public void storesJsonAndReadsItBackByKey() throws Exception {
        final String key = "json-" + System.nanoTime();
        postJson(key, "{\"name\":\"a\"}");

        // The JSON read back is Protobufs.toJson output, with a space after the colon, not the
        // text that was posted.
        assertEquals("{\"name\": \"a\"}", getJson("/v1/object/" + TENANT + "/" + key));
    }

    @Test
    public void storesProtobufAndReadsOneKeyAsProtobufAndAsJson() throws Exception {
        final String key = "proto-" + System.nanoTime();
        final Protos.Tenant tenant = Protos.Tenant.newBuilder().setName("p").setNamespace("n").build();
        // The body is the Tenant's raw protobuf bytes, sent with the protobuf content type.
        assertEquals(2, send("POST", "/v1/object/" + TENANT + "/" + key, "Content-Type", PROTOBUF, tenant.toByteArray()).statusCode() / 100);

        assertEquals(tenant, Protos.Tenant.parseFrom(getProtobuf("/v1/object/" + TENANT + "/" + key)));
        // The same stored object is served as JSON when no Accept header asks for protobuf.
        assertEquals("{\"name\": \"p\",\"namespace\": \"n\"}", getJson("/v1/object/" + TENANT + "/" + key));
    }

    @Test
    public void readsSeveralKeysAsJsonAndAsListResult() throws Exception {
        final String first = "many-a-" + System.nanoTime();
        final String second = "many-b-" + System.nanoTime();
        final String missing = "missing-" + System.nanoTime();
        postJson(first, "{\"name\":\"a\"}");
        postJson(second, "{\"name\":\"b\"}");

        // Comma-separated keys read several objects at once; the JSON form is the map writer's
        // single object.
        final String json = getJson("/v1/object/" + TENANT + "/" + first + "," + second + "," + missing);
        assertTrue(json, json.startsWith("{") && json.endsWith("}"));
        assertTrue(json, json.contains("\"" + first + "\": {\"name\": \"a\"}"));
        assertTrue(json, json.contains("\"" + second + "\": {\"name\": \"b\"}"));
        // The missing key maps to null rather than being left out.
        assertTrue(json, json.contains("\": null"));

        final Map<String, Protos.ObjectResult> results = new HashMap<>();
        // The protobuf form is a ListResult with one ObjectResult per asked key; the test collects
        // them into a map because their order is not checked.
        for (Protos.ObjectResult result : Protos.ListResult.parseFrom(getProtobuf("/v1/object/" + TENANT + "/" + first + "," + second + "," + missing)).getObjectsList()) {
            results.put(result.getKey(), result);
        }
        assertEquals(3, results.size());
        // The missing key still has an entry, just without an object.
        assertFalse(results.get(missing).hasObject());
        assertEquals("b", Protos.Tenant.parseFrom(results.get(second).getObject()).getName());
        // className carries the stored message's Java class name.
        assertEquals(Protos.Tenant.class.getName(), results.get(first).getClassName());
    }

    @Test
    public void readsPartialObjectsForOneAndForSeveralKeys() throws Exception {
        final String first = "partial-a-" + System.nanoTime();
        final String second = "partial-b-" + System.nanoTime();
        postJson(first, "{\"name\":\"a\"}");
        postJson(second, "{\"name\":\"b\"}");

        // A trailing path segment names the fields to return, for one key and for several.
        assertEquals("{\"name\": \"a\"}", getJson("/v1/object/" + TENANT + "/" + first + "/name"));
        final String json = getJson("/v1/object/" + TENANT + "/" + first + "," + second + "/name");
        assertTrue(json, json.contains("\"" + first + "\": {\"name\": \"a\"}") && json.contains("\"" + second + "\": {\"name\": \"b\"}"));
    }

    @Test
    public void pagesThroughTheList() throws Exception {
        for (String key : dao().findAllList("TODO")) {
            dao().removeFromList("TODO", key);
        }
        for (String key : Arrays.asList("l1", "l2", "l3")) {
            dao().addToList("TODO", key);
            // the list is read newest first, and TIMESTAMP counts seconds
            Thread.sleep(1100);
        }

        // start and count page newest first: start 0 with count 2 gives l3 and l2, and start 2
        // gives only l1.
        assertEquals(Arrays.asList("l3", "l2"), listKeys("?start=0&count=2"));
        assertEquals(Arrays.asList("l1"), listKeys("?start=2&count=2"));
        // With no query, the whole list is returned.
        assertEquals(Arrays.asList("l3", "l2", "l1"), listKeys(""));
    }

    private static List<String> listKeys(String query) throws Exception {
        final List<String> keys = new ArrayList<>();
        for (Protos.ObjectResult result : Protos.ListResult.parseFrom(getProtobuf("/v1/object/" + TENANT + query)).getObjectsList()) {
            keys.add(result.getKey());
        }
        return keys;
    }

    @Test
    public void answersTheTemplate() throws Exception {
        // The template resource wraps the last path segment in a testing element.
        assertEquals("<testing>x</testing>", getJson("/v1/template/" + TENANT + "/x"));
    }

    @Test
    public void metersTheRequests() throws Exception {
        final MetricRegistry registry = EchoContext.INSTANCE.getInjector().getInstance(MetricRegistry.class);
        // The instrumented listener names the meter after the resource class and method.
        final String meter = ObjectResource.class.getName() + ".getObjectAsJson";
        // The meter exists only after its first call, and other tests may already have added to
        // it, so the count is taken relative to its current value.
        final long before = registry.getMeters().containsKey(meter) ? registry.meter(meter).getCount() : 0;
        for (int i = 0; i < 3; i++) {
            // Responses are not checked; only the number of calls has to reach the meter.
            send("GET", "/v1/object/" + TENANT + "/metered", null, null, null);
        }
        assertEquals(before + 3, registry.meter(meter).getCount());
    }

    @Test
    public void refusesBadRequestsAndStoresNothing() throws Exception {
        final String key = "bad-" + System.nanoTime();
        // Refused cases: an unknown tenant, a count below -1, a non-numeric start, and a key of
        // two encoded spaces.
        assertNotEquals(2, send("GET", "/v1/object/unknown-tenant/" + key, null, null, null).statusCode() / 100);
        assertNotEquals(2, send("GET", "/v1/object/" + TENANT + "?count=-2", null, null, null).statusCode() / 100);
        assertNotEquals(2, send("GET", "/v1/object/" + TENANT + "?start=abc", null, null, null).statusCode() / 100);
        assertNotEquals(2, send("GET", "/v1/object/" + TENANT + "/%20%20", null, null, null).statusCode() / 100);
        // Writes with an unknown tenant, truncated JSON or an empty protobuf body must fail too.
        assertNotEquals(2, send("POST", "/v1/object/unknown-tenant/" + key, "Content-Type", "application/json", "{\"name\":\"a\"}".getBytes()).statusCode() / 100);
        assertNotEquals(2, send("POST", "/v1/object/" + TENANT + "/" + key, "Content-Type", "application/json", "{\"name\":".getBytes()).statusCode() / 100);
        assertNotEquals(2, send("POST", "/v1/object/" + TENANT + "/" + key, "Content-Type", PROTOBUF, new byte[0]).statusCode() / 100);
        // None of the refused writes may leave a row under the key.
        assertNull(dao().findByKey(key));
    }
}
