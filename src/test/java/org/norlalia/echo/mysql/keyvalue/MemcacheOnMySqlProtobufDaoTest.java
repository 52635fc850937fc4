/*
 * Tests a caching DAO wrapped around a MySQL key-value DAO: reads go through memcached, while a
 * store or delete through the wrapper replaces or drops the cached copy. The first test writes
 * around the cache to show that cached copies are served, and the second shows that two wrappers
 * over different message types keep separate entries for the same key. It needs a running
 * memcached and database; the database is reached through MySqlKeyValueProtobufDaoTest's data
 * source.
 */
package org.norlalia.echo.mysql.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.norlalia.echo.protos.Protos;

/**
 * Runs against the local memcached and MariaDB, in the LISTRESULT tables.
 */
public class MemcacheOnMySqlProtobufDaoTest {
    /**
     * The memcached address comes from the data source's name-value metadata entries hostname and
     * port.
     */
    private static final Protos.DataSource memcache = Protos.DataSource.newBuilder().setName("memcache")
            .addMetadata(Protos.DataSource.MetaData.newBuilder().setName("hostname").setValue("localhost"))
            .addMetadata(Protos.DataSource.MetaData.newBuilder().setName("port").setValue("11211"))
            .build();

    /**
     * Builds a ListResult holding one object whose key is the given text, so value("first") and
     * value("second") compare unequal.
     */
    private static Protos.ListResult value(String key) {
        return Protos.ListResult.newBuilder().addObjects(Protos.ObjectResult.newBuilder().setKey(key)).build();
    }

    @Test
    public void readsThroughTheCacheAndDropsItOnStoreAndDelete() throws Exception {
        final MySqlKeyValueProtobufDao mySqlDao = MySqlKeyValueProtobufDao.newInstance(
                Protos.ListResult.getDefaultInstance(), MySqlKeyValueProtobufDaoTest.dataSource);
        final MemcacheOnMySqlProtobufDao<MySqlKeyValueProtobufDao> dao = MemcacheOnMySqlProtobufDao.newInstance(memcache, mySqlDao);
        // The nanoTime suffix gives each run fresh keys, so cache entries or rows left by an
        // earlier run cannot answer these reads.
        final String key = "cached-" + System.nanoTime();

        mySqlDao.store(key, value("first"));
        assertEquals(value("first"), dao.findByKey(key));
        // changed behind the cache: the cached copy is still served
        mySqlDao.store(key, value("second"));
        // The database now holds "second", but the read still returns "first", which proves it
        // came from the cache.
        assertEquals(value("first"), dao.findByKey(key));

        dao.store(key, value("third"));
        // Storing through the wrapper must not leave "first" cached, so the new value is read
        // back.
        assertEquals(value("third"), dao.findByKey(key));

        dao.delete(key);
        // After a delete, neither the cache nor the database answers, and a missing key reads as
        // null.
        assertNull(dao.findByKey(key));
    }

    @Test
    public void keepsTheCachedObjectsOfTwoMessageTypesApart() throws Exception {
        // Both wrappers use the same memcached data source and the same key, so only the message
        // type can tell their entries apart.
        final MemcacheOnMySqlProtobufDao<MySqlKeyValueProtobufDao> listResults = MemcacheOnMySqlProtobufDao.newInstance(memcache,
                MySqlKeyValueProtobufDao.newInstance(Protos.ListResult.getDefaultInstance(), MySqlKeyValueProtobufDaoTest.dataSource));
        final MemcacheOnMySqlProtobufDao<MySqlKeyValueProtobufDao> tenants = MemcacheOnMySqlProtobufDao.newInstance(memcache,
                MySqlKeyValueProtobufDao.newInstance(Protos.Tenant.getDefaultInstance(), MySqlKeyValueProtobufDaoTest.dataSource));
        final String key = "shared-" + System.nanoTime();
        final Protos.Tenant tenant = Protos.Tenant.newBuilder().setName("t").build();

        listResults.store(key, value("l"));
        tenants.store(key, tenant);
        assertEquals(value("l"), listResults.findByKey(key));
        // Each wrapper gets back its own type. A cache entry keyed by the key alone would be
        // overwritten by the Tenant store and would not read back as the ListResult.
        assertEquals(tenant, tenants.findByKey(key));
    }
}
