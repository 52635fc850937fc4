/*
 * Storage contract for protobuf messages keyed by a string guid, plus named lists of guids, both
 * plain lists and weighted ordered lists. Reads come in paged forms taking indexStart and
 * resultCount and in unpaged findAll forms. List reads return either the guids as strings or the
 * stored messages themselves. Writes store, update or delete messages and manage list membership
 * and per-list weights.
 */
package org.norlalia.echo.dao;

import com.google.protobuf.Message;

import java.util.List;

public interface IProtobufDao {

    public Message findByKey(String key);
    public Message findFieldsByKey(String objectId, List<String> fields);
    public List<String> findList(String listName, int indexStart, int resultCount);
    public List<String> findAllGuids(int indexStart, int resultCount);
    public List<String> findAllList(String listName);
    public List<Message> findListObjects(String listName, int indexStart, int resultCount);
    public List<Message> findAllListObjects(String listName);
    public List<Message> findOrderedListObjectsAscending(String listName, int indexStart, int resultCount);
    public List<Message> findAllOrderedListObjectsAscending(String listName);
    public List<Message> findOrderedListObjectsDescending(String listName, int indexStart, int resultCount);
    public List<Message> findAllOrderedListObjectsDescending(String listName);
    public List<String> findOrderedListAscending(String listName, int indexStart, int resultCount);
    public List<String> findAllOrderedListAscending(String listName);
    public List<String> findOrderedListDescending(String listName, int indexStart, int resultCount);
    public List<String> findAllOrderedListDescending(String listName);
    public List<String> findAllListsForObject(String guid);
    public void store(String guid, Message  message);
    public void delete(String guid);
    public void addToList(String listName, String guid);
    public void removeFromList(String listName, String guid);
    public void removeFromAllLists(String guid);
    /**
     * Ordered lists carry a long weight per guid, which getObjectWeight reads and
     * addToObjectWeight changes by an increment.
     */
    public void addToOrderedList(String listName, String guid, long weight);
    public long getObjectWeight(String listName, String guid);
    public void addToObjectWeight(String listName, String guid, long increment);
    public void storeOrUpdate(String guid, Message  message);
    /**
     * Gives the message type this DAO works with, as a default instance.
     */
    public Message getMessageDefaultInstance();
}
