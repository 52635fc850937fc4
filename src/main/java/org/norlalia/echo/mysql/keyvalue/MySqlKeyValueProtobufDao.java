/*
 * Stores protobuf messages in MySQL as serialized blobs keyed by string, plus a second table of
 * named lists that link list keys to object keys with an optional weight and an insertion
 * timestamp. Both table names come from the uppercased simple class name of the default message
 * instance, with "_LIST" appended for the list table. Public methods check their arguments and
 * then delegate to protected do* methods. Those methods build SQL text and run it through the
 * JdbcTemplate that Spring's JdbcDaoSupport provides once setDataSource has been called in the
 * constructor. Instances should come from newInstance, which also creates both tables when they
 * are missing, and rows are turned back into messages by one shared row mapper.
 */
package org.norlalia.echo.mysql.keyvalue;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Strings;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.mysql.MySqlDataSource;
import org.norlalia.echo.protos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class MySqlKeyValueProtobufDao extends JdbcDaoSupport implements IProtobufDao {
    private static final Logger logger = LoggerFactory.getLogger(MySqlKeyValueProtobufDao.class);

    /**
     * Prototype message: its type decides both table names, and it supplies a new builder for
     * every row read back.
     */
    private final Message messageDefaultInstance;
    private final MySqlKeyValueProtobufRowMapper mySqlProtobufRowMapper = new MySqlKeyValueProtobufRowMapper();
    /**
     * Spring calls this once per result row; a new builder from getMessageBuilder is passed each
     * time, so no row's fields carry over into the next message.
     */
    private final RowMapper<Message> rowMapper = (resultSet, rowNum) -> {
        return mySqlProtobufRowMapper.mapResultSet(resultSet, getMessageBuilder());
    };

    private final Protos.DataSource mySqlDataSource;

    /**
     * Builds the DAO and then creates its tables; any checked exception from construction is
     * logged and rethrown wrapped in a RuntimeException, so callers never have to handle a checked
     * exception.
     */
    public static MySqlKeyValueProtobufDao newInstance(Message messageDefaultInstance, Protos.DataSource dataSource) {
        try {
            // Table creation has to come after the constructor, because it needs the JdbcTemplate
            // that setDataSource makes available.
            return new MySqlKeyValueProtobufDao(messageDefaultInstance, dataSource).createTablesIfNotExist();
        } catch (Descriptors.DescriptorValidationException | ReflectiveOperationException | IOException e) {
            logger.warn("failed to create new mysql protobuf dao instance:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands the connection pool obtained from MySqlDataSource to JdbcDaoSupport; from then on
     * getJdbcTemplate works, and every query method depends on it.
     */
    protected MySqlKeyValueProtobufDao(Message messageDefaultInstance, Protos.DataSource dataSource) throws Descriptors.DescriptorValidationException, ReflectiveOperationException, IOException {
        logger.debug("MySqlProtobufDao()");
        this.messageDefaultInstance = messageDefaultInstance;
        mySqlDataSource = dataSource;
        setDataSource(MySqlDataSource.getInstance(dataSource).getConnectionPoolDataSource());
    }


    @Override
    public Message findByKey(String key) {
        logger.debug("findByKey()");
        // Guava's checkArgument throws IllegalArgumentException for a null or empty key before any
        // SQL runs.
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        return doFindByKey(key);
    }

    @Override
    public Message findFieldsByKey(String key, List<String> fieldsIgnored) {
        logger.debug("findFieldsByKey()");
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        return doFindByKey(key);
    }

    @Override
    public List<String> findList(String listKey, int start, int count)  {
        logger.debug("findList()");
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listkey");
        // A negative start is rejected here, before it can reach the LIMIT offset.
        checkArgument(start >= 0, "invalid start");
        // A count of -1 means the whole rest of the list from start is returned.
        checkArgument(count >= -1, "invalid count");
        // Newest list entries come first, since ordering is by each entry's TIMESTAMP column
        // descending.
        return doFindList(listKey, start, count, " ORDER BY `TIMESTAMP` DESC ");
    }

    @Override
    public List<String> findAllGuids(int start, int count) {
        // Reads object keys from every row of the list table, whatever the list key; there is no
        // DISTINCT, so an object that sits in two lists appears twice. There are no argument
        // checks here, and start=0 with count=-1 returns all rows.
        return doFindAllGuids(start, count, " ORDER BY `TIMESTAMP` DESC ");
    }

    @Override
    public List<String> findAllList(String listKey) {
        // Start 0 with count -1 is the one combination the do* methods treat as "add no LIMIT
        // clause at all".
        return findList(listKey, 0, -1);
    }

    @Override
    public List<Message> findListObjects(String listKey, int start, int count) {
        logger.debug("findListObjects()");
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listkey");
        checkArgument(start >= 0, "invalid start");
        checkArgument(count >= -1, "invalid count");
        return doFindListObjects(listKey, start, count, " ORDER BY `TIMESTAMP` DESC ");
    }

    @Override
    public List<Message> findAllListObjects(String listKey) {
        return findListObjects(listKey, 0, -1);
    }

    @Override
    public List<Message> findOrderedListObjectsAscending(String listKey, int start, int count) {
        // Lowest weight first; entries with equal weight fall back to newest timestamp first.
        return doFindListObjects(listKey, start, count, " ORDER BY `OBJECT_WEIGHT` ASC, `TIMESTAMP` DESC ");
    }

    @Override
    public List<Message> findAllOrderedListObjectsAscending(String listKey) {
        return findOrderedListObjectsAscending(listKey, 0, -1);
    }

    @Override
    public List<Message> findOrderedListObjectsDescending(String listKey, int start, int count) {
        // Highest weight first, with ties broken by newest timestamp.
        return doFindListObjects(listKey, start, count, " ORDER BY `OBJECT_WEIGHT` DESC, `TIMESTAMP` DESC ");
    }

    @Override
    public List<Message> findAllOrderedListObjectsDescending(String listKey) {
        return findOrderedListObjectsDescending(listKey, 0, -1);
    }

    @Override
    public List<String> findOrderedListAscending(String listKey, int start, int count) {
        return doFindList(listKey, start, count, " ORDER BY `OBJECT_WEIGHT` ASC, `TIMESTAMP` DESC ");
    }

    @Override
    public List<String> findAllOrderedListAscending(String listKey) {
        return findOrderedListAscending(listKey, 0, -1);
    }

    @Override
    public List<String> findOrderedListDescending(String listKey, int start, int count) {
        return doFindList(listKey, start, count, " ORDER BY `OBJECT_WEIGHT` DESC, `TIMESTAMP` DESC ");
    }

    @Override
    public List<String> findAllOrderedListDescending(String listKey) {
        return findOrderedListDescending(listKey, 0, -1);
    }

    @Override
    public List<String> findAllListsForObject(String objectKey) {
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty object key");
        return doFindAllListsForObject(objectKey);
    }

    @Override
    public void store(String key, Message object) {
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        checkArgument(object != null, "null object");
        // Writes to the object table only; list membership is managed separately through
        // addToList.
        doStore(key, object, getObjectTableName());
    }

    @Override
    public void delete(String key) {
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        // Only the object row is removed and its list entries stay. findList therefore still
        // returns the key, while findListObjects drops it because of its join.
        doDelete(key, getObjectTableName());
    }

    @Override
    public void addToList(String listKey, String objectKey) {
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listKey");
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty objectKey");
        doAddToList(listKey, objectKey);
    }
    @Override
    public void removeFromList(String listKey, String objectKey) {
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listKey");
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty objectKey");
        doRemoveFromList(listKey, objectKey);
    }

    @Override
    public void removeFromAllLists(String objectKey) {
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty objectKey");
        doRemoveFromAllLists(objectKey);
    }

    @Override
    public void addToOrderedList(String listKey, String objectKey, long weight) {
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listKey");
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty objectKey");
        // One entry exists per (list, object) pair; adding the pair again replaces it with the new
        // weight and a fresh timestamp.
        doAddToOrderedList(listKey, objectKey, weight);
    }

    @Override
    public long getObjectWeight(String listKey, String objectKey) {
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listKey");
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty objectKey");
        // Returns 0 when the object is not in the list.
        return doGetObjectWeight(listKey, objectKey);
    }

    @Override
    public void addToObjectWeight(String listKey, String objectKey, long count) {
        checkArgument(!Strings.isNullOrEmpty(listKey), "null/empty listKey");
        checkArgument(!Strings.isNullOrEmpty(objectKey), "null/empty objectKey");
        // Only existing entries change; a negative count lowers the weight.
        doAddToObjectWeight(listKey, objectKey, count);
    }

    // other apis
    @Override
    public void storeOrUpdate(String key, Message object) {
        // doStore's REPLACE already inserts or overwrites, so a plain store covers both cases.
        store(key, object);
    }

    // other getters / setters
    @Override
    public Message getMessageDefaultInstance() {
        return messageDefaultInstance;
    }

    // data base sql
    protected Message doFindByKey(String key) {
        // KEY is the primary key of the object table, so at most one row can match.
        final String sql = "SELECT `KEY`,`VALUE` FROM `" + getObjectTableName() + "` WHERE `KEY` = ? LIMIT 1";
        List<Message> messages = getJdbcTemplate().query(sql, getRowMapper(), key);
        // A missing key yields null rather than an exception.
        if (messages == null || messages.isEmpty()) {
            return null;
        } else {
            return messages.get(0);
        }
    }

    protected void doStore(String key, Message object, String tableName) {
        // MySQL REPLACE deletes any row with the same KEY and inserts a new one. Because TIMESTAMP
        // is not set here, it is reset to the current time on every store.
        final String sql = "REPLACE INTO `" + tableName + "` SET `KEY` = ?, `VALUE` = ?";
        // The value is stored as the message's protobuf wire bytes.
        getJdbcTemplate().update(sql, key, messageToBytes(object));
    }

    protected void doDelete(String key, String tableName) {
        final String sql = "DELETE FROM `" + tableName + "` WHERE `KEY` = ?";
        getJdbcTemplate().update(sql, key);
    }

    protected List<String> doFindAllGuids(int start, int count, String orderby) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        List<Object> parameters = new ArrayList<>();
        sqlStringBuilder.append("SELECT `OBJECT_KEY` FROM `")
                .append(getListTableName())
                .append("` ")
                .append(orderby);

        String sql;
        // With start 0 and count -1, no LIMIT clause is added and every matching row is returned.
        if (start == 0 && count == -1) {
            sql = sqlStringBuilder.toString();
        } else {
            sqlStringBuilder.append("LIMIT ?, ?");
            parameters.add(start);
            // MySQL's LIMIT needs a row count whenever an offset is given, so "rest of the list"
            // is written as Long.MAX_VALUE. For example, start=10, count=-1 becomes LIMIT 10,
            // 9223372036854775807 and skips the first ten rows, while start=20, count=10 becomes
            // LIMIT 20, 10, which is rows 21 to 30.
            parameters.add(count == -1 ? Long.MAX_VALUE : count);
            sql = sqlStringBuilder.toString();
        }
        logger.debug("sql to run is {}", sql);

        // Parameters are bound by position, matching the two LIMIT placeholders when they were
        // appended, or none otherwise.
        List<String> objectKeys =
                getJdbcTemplate()
                        .query(sql,
                                (rs, rowNum) -> {
                                    return rs.getString("OBJECT_KEY");
                                },
                                parameters.toArray());
        logger.debug("object keys: {}", objectKeys);
        return objectKeys == null ? Collections.emptyList() : objectKeys;
    }

    protected List<String> doFindList(String listKey, int start, int count, String orderby) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        List<Object> parameters = new ArrayList<>();
        // listKey is added first because its placeholder in the WHERE clause comes before the
        // LIMIT placeholders appended later.
        parameters.add(listKey);

        sqlStringBuilder
                .append("SELECT `OBJECT_KEY` FROM `")
                .append(getListTableName())
                .append("` WHERE `LIST_KEY` = ? ")
                .append(orderby);


        String sql;
        if (start == 0 && count == -1) {
            sql = sqlStringBuilder.toString();
        } else {
            sqlStringBuilder.append("LIMIT ?, ?");
            parameters.add(start);
            parameters.add(count == -1 ? Long.MAX_VALUE : count);
            sql = sqlStringBuilder.toString();
        }
        logger.debug("sql to run is {} and list key is {}", sql, listKey);

        List<String> objectKeys = getJdbcTemplate()
                .query(sql,
                        (rs, rowNum) -> {
                            return rs.getString("OBJECT_KEY");
                        },
                        parameters.toArray());
        logger.debug("object keys: {}", objectKeys);
        return objectKeys == null ? Collections.emptyList() : objectKeys;
    }

    protected List<String> doFindAllListsForObject(String objectKey) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("SELECT `LIST_KEY` FROM `")
                .append(getListTableName())
                .append("` WHERE `OBJECT_KEY` = ? ");
        // There is no ORDER BY, so list keys come back in whatever order the database yields them.
        final String sql = sqlStringBuilder.toString();

        List<String> listKeys =
                getJdbcTemplate()
                        .query(sql,
                                (rs, rowNum) -> {
                                    return rs.getString("LIST_KEY");
                                },
                                objectKey);
        logger.debug("object keys: {}", listKeys);
        return listKeys == null ? Collections.emptyList() : listKeys;
    }

    protected List<Message> doFindListObjects(String listKey, int start, int count, String orderby) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        // Inner join of the object table and the list table on KEY = OBJECT_KEY, filtered by list
        // key; a list entry whose object row is missing produces no message. The selected VALUE
        // and list TIMESTAMP columns are what the row mapper receives.
        sqlStringBuilder.append("SELECT `")
                .append(getObjectTableName())
                .append("`.`VALUE`,`")
                .append(getListTableName())
                .append("`.`TIMESTAMP`")
                .append(" FROM `")
                .append(getObjectTableName())
                .append("`,`")
                .append(getListTableName())
                .append("` ")
                .append(" WHERE ")
                .append("`")
                .append(getObjectTableName())
                .append("`")
                .append(".`KEY` = `")
                .append(getListTableName())
                .append("`.`OBJECT_KEY` ")
                .append(" AND ")
                .append("`")
                .append(getListTableName())
                .append("`")
                .append(".`LIST_KEY` = ? ")
                .append(orderby);
        String sql;
        List<Message> messageList;
        if (start == 0 && count == -1) {
            sql = sqlStringBuilder.toString();
            messageList = getJdbcTemplate().query(sql, getRowMapper(), listKey);
        } else {
            sqlStringBuilder.append("LIMIT ?, ?");
            sql = sqlStringBuilder.toString();
            // Arguments follow placeholder order: list key, then offset, then row count, with -1
            // widened to Long.MAX_VALUE as in doFindList.
            messageList = getJdbcTemplate().query(sql, getRowMapper(), listKey, start, count == -1 ? Long.MAX_VALUE : count);
        }
        logger.debug("sql to run is {}", sql);
        return messageList == null ? Collections.emptyList() : messageList;
    }

    protected void doAddToList(String listKey, String objectKey) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        // The list table's primary key is (LIST_KEY, OBJECT_KEY), so re-adding an object replaces
        // its entry. The timestamp becomes current and, since OBJECT_WEIGHT is not set, the weight
        // becomes NULL.
        sqlStringBuilder.append("REPLACE INTO ")
                .append("`")
                .append(getListTableName())
                .append("`")
                .append(" SET `LIST_KEY` = ?, `OBJECT_KEY` = ?");
        getJdbcTemplate().update(sqlStringBuilder.toString(), listKey, objectKey);
    }

    protected void doRemoveFromList(String listKey, String objectKey) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("DELETE FROM ")
                .append("`")
                .append(getListTableName())
                .append("`")
                .append(" WHERE `LIST_KEY` = ? AND `OBJECT_KEY` = ?");
        getJdbcTemplate().update(sqlStringBuilder.toString(), listKey, objectKey);
    }

    protected long doGetObjectWeight(String listKey, String objectKey) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("SELECT `OBJECT_WEIGHT` FROM `")
                .append(getListTableName())
                .append("` WHERE `LIST_KEY` = ? AND `OBJECT_KEY` = ? ");
        final String sql = sqlStringBuilder.toString();
        List<Long> objectWeights = getJdbcTemplate().query(sql,
                (rs, rowNum) -> {
                    // JDBC getLong returns 0 for a SQL NULL, so entries added without a weight
                    // read as 0.
                    return rs.getLong("OBJECT_WEIGHT");
                },
                listKey,
                objectKey
                );
        // No matching entry also yields 0, so callers cannot tell an absent entry from a zero
        // weight.
        return objectWeights == null || objectWeights.isEmpty() ? 0 : objectWeights.get(0);
    }

    protected void doAddToObjectWeight(String listKey, String objectKey, long count) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("UPDATE")
                .append(" `")
                .append(getListTableName())
                .append("` ")
                .append(" SET `OBJECT_WEIGHT` = `OBJECT_WEIGHT` + ?")
                .append(" WHERE `LIST_KEY` = ? AND `OBJECT_KEY` = ?");
        // count is bound first because its placeholder in SET comes before the two in WHERE. If no
        // entry exists, zero rows change and nothing is inserted.
        getJdbcTemplate().update(sqlStringBuilder.toString(), count, listKey, objectKey);
    }
    protected void doRemoveFromAllLists(String objectKey) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("DELETE FROM ")
                .append("`")
                .append(getListTableName())
                .append("`")
                .append(" WHERE `OBJECT_KEY` = ?");
        // Removes the object from every list but leaves its row in the object table.
        getJdbcTemplate().update(sqlStringBuilder.toString(), objectKey);
    }

    protected void doAddToOrderedList(String listKey, String objectKey, long weight) {
        StringBuilder sqlStringBuilder = new StringBuilder();
        sqlStringBuilder.append("REPLACE INTO ")
                .append("`")
                .append(getListTableName())
                .append("`")
                .append(" SET `LIST_KEY` = ?, `OBJECT_KEY` = ?, `OBJECT_WEIGHT` = ?");
        // Replaces any existing entry for the pair, setting both the weight and a fresh timestamp.
        getJdbcTemplate().update(sqlStringBuilder.toString(), listKey, objectKey, weight);
    }


    protected MySqlKeyValueProtobufDao createTablesIfNotExist() {
        // Object table: KEY of up to 128 characters as primary key, the serialized message in a
        // LONGBLOB, and a TIMESTAMP that defaults to the time of insertion.
        final String sql = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS `")
                .append(getObjectTableName())
                .append("`( `KEY` VARCHAR(128) NOT NULL, ")
                .append(" `VALUE` LONGBLOB NOT NULL, ")
                .append(" `TIMESTAMP` TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP, ")
                .append("  PRIMARY KEY (`KEY`) ) ")
                .append("  ENGINE=InnoDB DEFAULT CHARSET=utf8")
                .toString();

        // List table: one row per (LIST_KEY, OBJECT_KEY) pair, a nullable BIGINT weight used by
        // the ordered queries, and an insertion timestamp used for the default ordering.
        final String listSql = new StringBuilder()
                .append("CREATE TABLE IF NOT EXISTS `")
                .append(getListTableName())
                .append("` ( `LIST_KEY` VARCHAR(128) NOT NULL, ")
                .append(" `OBJECT_KEY` VARCHAR(128) NOT NULL, ")
                .append(" `OBJECT_WEIGHT` BIGINT, ")
                .append(" `TIMESTAMP` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP, ")
                .append("  PRIMARY KEY (`LIST_KEY`,`OBJECT_KEY`) ) ")
                .append("  ENGINE=InnoDB DEFAULT CHARSET=utf8")
                .toString();

        // IF NOT EXISTS leaves an existing table exactly as it is, even if its columns differ from
        // this definition, so repeated calls from newInstance change nothing.
        getJdbcTemplate().update(sql);
        getJdbcTemplate().update(listSql);
        return this;
    }


    /**
     * Each call returns a new builder, so each mapped row starts from an empty message of the
     * prototype's type.
     */
    protected Message.Builder getMessageBuilder() {
        return messageDefaultInstance.newBuilderForType();
    }

    protected String getObjectTableName() {
        // For example, a message class named UserProfile maps to the table USERPROFILE; only the
        // simple name is used, not the package.
        return getMessageDefaultInstance().getClass().getSimpleName().toUpperCase();
    }

    protected String getListTableName() {
        // Following the same example, USERPROFILE gives USERPROFILE_LIST.
        return getObjectTableName() + "_LIST";
    }

    protected byte[] messageToBytes(Message message) {
        return message.toByteArray();
    }

    protected RowMapper<Message> getRowMapper() {
        return rowMapper;
    }

    /**
     * Returns the configuration passed to the constructor, kept as given.
     */
    public Protos.DataSource getMySqlDataSource() {
        return mySqlDataSource;
    }

}
