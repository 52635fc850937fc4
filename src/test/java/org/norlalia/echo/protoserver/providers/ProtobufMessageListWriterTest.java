/*
 * Checks that the list writer emits length-delimited messages that parse back one by one in order,
 * and that its reported size equals the bytes written.
 */
package org.norlalia.echo.protoserver.providers;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.norlalia.echo.protos.Protos;

public class ProtobufMessageListWriterTest {

    @Test
    public void writesMessagesThatReadBackOneByOne() throws Exception {
        final List<Message> messages = Arrays.asList(
                Protos.Tenant.newBuilder().setName("a").build(), Protos.Tenant.newBuilder().setName("b").build());
        final ProtobufMessageListWriter writer = new ProtobufMessageListWriter();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The writer does not need the type details, annotations, media type or headers here, so
        // they are passed as null.
        writer.writeTo(messages, List.class, null, null, null, null, out);

        // getSize must equal the exact body length, prefixes included, not -1.
        assertEquals(out.size(), writer.getSize(messages, List.class, null, null, null));
        final ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        // parseDelimitedFrom reads one length prefix and its message, so the second call starts
        // where the first ended.
        assertEquals(messages.get(0), Protos.Tenant.parseDelimitedFrom(in));
        assertEquals(messages.get(1), Protos.Tenant.parseDelimitedFrom(in));
    }
}
