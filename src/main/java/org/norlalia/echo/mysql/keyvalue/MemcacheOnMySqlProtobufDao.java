/*
 * Serves protobuf messages from a MySQL key-value DAO with a memcache read-through cache that
 * covers single-key lookups only. findByKey checks memcache first, treats a memcache exception as
 * a miss, and on a miss loads the message from the wrapped DAO and caches any non-null result.
 * store and storeOrUpdate write to MySQL and then evict the key, and delete evicts it before
 * removing the row, so the next lookup repopulates the cache from MySQL. Every list, field and
 * weight operation goes straight to the wrapped DAO and never reads or changes the cache.
 */
package org.norlalia.echo.mysql.keyvalue;

import com.google.common.base.Preconditions;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;

import java.io.IOException;
import java.util.List;

import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.memcache.MemcacheAccessor;
import org.norlalia.echo.memcache.MemcacheDataSource;
import org.norlalia.echo.protos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcacheOnMySqlProtobufDao<T extends MySqlKeyValueProtobufDao> implements IProtobufDao {
    private static final Logger logger = LoggerFactory.getLogger(MemcacheOnMySqlProtobufDao.class);

    private final T mySqlKeyValueProtobufDao;
    private final MemcacheAccessor memcacheAccessor;
    /**
     * Expiry passed to every memcache set; the shorter newInstance overload supplies 0.
     */
    private final int cacheTimeoutMs;

    public static <T extends MySqlKeyValueProtobufDao> MemcacheOnMySqlProtobufDao<T> newInstance(
            Protos.DataSource memcacheDataSource,
            T mySqlKeyValueProtobufDao) throws IOException, ReflectiveOperationException, Descriptors.DescriptorValidationException {
        return newInstance(memcacheDataSource, mySqlKeyValueProtobufDao, 0);
    }

    public static <T extends MySqlKeyValueProtobufDao> MemcacheOnMySqlProtobufDao<T> newInstance(
            Protos.DataSource memcacheDataSource,
            T mySqlKeyValueProtobufDao,
            int cacheTimeoutMs) throws IOException, ReflectiveOperationException, Descriptors.DescriptorValidationException {
        // Negative timeouts are rejected here, before any memcache connection is set up.
        Preconditions.checkArgument(cacheTimeoutMs >= 0, "invalid cache timeout");
        return new MemcacheOnMySqlProtobufDao<>(memcacheDataSource,
                mySqlKeyValueProtobufDao, cacheTimeoutMs);
    }

    protected MemcacheOnMySqlProtobufDao(Protos.DataSource memcacheDataSource,
                                         T mySqlKeyValueProtobufDao,
                                         int cacheTimeoutMs) throws Descriptors.DescriptorValidationException, ReflectiveOperationException, IOException {
        // Must be assigned before the accessor is built, because getMessageDefaultInstance below
        // delegates to this DAO, and the message class name it yields scopes the memcache
        // accessor.
        this.mySqlKeyValueProtobufDao = mySqlKeyValueProtobufDao;
        this.memcacheAccessor = MemcacheAccessor.getInstance(MemcacheDataSource.getInstance(memcacheDataSource),
                getMessageDefaultInstance().getClass().getName());
        this.cacheTimeoutMs = cacheTimeoutMs;
    }


    @Override
    public Message findByKey(String key) {
        Message message = null;
        try {
            // A RuntimeException from memcache is logged and leaves message null, so a cache
            // outage falls through to the MySQL lookup instead of failing the read.
            message = memcacheAccessor.get(key, 50);
        } catch (RuntimeException e) {
            logger.warn("exception on memcache get for key: " + key, e);
        }

        if (message != null) {
            logger.info("cache hit on key: {}", key);
            return message;
        }
        logger.info("cache miss on key: {}", key);

        message = mySqlKeyValueProtobufDao.findByKey(key);
        // Only non-null results are cached, so a key absent from MySQL is looked up in the
        // database on every call.
        if (message != null) {
            memcacheAccessor.set(key, cacheTimeoutMs, message);
        }
        return message;
    }


    /**
     * Partial-field reads bypass the cache and always query MySQL, even when the full message for
     * the key is cached.
     */
    @Override
    public Message findFieldsByKey(String key,
                                   List<String> requestedFields) {
        return this.mySqlKeyValueProtobufDao.findFieldsByKey(key, requestedFields);
    }

    /**
     * This and the following list and ordered-list reads are plain delegations; their results are
     * never cached.
     */
    @Override
    public List<String> findList(String listKey, int start, int count) {
        return this.mySqlKeyValueProtobufDao.findList(listKey, start, count);
    }

    @Override
    public List<String> findAllGuids(int start, int count) {
        return this.mySqlKeyValueProtobufDao.findAllGuids(start, count);
    }

    @Override
    public List<String> findAllList(String listKey) {
        return this.mySqlKeyValueProtobufDao.findAllList(listKey);
    }

    @Override
    public List<Message> findListObjects(String listKey, int start, int count) {
        return this.mySqlKeyValueProtobufDao.findListObjects(listKey, start, count);
    }

    @Override
    public List<Message> findAllListObjects(String listKey) {
        return this.mySqlKeyValueProtobufDao.findAllListObjects(listKey);
    }

    @Override
    public List<Message> findOrderedListObjectsAscending(String listKey,
                                                         int start,
                                                         int count) {
        return this.mySqlKeyValueProtobufDao.findOrderedListObjectsAscending(listKey, start, count);
    }

    @Override
    public List<Message> findAllOrderedListObjectsAscending(String listKey) {
        return this.mySqlKeyValueProtobufDao.findAllOrderedListObjectsAscending(listKey);
    }

    @Override
    public List<Message> findOrderedListObjectsDescending(String listKey, int start,
                                                          int count) {
        return this.mySqlKeyValueProtobufDao.findOrderedListObjectsDescending(listKey, start, count);
    }

    @Override
    public List<Message> findAllOrderedListObjectsDescending(String listKey) {
        return this.mySqlKeyValueProtobufDao.findAllOrderedListObjectsDescending(listKey);
    }

    @Override
    public List<String> findOrderedListAscending(String listKey,
                                                 int start,
                                                 int count) {
        return this.mySqlKeyValueProtobufDao.findOrderedListAscending(listKey, start, count);
    }

    @Override
    public List<String> findAllOrderedListAscending(String listKey) {
        return this.mySqlKeyValueProtobufDao.findAllOrderedListAscending(listKey);
    }

    @Override
    public List<String> findOrderedListDescending(String listKey,
                                                  int start,
                                                  int count) {
        return this.mySqlKeyValueProtobufDao.findOrderedListDescending(listKey, start, count);
    }

    @Override
    public List<String> findAllOrderedListDescending(String listKey) {
        return this.mySqlKeyValueProtobufDao.findAllOrderedListDescending(listKey);
    }

    @Override
    public List<String> findAllListsForObject(String objectKey) {
        return this.mySqlKeyValueProtobufDao.findAllListsForObject(objectKey);
    }

    @Override
    public void store(String key, Message object) {
        this.mySqlKeyValueProtobufDao.store(key, object);

        //delete from memcache instead of set
        this.memcacheAccessor.delete(key);
    }

    @Override
    public void delete(String key) {
        // The entry is evicted first; a findByKey after the row is removed misses the cache, gets
        // null from MySQL and caches nothing.
        this.memcacheAccessor.delete(key);
        this.mySqlKeyValueProtobufDao.delete(key);
    }

    @Override
    public void addToList(String listKey, String objectKey) {
        // List membership and weights are not cached here, so writes to them need no eviction.
        this.mySqlKeyValueProtobufDao.addToList(listKey, objectKey);
    }

    @Override
    public void removeFromList(String listKey, String objectKey) {
        this.mySqlKeyValueProtobufDao.removeFromList(listKey, objectKey);
    }

    @Override
    public void removeFromAllLists(String objectKey) {
        this.mySqlKeyValueProtobufDao.removeFromAllLists(objectKey);
    }

    @Override
    public void addToOrderedList(String listKey, String objectKey,
                                 long weight) {
        this.mySqlKeyValueProtobufDao.addToOrderedList(listKey, objectKey, weight);
    }

    @Override
    public long getObjectWeight(String listKey, String objectKey) {
        return this.mySqlKeyValueProtobufDao.getObjectWeight(listKey, objectKey);
    }

    @Override
    public void addToObjectWeight(String listKey, String objectKey,
                                  long count) {
        this.mySqlKeyValueProtobufDao.addToObjectWeight(listKey, objectKey, count);
    }


    @Override
    public void storeOrUpdate(String key, Message object) {
        this.mySqlKeyValueProtobufDao.storeOrUpdate(key, object);
        // Same write-then-evict order as store, so the cache never keeps the value from before the
        // update.
        this.memcacheAccessor.delete(key);
    }

    @Override
    public Message getMessageDefaultInstance() {
        // Comes from the wrapped DAO, so the message type here always matches the one the MySQL
        // layer parses.
        return this.mySqlKeyValueProtobufDao.getMessageDefaultInstance();
    }
}
