/*
 * Checks the relational row mapper against a live database by selecting literal columns named
 * after the fields of a schema built at runtime. The columns are upper case and the fields lower
 * case, so names must match regardless of case. The test covers string, int32, int64, double, bool
 * and bytes fields, a SQL NULL, a field with no column, and a repeated message field filled from a
 * stored ListResult.
 */
package org.norlalia.echo.mysql.relational;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Message;

import java.util.Collections;

import org.junit.Test;
import org.norlalia.echo.mysql.MySqlDataSource;
import org.norlalia.echo.mysql.keyvalue.MySqlKeyValueProtobufDaoTest;
import org.norlalia.echo.protobuf.Protobufs;
import org.norlalia.echo.protos.Protos;
import org.springframework.jdbc.core.JdbcTemplate;

public class MySqlProtobufRowMapperTest {

    @Test
    public void mapsColumnsNamedAfterFieldsAndLeavesTheRestUnset() throws Exception {
        // proto2 optional fields keep presence, so hasField can tell an unset field from one
        // holding its default.
        final Message row = Protobufs.getDefaultInstanceForProto("syntax = \"proto2\";\n"
                + "message Row { optional string name = 1; optional int32 count = 2; optional int64 total = 3;"
                + " optional double ratio = 4; optional bool active = 5; optional bytes data = 6;"
                + " optional string note = 7; optional string absent = 8; repeated Row children = 9; }", "Row");
        final Descriptor type = row.getDescriptorForType();
        final Message child = row.newBuilderForType().setField(type.findFieldByName("name"), "b").build();
        // The CHILDREN column holds a ListResult whose ObjectResult carries the child's bytes; the
        // mapper must unpack it into the repeated children field.
        final Protos.ListResult children = Protos.ListResult.newBuilder()
                .addObjects(Protos.ObjectResult.newBuilder().setObject(child.toByteString())).build();
        final JdbcTemplate jdbcTemplate = new JdbcTemplate(
                MySqlDataSource.getInstance(MySqlKeyValueProtobufDaoTest.dataSource).getConnectionPoolDataSource());

        // 9000000000 is above the int32 range, so TOTAL checks the int64 path; CAST AS BINARY
        // makes DATA a byte column.
        final Message mapped = jdbcTemplate.queryForObject("SELECT 'a' AS NAME, 7 AS COUNT, 9000000000 AS TOTAL, 0.5 AS RATIO,"
                        + " TRUE AS ACTIVE, CAST('xy' AS BINARY) AS DATA, NULL AS NOTE, ? AS CHILDREN",
                (resultSet, rowNum) -> new MySqlProtobufRowMapper().mapResultSet(resultSet, row.newBuilderForType()),
                (Object) children.toByteArray());

        assertEquals("a", mapped.getField(type.findFieldByName("name")));
        assertEquals(7, mapped.getField(type.findFieldByName("count")));
        assertEquals(9000000000L, mapped.getField(type.findFieldByName("total")));
        // A delta of 0 is enough because 0.5 is exact in binary floating point.
        assertEquals(0.5, (Double) mapped.getField(type.findFieldByName("ratio")), 0);
        assertEquals(true, mapped.getField(type.findFieldByName("active")));
        assertEquals(ByteString.copyFromUtf8("xy"), mapped.getField(type.findFieldByName("data")));
        // A SQL NULL leaves the field unset instead of setting an empty string.
        assertFalse(mapped.hasField(type.findFieldByName("note")));
        // absent has no column in the result, so it stays unset.
        assertFalse(mapped.hasField(type.findFieldByName("absent")));
        // A repeated field's getField returns a list, here holding the one child.
        assertEquals(Collections.singletonList(child), mapped.getField(type.findFieldByName("children")));
    }
}
