/*
 * Client contract for fetching a protobuf message by namespace and key, or a named list of them;
 * the supplied builder fixes the result type.
 */
package org.norlalia.echo.client;

import com.google.protobuf.Message;

import java.util.List;

public interface IEchoClient {

    public <ProtobufType extends Message>
    ProtobufType getObject(String namespace, String key, Message.Builder protoBuilder);

    public<ProtobufType extends Message>
    List<ProtobufType> getList(String namespace, String listName, Message.Builder protoBuilder);
}
