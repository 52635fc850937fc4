/*
 * Declares an empty client interface with no methods to implement yet.
 */
package org.norlalia.echo.protoserver.client;

public interface IProtoServerClient {
}
