/*
 * Looks up data source definitions by name, registers new ones, and lists the configured defaults
 * and the registered ones separately.
 */
package org.norlalia.echo.services;

import java.util.Collection;

import org.norlalia.echo.protos.Protos;

public interface IDataSourceService {
    Protos.DataSource getDataSource(String datasourceName);

    void register(Protos.DataSource dataSource);

    Collection<Protos.DataSource> getDefaultDataSources();

    Collection<Protos.DataSource> getRegisteredDataSources();
}
