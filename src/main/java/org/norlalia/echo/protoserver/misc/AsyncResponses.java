/*
 * A suspended response gets three kinds of wiring here: a timer that resumes it with 503 Service
 * Unavailable, a logger for any throwable the request finishes with, and a Guava callback that
 * resumes it with a future's outcome. The class keeps no state beyond its static logger, and each
 * method only registers handlers on the AsyncResponse it is given.
 */
package org.norlalia.echo.protoserver.misc;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.CompletionCallback;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers that the resources use to time out, log and resume their suspended responses.
 */
public class AsyncResponses {
    private static final Logger logger = LoggerFactory.getLogger(AsyncResponses.class);

    public static void addTimeoutHandler(final AsyncResponse asyncResponse, final long timeout, final TimeUnit unit) {
        // The handler logs the wait that expired and answers with a plain-text body instead of the
        // runtime's default timeout response.
        asyncResponse.setTimeoutHandler(response -> {
            logger.warn("request timed out after {} {}", timeout, unit);
            response.resume(Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("request timed out").build());
        });
        // The handler is set before the timer starts, so it is already in place when even a short
        // timeout expires.
        asyncResponse.setTimeout(timeout, unit);
    }

    public static void addCompletionCallback(final AsyncResponse asyncResponse) {
        // The callback runs once the response is done; a null throwable means the request ended
        // normally, so only failures are logged.
        asyncResponse.register((CompletionCallback) throwable -> {
            if (throwable != null) {
                logger.error("request failed: ", throwable);
            }
        });
    }

    /**
     * Resumes with the future's value, or with its throwable when it fails.
     */
    public static <T> void addCallbackForListenableFuture(final AsyncResponse asyncResponse, final ListenableFuture<T> future) {
        Futures.addCallback(future, new FutureCallback<T>() {
            @Override
            public void onSuccess(T result) {
                // If the timeout has already resumed the response, resume returns false and this
                // result is dropped.
                asyncResponse.resume(result);
            }

            @Override
            public void onFailure(Throwable t) {
                // Resuming with a Throwable passes it to the runtime's exception mapping, as if
                // the resource method had thrown it.
                asyncResponse.resume(t);
            }
        });
    }
}
