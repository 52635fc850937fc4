package org.norlalia.echo.resources;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.junit.BeforeClass;
import org.junit.Test;
import org.norlalia.echo.EchoContext;

/**
 * Runs the server as EchoApplication joins it, over the local MariaDB that echo.conf names.
 */
public class ObjectResourceTest {
    private static final String TENANT = "demo";
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startServer() throws Exception {
        EchoContext.INSTANCE.init();
        final ProtoServerApplication application = new ProtoServerApplication();
        application.getServer().setServer(new Server(new ExecutorThreadPool(EchoContext.INSTANCE.getExecutorService())));
        application.startServer();
    }

    static HttpResponse<String> send(String method, String path, String header, String headerValue, byte[] body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:8080" + path))
                .timeout(Duration.ofSeconds(20))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (header != null) {
            request.header(header, headerValue);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void storesJsonAndReadsItBackByKey() throws Exception {
        final String key = "json-" + System.nanoTime();
        assertEquals(2, send("POST", "/v1/object/" + TENANT + "/" + key, "Content-Type", "application/json", "{\"name\":\"a\"}".getBytes()).statusCode() / 100);

        final HttpResponse<String> response = send("GET", "/v1/object/" + TENANT + "/" + key, null, null, null);
        assertEquals(200, response.statusCode());
        assertEquals("{\"name\": \"a\"}", response.body());
    }
}
