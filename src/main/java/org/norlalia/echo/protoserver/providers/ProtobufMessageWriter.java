/*
 * Writes one protobuf message as its raw wire bytes when the response media type is the protobuf
 * type. The size it reports and the bytes it writes both come from the message's own
 * serialization, so the declared length matches the body.
 */
package org.norlalia.echo.protoserver.providers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.norlalia.echo.protoserver.misc.MediaTypes;

/**
 * Writes one message as its protobuf bytes.
 */
@Provider
@Produces(MediaTypes.APPLICATION_PROTOBUF)
public class ProtobufMessageWriter implements MessageBodyWriter<com.google.protobuf.Message> {

    @Override
    public boolean isWriteable(final Class<?> type,
                               final Type genericType,
                               final Annotation[] annotations,
                               final MediaType mediaType) {
        // The media type's text is compared to the constant, ignoring case and surrounding spaces.
        // A type that carries parameters has different text and does not match.
        return (MediaTypes.APPLICATION_PROTOBUF.equalsIgnoreCase(mediaType.toString().trim()));
    }

    @Override
    public long getSize(final com.google.protobuf.Message message,
                        final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType) {
        // getSerializedSize is the exact length of toByteArray, so the runtime can send it as the
        // content length.
        return message.getSerializedSize();
    }

    @Override
    public void writeTo(final com.google.protobuf.Message message,
                        final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType,
                        final MultivaluedMap<String, Object> stringObjectMultivaluedMap,
                        final OutputStream outputStream) throws IOException, WebApplicationException {
        // The bytes carry no length prefix, so a body holds exactly one message. The list writer
        // writes delimited messages instead.
        outputStream.write(message.toByteArray());
    }
}
