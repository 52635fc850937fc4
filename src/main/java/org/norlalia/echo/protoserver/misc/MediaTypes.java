/*
 * Holds the protobuf media type string that ProtobufMessageListWriter matches and declares.
 */
package org.norlalia.echo.protoserver.misc;

public class MediaTypes {

    public static final String APPLICATION_PROTOBUF = "application/x-protobuf";
}
