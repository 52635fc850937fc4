/*
 * Builds the Jersey configuration and wraps it in a Jetty handler when constructed, then binds and
 * starts a Jetty server when asked. The constructor reads the metric registry through
 * EchoContext's injector, and startServer reads the bind address from its configuration, so
 * EchoContext must be initialized first. joinOnServer blocks the calling thread until the server
 * stops.
 */
package org.norlalia.echo.resources;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.jersey2.InstrumentedResourceMethodApplicationListener;

import java.net.URI;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.glassfish.jersey.jetty.JettyHttpContainer;
import org.glassfish.jersey.server.ContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.norlalia.echo.EchoContext;
import org.norlalia.echo.protoserver.misc.ProtoServerException;
import org.norlalia.echo.protoserver.providers.JsonMessageMapWriter;
import org.norlalia.echo.protoserver.providers.JsonMessageWriter;
import org.norlalia.echo.protoserver.providers.ProtobufMessageListWriter;
import org.norlalia.echo.protoserver.providers.ProtobufMessageWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Jersey application: its resources, entity writers and request metrics, served by a Jetty
 * handler. The caller hands the Jetty server to that handler (getServer().setServer) before
 * startServer.
 */
public class ProtoServerApplication extends ResourceConfig {
    private static final Logger logger = LoggerFactory.getLogger(ProtoServerApplication.class);

    private final JettyHttpContainer container;

    public ProtoServerApplication() {
        register(ObjectResource.class);
        register(TemplateResource.class);
        register(JsonMessageWriter.class);
        register(ProtobufMessageListWriter.class);
        register(ProtobufMessageWriter.class);
        register(JsonMessageMapWriter.class);
        // Records per-method metrics into the shared registry; a meter is named after the resource
        // class and method, for example ObjectResource.getObjectAsJson.
        register(new InstrumentedResourceMethodApplicationListener(
                EchoContext.INSTANCE.getInjector().getInstance(MetricRegistry.class)));
        // The container takes this configuration when it is created, so every register call must
        // come before this line.
        this.container = ContainerFactory.createContainer(JettyHttpContainer.class, this);
    }

    /**
     * The caller attaches a Jetty Server to this handler through setServer, and startServer then
     * reads it back.
     */
    public JettyHttpContainer getServer() {
        return container;
    }

    /**
     * Listens on the host and port of echo.bind.
     */
    public void startServer() throws ProtoServerException {
        final Server server = container.getServer();
        final URI bind = URI.create(EchoContext.INSTANCE.getConfiguration().getBind());
        final ServerConnector connector = new ServerConnector(server);
        connector.setHost(bind.getHost());
        connector.setPort(bind.getPort());
        server.addConnector(connector);
        // The Jersey container is the only handler, so every request the connector accepts goes to
        // the registered resources.
        server.setHandler(container);
        logger.info("listening on {}", bind);
        try {
            // Jetty's start throws a plain Exception, which is wrapped here in the server's own
            // checked exception.
            server.start();
        } catch (Exception e) {
            throw new ProtoServerException(e);
        }
    }

    public void joinOnServer() throws ProtoServerException {
        try {
            // Waits until the server's threads finish; an interrupt while waiting is rethrown
            // wrapped.
            container.getServer().join();
        } catch (InterruptedException e) {
            throw new ProtoServerException(e);
        }
    }
}
