package org.norlalia.echo.mysql.keyvalue;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a key-value row onto a protobuf builder: the VALUE column holds the message's bytes.
 */
public class MySqlKeyValueProtobufRowMapper {

    public Message mapResultSet(ResultSet resultSet, Message.Builder builder) throws SQLException {
        try {
            byte[] value = resultSet.getBytes("VALUE");
            // A NULL or empty VALUE column merges nothing, so the builder comes back as it was
            // passed in.
            if (value != null && value.length > 0) {
                builder.mergeFrom(value);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new SQLException(e);
        }
        // buildPartial returns the message even when required fields are missing.
        return builder.buildPartial();
    }
}
