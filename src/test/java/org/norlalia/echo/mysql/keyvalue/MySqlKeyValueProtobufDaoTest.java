/*
 * Runs the MySQL key-value DAO against a live database: single objects by key, lists kept newest
 * first, lists ordered by weight, and argument checks. Every key and list name carries a nanoTime
 * prefix, and JUnit creates a new instance for each test method, so each method gets its own
 * prefix and sees no rows from other methods or runs. The public static dataSource is the first
 * default data source in the configuration file and is shared by the other database tests.
 */
package org.norlalia.echo.mysql.keyvalue;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.Message;
import com.typesafe.config.ConfigFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.norlalia.echo.Constants;
import org.norlalia.echo.EchoConfig;
import org.norlalia.echo.protos.Protos;

/**
 * Runs against the local MariaDB that echo.conf names, in the OBJECTRESULT tables.
 */
public class MySqlKeyValueProtobufDaoTest {
    /**
     * Loaded once when the class is initialized; a missing or bad configuration fails every test
     * that uses it.
     */
    public static final Protos.DataSource dataSource =
            EchoConfig.newInstanceForConfig(ConfigFactory.load(Constants.CONFIG__FILE_PATH)).getDefaultDataSources().get(0);

    /**
     * The ObjectResult default instance is the type the DAO parses stored values into.
     */
    private final MySqlKeyValueProtobufDao dao = MySqlKeyValueProtobufDao.newInstance(Protos.ObjectResult.getDefaultInstance(), dataSource);
    private final String prefix = "t" + System.nanoTime() + "-";

    /**
     * Only the key varies, so two objects are equal exactly when their keys are.
     */
    private static Message object(String key) {
        return Protos.ObjectResult.newBuilder().setKey(key).setClassName("c").build();
    }

    /**
     * Prefixes the keys through keys(), so objects("a") equals the message stored under prefix +
     * "a".
     */
    private List<Message> objects(String... keys) {
        final List<Message> messages = new ArrayList<>();
        for (String key : keys(keys)) {
            messages.add(object(key));
        }
        return messages;
    }

    private List<String> keys(String... keys) {
        final List<String> prefixed = new ArrayList<>();
        for (String key : keys) {
            prefixed.add(prefix + key);
        }
        return prefixed;
    }

    @Test
    public void storesReplacesAndDeletesObjects() {
        final String key = prefix + "object";
        // A key that was never stored reads as null, not as an exception.
        assertNull(dao.findByKey(key));

        dao.store(key, object("a"));
        assertEquals(object("a"), dao.findByKey(key));
        // storeOrUpdate overwrites the row that store created under the same key.
        dao.storeOrUpdate(key, object("b"));
        assertEquals(object("b"), dao.findByKey(key));

        dao.delete(key);
        assertNull(dao.findByKey(key));
    }

    @Test
    public void keepsListsNewestFirst() throws InterruptedException {
        final String list = prefix + "list";
        final String other = prefix + "other";
        for (String key : keys("a", "b", "c")) {
            dao.addToList(list, key);
            // TIMESTAMP counts seconds: a pause keeps the order of the rows strict
            Thread.sleep(1100);
        }
        // b is also put in a second list, so findAllListsForObject has two lists to return.
        dao.addToList(other, prefix + "b");
        dao.store(prefix + "a", object(prefix + "a"));
        dao.store(prefix + "c", object(prefix + "c"));

        // c was added last, so it comes first.
        assertEquals(keys("c", "b", "a"), dao.findAllList(list));
        // A count of -1 means no limit.
        assertEquals(keys("c", "b", "a"), dao.findList(list, 0, -1));
        // Start 0 with count 2 gives the two newest entries, c and b.
        assertEquals(keys("c", "b"), dao.findList(list, 0, 2));
        // Start 2 with count 2 finds only one entry left, a.
        assertEquals(keys("a"), dao.findList(list, 2, 2));
        // the object of b was never stored, so the join leaves it out
        assertEquals(objects("c", "a"), dao.findAllListObjects(list));
        // Asks for more than remain after the first entry; only the stored object a comes back.
        assertEquals(objects("a"), dao.findListObjects(list, 1, 5));
        // Compared as sets, because the order of the lists is not fixed.
        assertEquals(new HashSet<>(asList(list, other)), new HashSet<>(dao.findAllListsForObject(prefix + "b")));
        // Guids span the whole table, where other tests' rows also live, so only containment is
        // checked.
        assertTrue(dao.findAllGuids(0, -1).containsAll(keys("a", "b", "c")));
        assertEquals(1, dao.findAllGuids(0, 1).size());

        dao.removeFromList(list, prefix + "c");
        assertEquals(keys("b", "a"), dao.findAllList(list));
        // Removes b from both list and other, so no list names b afterwards.
        dao.removeFromAllLists(prefix + "b");
        assertEquals(keys("a"), dao.findAllList(list));
        assertTrue(dao.findAllListsForObject(prefix + "b").isEmpty());
    }

    @Test
    public void ordersListsByWeight() {
        final String list = prefix + "ordered";
        // Weights 5, 1 and 3 are added in the order a, b, c, so any sorted result has to come from
        // the weights and not from insertion order.
        dao.addToOrderedList(list, prefix + "a", 5);
        dao.addToOrderedList(list, prefix + "b", 1);
        dao.addToOrderedList(list, prefix + "c", 3);
        for (String key : keys("a", "b", "c")) {
            dao.store(key, object(key));
        }

        // Ascending by weight: b(1), c(3), a(5).
        assertEquals(keys("b", "c", "a"), dao.findAllOrderedListAscending(list));
        // Start 1 with count 1 skips b and returns c.
        assertEquals(keys("c"), dao.findOrderedListAscending(list, 1, 1));
        assertEquals(keys("a", "c", "b"), dao.findAllOrderedListDescending(list));
        assertEquals(keys("a", "c"), dao.findOrderedListDescending(list, 0, 2));
        assertEquals(objects("b", "c", "a"), dao.findAllOrderedListObjectsAscending(list));
        // Start 1 with count 2 skips b and returns c and a.
        assertEquals(objects("c", "a"), dao.findOrderedListObjectsAscending(list, 1, 2));
        assertEquals(objects("a", "c", "b"), dao.findAllOrderedListObjectsDescending(list));
        assertEquals(objects("a"), dao.findOrderedListObjectsDescending(list, 0, 1));

        assertEquals(5, dao.getObjectWeight(list, prefix + "a"));
        // An object that is not in the list has weight 0 and does not throw.
        assertEquals(0, dao.getObjectWeight(list, prefix + "absent"));
        dao.addToObjectWeight(list, prefix + "b", 10);
        // addToObjectWeight adds to the weight: 1 + 10 = 11.
        assertEquals(11, dao.getObjectWeight(list, prefix + "b"));
        // b now leads the descending order: b(11), a(5), c(3).
        assertEquals(keys("b", "a", "c"), dao.findAllOrderedListDescending(list));
    }

    @Test
    public void refusesEmptyKeysAndBadRanges() {
        // Empty or null keys, a null message, a negative start and a count below -1 are all
        // refused with IllegalArgumentException; a count of -1 is allowed above as "no limit".
        assertThrows(IllegalArgumentException.class, () -> dao.findByKey(""));
        assertThrows(IllegalArgumentException.class, () -> dao.store("", object("a")));
        assertThrows(IllegalArgumentException.class, () -> dao.store("k", null));
        assertThrows(IllegalArgumentException.class, () -> dao.delete(null));
        assertThrows(IllegalArgumentException.class, () -> dao.addToList("", "k"));
        assertThrows(IllegalArgumentException.class, () -> dao.addToOrderedList("l", "", 1));
        assertThrows(IllegalArgumentException.class, () -> dao.getObjectWeight("", "k"));
        assertThrows(IllegalArgumentException.class, () -> dao.findAllListsForObject(""));
        assertThrows(IllegalArgumentException.class, () -> dao.findList("l", -1, 1));
        assertThrows(IllegalArgumentException.class, () -> dao.findList("l", 0, -2));
        assertThrows(IllegalArgumentException.class, () -> dao.findListObjects("l", -1, 1));
        assertThrows(IllegalArgumentException.class, () -> dao.findListObjects("l", 0, -2));
    }
}
