/*
 * Checks the protobuf helpers on Tenant: field names in declaration order, in upper case, and only
 * the set ones; value lookup by field name; JSON output for one message and for a list; and
 * building an empty message from proto source text, looked up by message name or by generated Java
 * class name.
 */
package org.norlalia.echo.protobuf;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Message;

import java.io.InvalidClassException;

import org.junit.Test;
import org.norlalia.echo.protos.Protos;

public class ProtobufsTest {
    private static final Protos.Tenant tenant = Protos.Tenant.newBuilder().setName("a").setNamespace("n").build();

    @Test
    public void namesFieldsAndFindsValuesByName() {
        // All fields are listed, set or not, in declaration order.
        assertEquals(asList("name", "datasource_name", "namespace", "protobuf_message"), Protobufs.getAllFieldNames(tenant));
        assertEquals(asList("NAME", "DATASOURCE_NAME", "NAMESPACE", "PROTOBUF_MESSAGE"), Protobufs.getAllFieldNamesToUpperCase(tenant));
        // Only fields that are set are listed, so the default instance gives an empty list.
        assertEquals(asList("name", "namespace"), Protobufs.getDefinedFieldNames(tenant));
        assertTrue(Protobufs.getDefinedFieldNames(Protos.Tenant.getDefaultInstance()).isEmpty());

        // "NameSpace" still finds namespace, so the lookup ignores case; an unknown field name
        // throws.
        assertEquals("n", Protobufs.getValueForFieldName(tenant, "NameSpace"));
        assertThrows(IllegalArgumentException.class, () -> Protobufs.getValueForFieldName(tenant, "password"));
    }

    @Test
    public void printsJson() {
        // Unset fields are left out, each colon is followed by a space and each comma by none; an
        // empty message prints as {}, and a list prints as a JSON array.
        assertEquals("{\"name\": \"a\",\"namespace\": \"n\"}", Protobufs.toJson(tenant));
        assertEquals("[{\"name\": \"a\",\"namespace\": \"n\"},{}]", Protobufs.toJson(asList(tenant, Protos.Tenant.getDefaultInstance())));
    }

    @Test
    public void buildsAnEmptyMessageFromASchema() throws Exception {
        // The %s slot takes either nothing or the Java options, so the same two messages are
        // parsed both ways.
        final String schema = "syntax = \"proto2\";\npackage book;\n%s"
                + "message Person { optional string name = 1; }\nmessage Shelf { repeated Person people = 1; }\n";

        final Message person = Protobufs.getDefaultInstanceForProto(String.format(schema, ""), "Person");
        assertEquals("book.Person", person.getDescriptorForType().getFullName());
        assertTrue(person.getAllFields().isEmpty());

        final String javaOptions = "option java_package = \"com.example\";\noption java_outer_classname = \"Book\";\n";
        // With java_package and java_outer_classname set, the generated-class form
        // com.example.Book$Shelf (outer class, $, message) resolves to the proto type book.Shelf.
        final Message shelf = Protobufs.getDefaultInstanceForProto(String.format(schema, javaOptions), "com.example.Book$Shelf");
        assertEquals("book.Shelf", shelf.getDescriptorForType().getFullName());

        // Once the Java options are declared, the bare message name is not accepted and the lookup
        // throws InvalidClassException.
        assertThrows(InvalidClassException.class, () -> Protobufs.getDefaultInstanceForProto(String.format(schema, javaOptions), "Shelf"));
    }
}
