/*
 * Holds only a logger, with no connection or data-source behavior defined.
 */
package org.norlalia.echo.redis;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisDataSource {

    private final Logger logger = LoggerFactory.getLogger(RedisDataSource.class);
}
