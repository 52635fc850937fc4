/*
 * Starts the server process: it logs a banner, initializes the shared EchoContext singleton,
 * builds a ProtoServerApplication around a Jetty Server, starts it, then waits on it. The order
 * matters. The context must be initialized before the server is built, because the Jetty thread
 * pool wraps the context's executor service, which stays null until init runs.
 */
package org.norlalia.echo;

import java.io.IOException;

import org.norlalia.echo.protoserver.misc.ProtoServerException;
import org.norlalia.echo.resources.ProtoServerApplication;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main class.
 *
 */
public class EchoApplication {
    private static final Logger logger = LoggerFactory.getLogger(EchoApplication.class);
    /**
     * Set by initializeProtoServerApplication and null until then, so startServer and joinOnServer
     * must come after that call.
     */
    private ProtoServerApplication protoServerApplication;

    /**
     * Any checked exception from context init or server start leaves main and ends startup. The
     * last log line is reached only after joinOnServer returns.
     */
    public static void main(String args[]) throws ProtoServerException, IOException, ReflectiveOperationException {
        printBanner();
        EchoApplication application = new EchoApplication();

        logger.info("*** initializing context...");
        application.initializeContext();

        logger.info("*** initializing http server...");
        application.initializeProtoServerApplication();

        logger.info("*** starting http server...");
        application.protoServerApplication.startServer();

        logger.info("*** wait on server...");
        application.protoServerApplication.joinOnServer();

        logger.info("*** imma go now... pooof!");
    }

    protected static void printBanner() {
        logger.info("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u250c\u2500    \u250c\u2500\u2510\u2554\u2550\u2557\u252c \u252c\u250c\u2500\u2510    \u2500\u2510\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500  ");
        logger.info("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2502     \u251c\u2524 \u2551  \u251c\u2500\u2524\u2502 \u2502     \u2502\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500  ");
        logger.info("  \u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2514\u2500    \u2514\u2500\u2518\u255a\u2550\u255d\u2534 \u2534\u2514\u2500\u2518    \u2500\u2518\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500  ");
    }

    protected void initializeContext() throws IOException, ReflectiveOperationException {
        EchoContext.INSTANCE.init();
    }

    protected void initializeProtoServerApplication() {
        this.protoServerApplication = new ProtoServerApplication();
        // ExecutorThreadPool makes Jetty run its threads on the context's shared 64-thread pool
        // instead of a pool of its own. The executor is null if initializeContext has not run
        // first.
        this.protoServerApplication.getServer().setServer(new Server(new ExecutorThreadPool(EchoContext.INSTANCE.getExecutorService())));
    }
}
