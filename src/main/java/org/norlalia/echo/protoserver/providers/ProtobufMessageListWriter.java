/*
 * Streams a list of protobuf messages as application/x-protobuf, one length-prefixed record per
 * element in list order. isWriteable limits it to that exact type, getSize predicts the byte
 * count, and writeTo emits the bytes.
 */
package org.norlalia.echo.protoserver.providers;

import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.norlalia.echo.protoserver.misc.MediaTypes;

/**
 * Writes a list as messages each preceded by its length, as writeDelimitedTo does, so a reader
 * splits them back with parseDelimitedFrom.
 */
@Provider
@Produces(MediaTypes.APPLICATION_PROTOBUF)
public class ProtobufMessageListWriter implements MessageBodyWriter<List<com.google.protobuf.Message>> {

    @Override
    public boolean isWriteable(final Class<?> type,
                               final Type genericType,
                               final Annotation[] annotations,
                               final MediaType mediaType) {
        // The whole media type string is compared, so a wildcard or any added parameter such as a
        // charset makes this return false.
        return (MediaTypes.APPLICATION_PROTOBUF.equalsIgnoreCase(mediaType.toString().trim()));
    }

    @Override
    public long getSize(final List<com.google.protobuf.Message> messageList,
                        final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType) {
        // The total is the sum of each message's serialized size and its length prefix, which
        // matches the byte count writeTo produces.
        long size = 0;
        for (final com.google.protobuf.Message message : messageList) {
            // computeMessageSizeNoTag adds the varint length prefix to the body size; for example,
            // a 200-byte message needs a two-byte prefix and adds 202, while a 100-byte one adds
            // 101.
            size+=CodedOutputStream.computeMessageSizeNoTag(message);
        }
        // An empty list gives zero, which matches writeTo writing no bytes for it.
        return size;
    }

    @Override
    public void writeTo(
                        final List<com.google.protobuf.Message> messageList,
                        final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType,
                        final MultivaluedMap<String,Object> stringObjectMultivaluedMap,
                        final OutputStream outputStream) throws IOException, WebApplicationException {
        for (final com.google.protobuf.Message message : messageList) {
            // Each message writes its own varint length followed by its bytes, and the stream is
            // neither flushed nor closed here.
            message.writeDelimitedTo(outputStream);
        }
    }
}
