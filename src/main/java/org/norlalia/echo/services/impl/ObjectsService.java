/*
 * Serves one store's protobuf objects asynchronously: each public method validates its arguments
 * on the caller's thread, then hands the DAO call to the executor and returns a Guava future.
 * Batch methods fan out one future per key or entry and join them with Futures.allAsList, so the
 * batch fails if any single task fails. Single results are paired with their key and merged into a
 * map. TenantService builds one instance per tenant from the shared EchoContext executor and that
 * tenant's DAO.
 */
package org.norlalia.echo.services.impl;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.Message;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.services.IObjectsService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Protected do* methods are the overridable work behind the public entry points; the public checks
 * run before them.
 */
public class ObjectsService implements IObjectsService {
    private static final Logger logger = LoggerFactory.getLogger(ObjectsService.class);

    private final ListeningExecutorService listeningExecutorService;
    private final IProtobufDao protobufDao;

    public ObjectsService(final ListeningExecutorService listeningExecutorService, final IProtobufDao protobufDao) {
        this.listeningExecutorService = listeningExecutorService;
        this.protobufDao = protobufDao;
    }


    @Timed
    @Override
    public ListenableFuture<Message> getObject(final String key) {
        logger.debug("getObject(key)");
        // A null or empty key fails here with IllegalArgumentException on the caller's thread
        // rather than as a failed future.
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        return doGetObjectAsync(key);
    }

    @Override
    public ListenableFuture<List<String>> getObjectList(final String listKey, final int start, final int count) {
        logger.debug("getObjects(start,count)");
        checkArgument(start >= 0, "invalid start");
        // -1 is the only allowed negative count and stands for the default; 0 is passed through to
        // the DAO unchanged.
        checkArgument(count >= -1, "invalid count");
        return doGetObjectList(listKey, start, count);
    }

    @Override
    public ListenableFuture<Map<String, Message>> getObjects(final List<String> keysList) {
        logger.debug("getObjects(keys)");
        checkArgument(keysList != null && !keysList.isEmpty(), "null/empty keys");
        return doGetObjects(keysList);
    }

    @Override
    public ListenableFuture<Message> getPartialObject(final String key, final List<String> fields) {
        logger.debug("getPartialObject(key,fields)");
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        // With no field list the whole object is loaded, so an empty list means all fields rather
        // than none.
        if (fields == null || fields.isEmpty()) {
            logger.debug("null or empty fields; returning the complete object");
            return doGetObjectAsync(key);
        }

        return doGetPartialObjectAsync(key, fields);
    }

    @Override
    public ListenableFuture<Map<String, Message>> getPartialObjects(final List<String> keys, final List<String> fields) {
        logger.debug("getPartialObjects(keys,fields)");
        checkArgument(keys != null && !keys.isEmpty(), "null/empty keys");
        checkArgument(fields != null && !fields.isEmpty(), "null/empty fields");

        if (fields == null || fields.isEmpty()) {
            logger.debug("null or empty fields; returning the complete object");
            return doGetObjects(keys);
        }

        return doGetPartialObjects(keys, fields);
    }

    @Override
    public ListenableFuture<Message> storeObject(final String key, final Message object) {
        logger.debug("storeObject(key,object)");
        checkArgument(!Strings.isNullOrEmpty(key), "null/empty key");
        checkArgument(object != null, "null object");
        return doStoreObjectAsync(key, object);
    }

    @Override
    public ListenableFuture<List<Message>> storeObjects(final Map<String, Message> keysToObjectsMap) {
        logger.debug("storeObjects(keysToObjectsMap)");
        // An empty map is rejected; otherwise allAsList over zero futures would succeed with an
        // empty list.
        checkArgument(keysToObjectsMap != null && !keysToObjectsMap.isEmpty(), "null/empty keysToObjectsMap");
        return doStoreObjects(keysToObjectsMap);
    }

    protected ListenableFuture<Message> doGetObjectAsync(final String key) {
        // Any exception thrown by findByKey ends up as the failure of the returned future.
        return listeningExecutorService.submit(() -> protobufDao.findByKey(key));
    }

    protected ListenableFuture<List<String>> doGetObjectList(final String listKey, final int start, final int count) {
        return listeningExecutorService.submit(() -> {
            // -1 selects the default count of 100
            return protobufDao.findList(listKey, start, count == -1 ? 100 : count);
        });
    }

    protected ListenableFuture<Map<String, Message>> doGetObjects(final List<String> keys) {
        // Keys are not checked one by one here; each goes straight to doGetObjectAsync, and a
        // duplicate key starts a second fetch.
        final List<ListenableFuture<Map.Entry<String, Message>>> futures = new ArrayList<>(keys.size());
        for (String key : keys) {
            futures.add(transformMessageToObjectResult(key, doGetObjectAsync(key)));
        }
        // allAsList keeps input order and fails as a whole if any fetch fails, so one bad key
        // loses the entire map.
        return transformObjectResultsToMap(Futures.allAsList(futures));
    }

    protected ListenableFuture<Message> doGetPartialObjectAsync(final String key,
                                                                final List<String> fields) {
        return listeningExecutorService.submit(() -> protobufDao.findFieldsByKey(key, fields));
    }

    protected ListenableFuture<Map<String, Message>> doGetPartialObjects(final List<String> keys,
                                                                         final List<String> fields) {
        final List<ListenableFuture<Map.Entry<String, Message>>> futures = new ArrayList<>(keys.size());
        for (String key : keys) {
            // Going through the public getPartialObject re-runs its key check per key, so a null
            // or empty key in the list throws IllegalArgumentException immediately instead of
            // failing the future.
            futures.add(transformMessageToObjectResult(key, getPartialObject(key, fields)));
        }
        return transformObjectResultsToMap(Futures.allAsList(futures));
    }

    protected ListenableFuture<Message> doStoreObjectAsync(final String key, final Message object) {
        // The task stores and then yields null, so the future only signals completion; its value
        // is always null.
        return listeningExecutorService.submit(() -> {
            doStoreObject(key, object);
            return null;
        });
    }

    protected void doStoreObject(final String key, final Message object) {
        try {
            protobufDao.store(key, object);
        } catch (RuntimeException e) {
            logger.warn("exception on storing object: ", e);
            throw e;
        }
    }

    protected ListenableFuture<List<Message>> doStoreObjects(final Map<String, Message> keysToObjectsMap) {
        final List<ListenableFuture<Message>> futures = new ArrayList<>(keysToObjectsMap.size());
        for (Map.Entry<String, Message> objectEntry : keysToObjectsMap.entrySet()) {
            futures.add(doStoreObjectAsync(objectEntry.getKey(), objectEntry.getValue()));
        }
        // The list holds one null per stored entry, in the map's iteration order.
        return Futures.allAsList(futures);
    }

    private ListenableFuture<Map<String, Message>> transformObjectResultsToMap(
            final ListenableFuture<List<Map.Entry<String, Message>>> objectResults) {
        return Futures.transform(
                objectResults,
                input -> {
                    // A HashMap sized to the entry count; with duplicate keys the later entry in
                    // the list wins, e.g. keys [a, a] give a one-entry map.
                    final Map<String, Message> result = new HashMap<>(input.size());
                    for (Map.Entry<String, Message> entry : input) {
                        result.put(entry.getKey(), entry.getValue());
                    }
                    return result;
                }
        );
    }

    private ListenableFuture<Map.Entry<String, Message>> transformMessageToObjectResult(final String key,
                                                                                        final ListenableFuture<Message> future) {
        // Pairs each result with its key so the later merge does not depend on list positions.
        return Futures.transform(
                future,
                object -> new AbstractMap.SimpleEntry<>(key, object));
    }
}
