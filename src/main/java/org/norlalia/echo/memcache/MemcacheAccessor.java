/*
 * Reads, writes and deletes memcache entries through a shared MemcacheDataSource client, putting a
 * fixed prefix before every key so accessors with different prefixes use separate keys. Instances
 * come from getInstance, which caches one accessor per datasource and prefix pair. get waits up to
 * a timeout and turns any failure into null.
 */
package org.norlalia.echo.memcache;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.protobuf.Message;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.spy.memcached.internal.GetFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcacheAccessor implements IMemcacheAccessor {

	private static final Logger logger = LoggerFactory.getLogger(MemcacheAccessor.class);
	
	/**
	 * Keyed by a two-element list; list equality compares elements, and since MemcacheDataSource
	 * defines no equals of its own, the datasource part is matched by identity.
	 */
	private static final Map<List<Object>, MemcacheAccessor> instanceMap = 
			new ConcurrentHashMap<List<Object>, MemcacheAccessor>();
	private final MemcacheDataSource memcacheDataSource;
	private final String prefix;
	
	protected MemcacheAccessor(final MemcacheDataSource memcacheDataSource, final String prefix) {
		this.memcacheDataSource = memcacheDataSource;
		this.prefix = prefix;
	}
	
	/**
	 * Synchronized so two callers cannot both create an accessor for the same datasource and prefix.
	 */
	public static synchronized MemcacheAccessor getInstance(final MemcacheDataSource memcacheDataSource, final String prefix) {
		Preconditions.checkArgument(memcacheDataSource != null, "null datasource");
		Preconditions.checkArgument( ! Strings.isNullOrEmpty(prefix), "null/empty prefix");
		// one accessor per datasource and prefix
		final List<Object> instanceKey = Arrays.asList(memcacheDataSource, prefix);
		if ( ! instanceMap.containsKey(instanceKey)) {
			MemcacheAccessor instance = new MemcacheAccessor(memcacheDataSource, prefix);
			instanceMap.put(instanceKey, instance);
		}
		return instanceMap.get(instanceKey);
	}

	@Override
	public Message get(final String key, final long timeoutMillis) {
		Preconditions.checkArgument( ! Strings.isNullOrEmpty(key), "null/empty key");
		Message obj=null;
		// With prefix "user:" and key "42", the memcache key sent is "user:42".
		GetFuture<Object> futureGet = memcacheDataSource.getMemcachedClient().asyncGet(prefix+key);
        try {
        	obj = (Message)futureGet.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            logger.error("exception on async get -> ignoring and returning null ", e);
            futureGet.cancel(false);
        } 
        return obj;
	}
	
	@Override
	public void set(final String key, final int expireInSeconds, final Object value) {
		Preconditions.checkArgument( ! Strings.isNullOrEmpty(key), "null/empty key");
		Preconditions.checkArgument(value != null, "null value");
		// The spymemcached set call is asynchronous and its future is not awaited here, so this
		// returns before the write is confirmed.
		memcacheDataSource.getMemcachedClient().set(prefix+key, expireInSeconds, value);
	}
	
	@Override
	public void delete(final String key) {
		Preconditions.checkArgument( ! Strings.isNullOrEmpty(key), "null/empty key");
		memcacheDataSource.getMemcachedClient().delete(prefix+key);
	}

}
