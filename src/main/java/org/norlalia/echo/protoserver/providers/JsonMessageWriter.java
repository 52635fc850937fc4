/*
 * Serializes any protobuf Message as UTF-8 JSON text for JAX-RS responses whose media type is
 * compatible with JSON. getSize and writeTo both use the same JsonFormat printing, so the declared
 * length matches the bytes written.
 */
package org.norlalia.echo.protoserver.providers;

import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Message writer for JSON
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonMessageWriter implements  MessageBodyWriter<Message>{

    /**
     * Prints the message a first time only to count the bytes that writeTo writes.
     */
    @Override
    public long getSize(final Message proto, final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType) {
        // The UTF-8 byte length is returned, not the character count: a field value holding one
        // two-byte character adds two to the size.
        return JsonFormat.printToString(proto).getBytes(StandardCharsets.UTF_8).length;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * Writes the whole JSON text in one call and leaves flushing and closing of the stream to the
     * caller.
     */
    @Override
    public void writeTo(final Message proto, final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType,
                        final MultivaluedMap<String, Object> multivaluedMap,
                        final OutputStream outputStream) throws IOException, WebApplicationException {
        //needs to dump the message proto in the appropriate media type
        outputStream.write(JsonFormat.printToString(proto).getBytes(StandardCharsets.UTF_8));
    }
}
