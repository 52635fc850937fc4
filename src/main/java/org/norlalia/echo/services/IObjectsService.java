package org.norlalia.echo.services;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.Message;

import java.util.List;
import java.util.Map;

/**
 * Every operation returns a future; argument checks throw before any future is created.
 */
public interface IObjectsService {
    ListenableFuture<Message> getObject(String key);

    /**
     * @param listKey The key of the list
     * @param start   index
     * @param count   of items to return; -1 for the default count
     */
    ListenableFuture<List<String>> getObjectList(String listKey, int start, int count);

    ListenableFuture<Map<String, Message>> getObjects(List<String> keys);

    ListenableFuture<Message> getPartialObject(String key, List<String> fields);

    ListenableFuture<Map<String, Message>> getPartialObjects(List<String> keys, List<String> fields);

    /**
     * The stored future completes with null, not the stored message.
     */
    ListenableFuture<Message> storeObject(String key, Message object);

    ListenableFuture<List<Message>> storeObjects(Map<String, Message> keysToObjectsMap);
}
