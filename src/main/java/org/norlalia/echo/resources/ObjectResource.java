/*
 * Serves per-tenant object reads and writes over JAX-RS with suspended asynchronous responses.
 * Each public endpoint checks its path and query values with Guava preconditions and registers a
 * timeout handler and a completion callback on the AsyncResponse. It then hands off to a protected
 * do* helper. Each helper resolves the tenant's IObjectsService and starts a ListenableFuture. It
 * either passes that future to AsyncResponses or attaches its own callback, which resumes the
 * response with a packed ListResult, a raw map, or the failure. Both post endpoints merge their
 * body, JSON or protobuf, into a Tenant builder before storing it under the key.
 */
package org.norlalia.echo.resources;

import com.codahale.metrics.annotation.ExceptionMetered;
import com.codahale.metrics.annotation.Metered;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;

import org.norlalia.echo.Constants;
import org.norlalia.echo.EchoContext;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.protoserver.misc.AsyncResponses;
import org.norlalia.echo.services.IObjectsService;
import org.norlalia.echo.services.ITenantService;
import org.glassfish.jersey.server.ManagedAsync;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Object_Service REST API
 * [GET]  /v1/object/tenant, QParam(start, count),
 * [GET]  /v1/object/tenant/csv_object_keys
 * [GET]  /v1/object/tenant/csv_object_keys/csv_fields QParam(includeArchive)
 * [POST] /v1/object/tenant/{key}
 */

@Path("v1/object/")
public class ObjectResource {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Read once when the resource is constructed; every endpoint uses it as the timeout, in
     * seconds, for its suspended response.
     */
    private final long requestTimeoutInSeconds =
            EchoContext.INSTANCE.getConfiguration().getConfig().getLong(Constants.CONFIG_KEY__RESOURCE_TIMEOUT_SECONDS);

    /**
     * Looked up from the injector at construction; used both to validate tenants and to find each
     * tenant's IObjectsService.
     */
    private final ITenantService tenantService =
            EchoContext.INSTANCE.getInjector().getInstance(ITenantService.class);

    /**
     * One registry, with nothing added to it in this class, shared by every JSON post this
     * instance handles and passed to JsonFormat.merge.
     */
    private final ExtensionRegistry extensionRegistry = ExtensionRegistry.newInstance();

    /**
     * Lists object keys for a tenant, passing start and count through to the service; the raw
     * strings default to "0" and "-1". The qs=.5 quality factor makes Jersey prefer JSON when a
     * client accepts both types equally.
     */
    @GET
    @Metered
    @ExceptionMetered
    @Path("/{tenant}")
    @Produces({"application/x-protobuf;qs=.5", "application/json"})
    @ManagedAsync
    public void getObjectList(@Suspended final AsyncResponse asyncResponse,
                              @PathParam("tenant") String tenant,
                              @DefaultValue("0") @QueryParam("start") String startString,
                              @DefaultValue("-1") @QueryParam("count") String countString) {
        logger.debug("getObjects()");
        tenantService.validateTenant(tenant);
        int start;
        int count;
        // Text such as "abc" or an out-of-range "2147483648" throws NumberFormatException. It is
        // rewrapped so that bad numbers fail with the same IllegalArgumentException type as the
        // checks below.
        try {
            start = Integer.valueOf(startString);
            count = Integer.valueOf(countString);
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException(nfe);
        }
        // "-2" parses but is rejected here; "-1" and up pass.
        Preconditions.checkArgument(count >= -1, "invalid count");
        // start must be non-negative: "0" passes, "-1" fails.
        Preconditions.checkArgument(start >= 0, "invalid start");

        // Both hooks are attached before the do* call starts the lookup, so they are in place
        // before any result can resume the response.
        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);
        doGetObjectList(asyncResponse, tenant, start, count);
    }

    /**
     * Shares its path with getObjectAsJson; Jersey picks between the two by the media type the
     * client accepts, and this one serves protobuf.
     */
    @GET
    @Metered
    @ExceptionMetered
    @Path("/{tenant}/{csvkeys}")
    @Produces("application/x-protobuf;qs=.5")
    @ManagedAsync
    public void getObjectAsProtobuf(@Suspended final AsyncResponse asyncResponse,
                                    @PathParam("tenant") String tenant,
                                    @PathParam("csvkeys") String csvKeys,
                                    @DefaultValue("ts") @QueryParam("orderby") String orderby,
                                    @DefaultValue("false") @QueryParam("includeArchive") boolean includeArchive) {

        logger.debug("getObjectAsProtobuf()");
        tenantService.validateTenant(tenant);
        // trim makes a whitespace-only segment such as " " count as empty, so it is rejected.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(csvKeys.trim()), "null/empty key");

        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);
        // A segment with no comma is one key, while "a,b" splits into ["a","b"] for a multi-key
        // fetch. String.split drops trailing empty pieces, so "a,b," also yields two keys, while
        // ",a" yields an empty first key.
        if (!csvKeys.contains(",")) {
            doGetObject(asyncResponse, tenant, csvKeys);
        } else {
            doGetObjects(asyncResponse, tenant, Arrays.asList(csvKeys.split(",")));
        }
    }

    /**
     * JSON twin of getObjectAsProtobuf. A single key takes the same doGetObject path, while
     * several keys go to doGetObjectsAsJson, which resumes with the map itself rather than a
     * ListResult.
     */
    @GET
    @Metered
    @ExceptionMetered
    @Path("/{tenant}/{csvkeys}")
    @Produces("application/json")
    @ManagedAsync
    public void getObjectAsJson(@Suspended final AsyncResponse asyncResponse,
                                @PathParam("tenant") String tenant,
                                @PathParam("csvkeys") String csvKeys,
                                @DefaultValue("false") @QueryParam("includeArchive") boolean includeArchive) {

        logger.debug("getObjectAsJson()");
        tenantService.validateTenant(tenant);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(csvKeys.trim()), "null/empty key");

        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);
        if (!csvKeys.contains(",")) {
            doGetObject(asyncResponse, tenant, csvKeys);
        } else {
            doGetObjectsAsJson(asyncResponse, tenant, Arrays.asList(csvKeys.split(",")));
        }
    }

    /**
     * Fetches only the named fields. The helpers split csvFields on commas, and the key segment
     * picks the single-key or multi-key helper by the same comma test as the full fetch.
     */
    @GET
    @Metered
    @ExceptionMetered
    @Path("/{tenant}/{csvkeys}/{csvfields}")
    @Produces({"application/x-protobuf;qs=0.5", "application/json"})
    @ManagedAsync
    public void getPartialObject(@Suspended final AsyncResponse asyncResponse,
                                 @PathParam("tenant") String tenant,
                                 @PathParam("csvkeys") String csvKeys,
                                 @PathParam("csvfields") String csvFields,
                                 @DefaultValue("false") @QueryParam("includeArchive") boolean includeArchive) {

        logger.debug("getPartialObject()");
        tenantService.validateTenant(tenant);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(csvKeys.trim()), "null/empty key");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(csvFields.trim()), "null/empty fields");

        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);
        if (!csvKeys.contains(",")) {
            doGetPartialObject(asyncResponse, tenant, csvKeys, csvFields);
        } else {
            doGetPartialObjects(asyncResponse, tenant, Arrays.asList(csvKeys.split(",")), csvFields);
        }
    }


    /**
     * Parses the JSON body as a Tenant message and stores it under key; a Content-Type of
     * application/json routes here instead of to postProtobufObject.
     */
    @POST
    @Metered
    @ExceptionMetered
    @Path("/{tenant}/{key}")
    @Consumes("application/json")
    @ManagedAsync
    public void postJsonObject(@Suspended final AsyncResponse asyncResponse,
                               @PathParam("tenant") String tenant,
                               @PathParam("key") String key,
                               String jsonObject) {
        logger.debug("postObject()");
        tenantService.validateTenant(tenant);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key.trim()), "null/empty key");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(jsonObject.trim()), "null/empty json object");

        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);

        tenantService.getTenant(tenant);

        Message.Builder builder = Protos.Tenant.getDefaultInstance().newBuilderForType();
        try {
            JsonFormat.merge(jsonObject,
                    extensionRegistry,
                    builder);
        } catch (JsonFormat.ParseException | RuntimeException pe) {
            throw new IllegalArgumentException("invalid json", pe);
        }
        // buildPartial does not check required fields, so a message missing some of them still
        // reaches storage.
        doPostObject(asyncResponse, tenant, key, builder.buildPartial());
    }

    /**
     * Protobuf counterpart of postJsonObject at the same path, chosen by the request's
     * Content-Type; the raw bytes are merged into a Tenant builder.
     */
    @POST
    @Metered
    @ExceptionMetered
    @Path("/{tenant}/{key}")
    @Consumes("application/x-protobuf")
    @ManagedAsync
    public void postProtobufObject(@Suspended final AsyncResponse asyncResponse,
                                   @PathParam("tenant") String tenant,
                                   @PathParam("key") String key,
                                   byte[] objectBytes) {
        logger.debug("postObject()");
        tenantService.validateTenant(tenant);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key.trim()), "null/empty key");
        // An empty body is rejected here, because merging zero bytes would quietly produce an
        // empty default message.
        Preconditions.checkArgument(objectBytes != null && objectBytes.length > 0, "null/empty object bytes");

        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);

        tenantService.getTenant(tenant);

        Message.Builder builder = Protos.Tenant.getDefaultInstance().newBuilderForType();
        try {
            builder.mergeFrom(objectBytes);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalArgumentException("invalid protobuf object", e);
        }
        doPostObject(asyncResponse, tenant, key, builder.buildPartial());

    }


    // protected api/helpers

    protected IObjectsService getObjectServicesForTenant(String tenant) {
        // Every do* helper starts here. A tenant with no services fails with
        // IllegalArgumentException "invalid tenant: x" before any future is created.
        final IObjectsService objectsServices = tenantService.getObjectsServicesForTenant(tenant);
        Preconditions.checkArgument(objectsServices != null, "invalid tenant: " + tenant);

        return objectsServices;
    }

    protected void doGetObjectList(final AsyncResponse asyncResponse,
                                   String tenant,
                                   int start,
                                   int count) {


        final IObjectsService objectsServices = getObjectServicesForTenant(tenant);

        // Turns the service's key list into a ListResult without fetching the objects themselves.
        // For keys ["a","b"] the result holds two ObjectResults that carry keys only.
        final ListenableFuture<Protos.ListResult> futureResult = Futures.transform(
                objectsServices.getObjectList("TODO", start, count),
                keys -> {
                    // one ObjectResult per key, carrying the key alone
                    final Protos.ListResult.Builder listResultBuilder = Protos.ListResult.newBuilder();
                    for (String key : keys) {
                        listResultBuilder.addObjects(Protos.ObjectResult.newBuilder().setKey(key));
                    }
                    return listResultBuilder.build();
                });
        AsyncResponses.addCallbackForListenableFuture(asyncResponse, futureResult);
    }


    protected void doGetObject(final AsyncResponse asyncResponse,
                               String tenant,
                               String key) {

        final IObjectsService objectsServices = getObjectServicesForTenant(tenant);
        final ListenableFuture<Message> futureResult = objectsServices.getObject(key);
        AsyncResponses.addCallbackForListenableFuture(asyncResponse, futureResult);
    }


    protected void doGetObjects(final AsyncResponse asyncResponse,
                                String tenant,
                                List<String> keys) {

        final IObjectsService objectsServices = getObjectServicesForTenant(tenant);
        final ListenableFuture<Map<String, Message>> futureResult = objectsServices.getObjects(keys);

        // Handles the future itself instead of handing it to AsyncResponses, because the map has
        // to be packed into a ListResult before the response is resumed.
        Futures.addCallback(futureResult, new FutureCallback<Map<String, Message>>() {
            @Override
            public void onSuccess(Map<String, Message> result) {
                // convert to protobuffs for now
                Preconditions.checkArgument(result != null, "null result");

                // pack into ListResult
                final Protos.ListResult.Builder listResultBuilder = Protos.ListResult.newBuilder();
                // Entries are added in the iteration order of the map returned by the service.
                // A key with no object is sent with its key alone, as JSON maps it to null.
                for (Map.Entry<String, Message> data : result.entrySet()) {
                    final Protos.ObjectResult.Builder objectResult = listResultBuilder.addObjectsBuilder().setKey(data.getKey());
                    if (data.getValue() != null) {
                        // The concrete class name is sent along with the serialized bytes, because
                        // the bytes alone don't say which message type to parse them as.
                        objectResult.setObject(data.getValue().toByteString())
                                .setClassName(data.getValue().getClass().getName());
                    }
                }

                asyncResponse.resume(listResultBuilder.build());
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error("get objects failed: ", t);
                // Resuming with the Throwable lets the JAX-RS runtime map the failure to an error
                // response.
                asyncResponse.resume(t);
            }
        });
    }

    protected void doGetObjectsAsJson(final AsyncResponse asyncResponse,
                                      String tenant,
                                      List<String> keys) {
        final IObjectsService objectsServices = getObjectServicesForTenant(tenant);
        final ListenableFuture<Map<String, Message>> futureResult = objectsServices.getObjects(keys);

        Futures.addCallback(futureResult, new FutureCallback<Map<String, Message>>() {
            @Override
            public void onSuccess(Map<String, Message> result) {
                // pure json?
                Preconditions.checkArgument(result != null, "null result");
                // The map is resumed as it is, so turning it into JSON is left to whatever entity
                // writer handles a Map.
                asyncResponse.resume(result);
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error("get objects as json failed: ", t);
                asyncResponse.resume(t);
            }
        });
    }

    protected void doGetPartialObject(final AsyncResponse asyncResponse,
                                      String tenant,
                                      String key,
                                      String csvFields) {
        final IObjectsService objectsServices = getObjectServicesForTenant(tenant);
        // A csvFields value of "name,age" becomes the field list ["name","age"], which is passed
        // along with the single key.
        final ListenableFuture<Message> futureResult = objectsServices.getPartialObject(key, Arrays.asList(csvFields.split(",")));
        AsyncResponses.addCallbackForListenableFuture(asyncResponse, futureResult);
    }

    protected void doGetPartialObjects(final AsyncResponse asyncResponse,
                                       String tenant,
                                       List<String> keys,
                                       String csvFields) {
        final IObjectsService objectsServices = getObjectServicesForTenant(tenant);
        // Every key is fetched with the same field list, and the result map is resumed as it is,
        // as in doGetObjectsAsJson.
        final ListenableFuture<Map<String, Message>> futureResult =
                objectsServices.getPartialObjects(keys, Arrays.asList(csvFields.split(",")));

        Futures.addCallback(futureResult, new FutureCallback<Map<String, Message>>() {
            @Override
            public void onSuccess(Map<String, Message> result) {
                // pure json?
                Preconditions.checkArgument(result != null, "null result");
                asyncResponse.resume(result);
            }

            @Override
            public void onFailure(Throwable t) {
                logger.error("get objects fields failed: ", t);
                asyncResponse.resume(t);
            }
        });
    }

    protected void doPostObject(final AsyncResponse asyncResponse,
                                String tenant,
                                String key,
                                Message object) {
        final IObjectsService objectServices = getObjectServicesForTenant(tenant);

        // The response carries whatever Message the store future yields, or its failure, through
        // AsyncResponses.
        final ListenableFuture<Message> futureResult = objectServices.storeObject(key, object);
        AsyncResponses.addCallbackForListenableFuture(asyncResponse, futureResult);
    }
}
