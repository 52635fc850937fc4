/*
 * Stores protobuf messages in MySQL encrypted at rest by overriding the byte-encoding and
 * row-mapping hooks of MySqlKeyValueProtobufDao. Serialized message bytes go through a jasypt PBE
 * encryptor keyed by the given secret before writing, and the VALUE column is decrypted and parsed
 * when rows are read. newInstance builds the DAO, creates its tables and rethrows checked setup
 * exceptions as RuntimeException.
 */
package org.norlalia.echo.mysql.keyvalue;

import com.google.protobuf.Descriptors;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.protos.Protos;
import org.jasypt.encryption.pbe.StandardPBEByteEncryptor;
import org.springframework.jdbc.core.RowMapper;

/**
 * An implementation of the key-value data store interface. It enables encryption at rest on the data before it is written to the database.
 * The algorithm used to encrypting values are PBEWithMD5AndDES. It uses jasypt's (<a href="http://www.jasypt.org/">http://www.jasypt.org/</a>) StandardPBEByteEncryptor.
 */
public class MySqlKeyValueEncryptedProtobufDao extends MySqlKeyValueProtobufDao implements IProtobufDao {
    private final String secretKey;
    private final RowMapper<Message> rowMapper;
    private final StandardPBEByteEncryptor encryptor;

    protected MySqlKeyValueEncryptedProtobufDao(Message messageDefaultInstance,
                                                Protos.DataSource dataSource,
                                                String secretKey) throws Descriptors.DescriptorValidationException, ReflectiveOperationException, IOException {
        super(messageDefaultInstance, dataSource);
        this.secretKey = secretKey;

        // The builder is fetched from getMessageBuilder on every mapped row instead of being held
        // by the mapper.
        rowMapper = (rs, rowNum) -> mapResultSet(rs, getMessageBuilder());

        // The same password must be used for reading and writing, or stored values cannot be
        // decrypted.
        encryptor = new StandardPBEByteEncryptor();
        encryptor.setAlgorithm("PBEWithMD5AndDES");
        encryptor.setPassword(this.secretKey);
    }

    public static MySqlKeyValueEncryptedProtobufDao newInstance(Message messageDefaultInstance,
                                                                Protos.DataSource dataSource,
                                                                String secretKey) {
        try {
            MySqlKeyValueEncryptedProtobufDao instance = new MySqlKeyValueEncryptedProtobufDao(messageDefaultInstance, dataSource, secretKey);
            // Table creation happens only in this factory, so the protected constructor alone
            // leaves the tables unchecked.
            instance.createTablesIfNotExist();
            return instance;
        } catch (Descriptors.DescriptorValidationException | ReflectiveOperationException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected byte[] messageToBytes(Message message) {
        // Encrypts the protobuf wire bytes, so the stored column holds ciphertext rather than a
        // parseable message.
        byte[] messageBytes = message.toByteArray();
        if (messageBytes != null && messageBytes.length >= 0) {
            return encryptor.encrypt(messageBytes);
        }
        return null;
    }

    @Override
    protected RowMapper<Message> getRowMapper() {
        return rowMapper;
    }

    protected Message mapResultSet(ResultSet rs, Message.Builder itemBuilder) throws SQLException {
        try {
            byte[] value = rs.getBytes("VALUE");
            // A null or empty VALUE skips decryption and yields whatever the builder already
            // holds, normally an empty message.
            if (value != null && value.length > 0) {
                itemBuilder.mergeFrom(encryptor.decrypt(value));
            }
        } catch (InvalidProtocolBufferException e) {
            // Parse failures are wrapped in SQLException so they fit the mapper's declared
            // exception type.
            throw new SQLException(e);
        }
        // buildPartial returns the message even if required fields are unset.
        return itemBuilder.buildPartial();
    }

    @Override
    public long getObjectWeight(String listKey,
                                String objectKey) {
        return 0;
    }
}
