/*
 * Serializes a map of keys to protobuf messages as one JSON object for JSON responses. Keys are
 * escaped here for quotes and backslashes, each present message is rendered by Protobufs.toJson,
 * and the whole text is built in memory and written once as UTF-8.
 */
package org.norlalia.echo.protoserver.providers;

import com.google.common.escape.Escaper;
import com.google.common.escape.Escapers;
import com.google.protobuf.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.norlalia.echo.protobuf.Protobufs;

/**
 * Message map writer for JSON: one JSON object, each key mapped to its message, or to null when
 * the key has no object.
 */
@Provider
@Produces(MediaType.APPLICATION_JSON)
public class JsonMessageMapWriter implements MessageBodyWriter<Map<String, Message>> {

    /**
     * Only the quote and the backslash are escaped; either one would otherwise end or break the
     * quoted key. For example, the key a"b is written as "a\"b".
     */
    private static final Escaper keyEscaper = Escapers.builder()
            .addEscape('"', "\\\"")
            .addEscape('\\', "\\\\")
            .build();

    @Override
    public long getSize(final Map<String, Message> messageMap, final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType) {
        // -1 tells the JAX-RS runtime that the length is not known in advance.
        return -1;
    }

    @Override
    public boolean isWriteable(final Class<?> type, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
        // Any JSON-compatible media type is accepted, including wildcards that are compatible with
        // it.
        return mediaType.isCompatible(MediaType.APPLICATION_JSON_TYPE);
    }

    @Override
    public void writeTo(final Map<String, Message> messageMap, final Class<?> type,
                        final Type genericType,
                        final Annotation[] annotations,
                        final MediaType mediaType,
                        final MultivaluedMap<String, Object> multivaluedMap,
                        final OutputStream outputStream) throws IOException, WebApplicationException {
        final StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, Message> entry : messageMap.entrySet()) {
            // A length above 1 means something follows the opening brace, so this is not the first
            // entry and a comma goes in front of it. An empty map never enters the loop and gives
            // "{}".
            if (json.length() > 1) {
                json.append(",");
            }
            // Each entry is written as "key": value, with a space after the colon, as in {"k1":
            // {"name": "a"},"k2": null}. A key whose object was not found maps to the literal
            // null.
            json.append('"').append(keyEscaper.escape(entry.getKey())).append("\": ")
                    .append(entry.getValue() == null ? "null" : Protobufs.toJson(entry.getValue()));
        }
        outputStream.write(json.append("}").toString().getBytes(StandardCharsets.UTF_8));
    }
}
