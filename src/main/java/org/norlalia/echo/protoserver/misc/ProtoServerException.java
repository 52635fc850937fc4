/*
 * Checked exception that is created from either a message text or a wrapped underlying cause.
 */
package org.norlalia.echo.protoserver.misc;

public class ProtoServerException  extends Exception{

    public ProtoServerException(final String message) {
        super(message);
    }

    public ProtoServerException(final Throwable cause) {
        super(cause);
    }
}
