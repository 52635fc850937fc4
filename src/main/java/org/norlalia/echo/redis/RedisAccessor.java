package org.norlalia.echo.redis;

import redis.clients.jedis.JedisPool;

/**
 * Holds a Jedis pool; no other Redis client is used.
 */
public class RedisAccessor {
    // Only support jedis
    private JedisPool jedisPool;
}
