/*
 * Answers template requests with a placeholder body built from the template id. getTemplate checks
 * the id and attaches the same timeout and completion hooks used by the object endpoints. It then
 * calls doGetTemplate, which resumes the suspended response at once without starting any future.
 */
package org.norlalia.echo.resources;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.Response;

import org.norlalia.echo.Constants;
import org.norlalia.echo.EchoContext;
import org.norlalia.echo.protoserver.misc.AsyncResponses;
import org.glassfish.jersey.server.ManagedAsync;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/v1/template/")
public class TemplateResource {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Read once per instance from configuration, in the same way as in ObjectResource.
     */
    private final long requestTimeoutInSeconds =
            EchoContext.INSTANCE.getConfiguration().getConfig().getLong(Constants.CONFIG_KEY__RESOURCE_TIMEOUT_SECONDS);

    @GET
    @Path("/{tenant}/{templateId}")
    @Produces({"application/x-protobuf;qs=0.5", "application/json"})
    @ManagedAsync
    public void getTemplate(@Suspended final AsyncResponse asyncResponse,
                            @PathParam("tenant") String tenant,
                            @PathParam("templateId") String templateId) {
        logger.debug("getTemplate()");
        // A whitespace-only id trims to empty and is rejected.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(templateId.trim()), "null/empty templateId");

        AsyncResponses.addTimeoutHandler(asyncResponse, requestTimeoutInSeconds, TimeUnit.SECONDS);
        AsyncResponses.addCompletionCallback(asyncResponse);
        doGetTemplate(asyncResponse, tenant, templateId);
    }

    protected void doGetTemplate(AsyncResponse asyncResponse, String tenant, String templateId) {
        // For templateId "abc" the body is "<testing>abc</testing>", sent as text/plain.
        asyncResponse.resume(Response.ok().entity("<testing>" + templateId + "</testing>")
                .type("text/plain").build());
    }
}
