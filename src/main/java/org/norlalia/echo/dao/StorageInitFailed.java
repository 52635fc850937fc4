/*
 * A checked IOException subclass signalling storage setup failure, so callers must catch or
 * declare it; its four constructors pass message and cause on to IOException.
 */
package org.norlalia.echo.dao;

import java.io.IOException;

/**
 * Raised when setting up the storage layer fails.
 */
@SuppressWarnings("serial")
public class StorageInitFailed extends IOException {
    public StorageInitFailed() {
        super();
    }

    public StorageInitFailed(String message) {
        super(message);
    }

    public StorageInitFailed(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageInitFailed(Throwable cause) {
        super(cause);
    }
}
