package org.norlalia.echo.dao;

import com.google.inject.AbstractModule;

import org.norlalia.echo.protos.Protos;

/**
 * Guice module for one kind of storage; each subclass names the storage type it handles and sets
 * itself up for a data source of that type.
 */
public abstract class AbstractStorageModule extends AbstractModule {

    protected abstract Protos.DataSource.StorageType getStorageType();

    /**
     * Called with a data source of this module's storage type; throws StorageInitFailed when setup
     * fails.
     */
    public abstract void configureForDataSource(Protos.DataSource dataSource) throws StorageInitFailed;
}
