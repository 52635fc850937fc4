/*
 * Copies the columns of the current JDBC row into a protobuf message builder, one field at a time,
 * matching each field to a column by its upper-cased name. Fields with no matching column, a null
 * string or blob, or an unreadable blob are skipped, so the builder keeps whatever it already held
 * for them. Repeated fields are decoded from a serialized list blob, and nested message fields are
 * left unset.
 */
package org.norlalia.echo.mysql.relational;

import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.IOException;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.norlalia.echo.protos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlProtobufRowMapper {

    private static final Logger logger = LoggerFactory.getLogger(MySqlProtobufRowMapper.class);


    /**
     * Reads only the row the cursor is on, so the caller must have advanced it with next() first;
     * the given builder is changed in place before being built.
     */
    public Message mapResultSet(ResultSet resultSet, Message.Builder builder) throws SQLException {
        logger.debug("mapRow(resultSet,rowNum)");

        // 对结果set和builder进行对比，并赋值
        for (Descriptors.FieldDescriptor fieldDescriptor : builder.getDescriptorForType().getFields()) {

            // Example: a field named userId is looked up as column USERID, so column labels must
            // match field names apart from case.
            String fieldName = fieldDescriptor.getName().toUpperCase();
            int columnIndex;

            try {
                // findColumn throws when no column has that label, which is how a field without a
                // column is detected.
                columnIndex = resultSet.findColumn(fieldName);
            } catch (SQLException e) {
                // column not found for field -> moving on
                continue;
            }

            // Every repeated field is read as a blob holding a serialized ListResult, each of whose
            // objects holds the bytes of one element of the field's message type.
            if (fieldDescriptor.isRepeated()) {
                // repeated field special handling
                // should be byte[] / byte stream
                Blob blob = resultSet.getBlob(columnIndex);
                if (blob == null) {
                    logger.debug("no value set for field {} -> moving on", fieldName);
                    continue;
                }

                Protos.ListResult objectList;
                final List<Message> elements = new ArrayList<>();
                try {
                    ByteString byteString = ByteString.readFrom(blob.getBinaryStream());
                    objectList = Protos.ListResult.parseFrom(byteString);
                    for (Protos.ObjectResult objectResult : objectList.getObjectsList()) {
                        // newBuilderForField works only for message-typed fields, so every
                        // repeated field is treated as a list of messages; buildPartial keeps an
                        // element with missing required fields from throwing.
                        elements.add(builder.newBuilderForField(fieldDescriptor).mergeFrom(objectResult.getObject()).buildPartial());
                    }
                } catch (IOException e) {
                    // failed to read from byte input stream -> moving on
                    logger.warn("failed to read from byte input stream for field {} -> moving on", fieldName);
                    // A parse failure is also an IOException, so a corrupt blob skips the whole
                    // field and drops any elements already decoded.
                    continue;
                }

                // Setting a List replaces the repeated field as a whole; a ListResult with three
                // objects yields three elements.
                builder.setField(fieldDescriptor,elements);

            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.STRING) {
                // no special handling
                String value = resultSet.getString(columnIndex);
                if (value == null) {
                    continue;
                }
                builder.setField(fieldDescriptor,value);
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.INT) {
                // Unlike strings, SQL NULL is not skipped for numeric or boolean columns: JDBC
                // getters return 0 or false, which is then set explicitly.
                builder.setField(fieldDescriptor,resultSet.getInt(columnIndex));
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.LONG) {
                builder.setField(fieldDescriptor,resultSet.getLong(columnIndex));
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.FLOAT) {
                builder.setField(fieldDescriptor,resultSet.getFloat(columnIndex));
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.DOUBLE) {
                builder.setField(fieldDescriptor,resultSet.getDouble(columnIndex));
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.BOOLEAN) {
                builder.setField(fieldDescriptor,resultSet.getBoolean(columnIndex));
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.BYTE_STRING) {
                // 字节处理
                Blob blob = resultSet.getBlob(columnIndex);
                if (blob == null) {
                    logger.debug("no value set for field {} -> moving on", fieldName);
                    continue;
                }
                ByteString byteString = null;
                try {
                    byteString = ByteString.readFrom(blob.getBinaryStream());
                } catch (IOException e) {
                    logger.warn("failed to read from byte input stream for field {} -> moving on", fieldName);
                    continue;
                }
                builder.setField(fieldDescriptor,byteString);
            } else if (fieldDescriptor.getJavaType() == Descriptors.FieldDescriptor.JavaType.MESSAGE) {
                // nested message fields are not mapped
            }

        }
        // buildPartial does not check required fields, so a row missing columns still yields a
        // message.
        return builder.buildPartial();
    }

}
