/*
 * Memcache contract: timed reads of protobuf messages, expiring writes and deletes by key.
 */
package org.norlalia.echo.memcache;

import com.google.protobuf.Message;

public interface IMemcacheAccessor {
	public Message get(String key, long timeoutMillis);
	public void set(String key, int expireInSeconds, Object value);
	public void delete(String key);
}
