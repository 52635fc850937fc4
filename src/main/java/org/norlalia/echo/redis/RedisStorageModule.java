/*
 * Marks this storage module as the Redis type; its data-source configuration is empty, so it sets
 * up no connection or state.
 */
package org.norlalia.echo.redis;

import org.norlalia.echo.dao.AbstractStorageModule;
import org.norlalia.echo.dao.StorageInitFailed;
import org.norlalia.echo.protos.Protos;

public class RedisStorageModule extends AbstractStorageModule {


    @Override
    protected Protos.DataSource.StorageType getStorageType() {
        return Protos.DataSource.StorageType.REDIS;
    }

    @Override
    public void configureForDataSource(Protos.DataSource dataSourceMeta) throws StorageInitFailed {



    }
}
