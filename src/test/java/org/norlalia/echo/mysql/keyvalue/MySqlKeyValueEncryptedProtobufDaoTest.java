/*
 * Checks that the encrypting key-value DAO round-trips a DataSource message, that the bytes it
 * writes to the VALUE column differ from the plain protobuf encoding, and that a DAO with another
 * secret does not get the message back.
 */
package org.norlalia.echo.mysql.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.google.protobuf.Message;

import java.util.Arrays;

import org.junit.Test;
import org.norlalia.echo.protos.Protos;

/**
 * Runs against the local MariaDB, in the DATASOURCE tables.
 */
public class MySqlKeyValueEncryptedProtobufDaoTest {

    @Test
    public void storesEncryptedAndReadsBackOnlyWithTheSameSecret() {
        final MySqlKeyValueEncryptedProtobufDao dao = MySqlKeyValueEncryptedProtobufDao.newInstance(
                Protos.DataSource.getDefaultInstance(), MySqlKeyValueProtobufDaoTest.dataSource, "secret");
        final String key = "encrypted-" + System.nanoTime();
        final Protos.DataSource message = Protos.DataSource.newBuilder().setName("n").setReadonly(true).build();

        dao.store(key, message);
        assertEquals(message, dao.findByKey(key));

        // Reads the raw column with the DAO's own JdbcTemplate, which skips decryption, so the
        // test sees exactly what was written.
        final byte[] stored = dao.getJdbcTemplate().queryForObject("SELECT `VALUE` FROM `DATASOURCE` WHERE `KEY` = ?", byte[].class, key);
        assertFalse(Arrays.equals(message.toByteArray(), stored));

        // Same table and key but a different secret.
        final MySqlKeyValueEncryptedProtobufDao otherSecret = MySqlKeyValueEncryptedProtobufDao.newInstance(
                Protos.DataSource.getDefaultInstance(), MySqlKeyValueProtobufDaoTest.dataSource, "another secret");
        Message read;
        // With the wrong secret the read may throw or may decode something else; both outcomes
        // count as failing to recover the message.
        try {
            read = otherSecret.findByKey(key);
        } catch (RuntimeException e) {
            read = null;
        }
        assertNotEquals(message, read);
    }
}
