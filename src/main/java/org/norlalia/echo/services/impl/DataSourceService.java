/*
 * Holds data source definitions in two concurrent maps keyed by name: defaults loaded once from
 * the EchoContext configuration at construction, and ones added later through register. Lookups by
 * name try the defaults first, and the two collections are exposed as live views of the map
 * values.
 */
package org.norlalia.echo.services.impl;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norlalia.echo.EchoContext;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.services.IDataSourceService;

public class DataSourceService implements IDataSourceService {
    private final Map<String, Protos.DataSource> defaultDataSources = new ConcurrentHashMap<>();
    private final Map<String, Protos.DataSource> registeredDataSources = new ConcurrentHashMap<>();

    public DataSourceService() {
        // If the configuration lists two defaults with the same name, the later one overwrites the
        // earlier.
        for (Protos.DataSource defaultDataSource : EchoContext.INSTANCE.getConfiguration().getDefaultDataSources()) {
            defaultDataSources.put(defaultDataSource.getName(), defaultDataSource);
        }
    }

    @Override
    public Protos.DataSource getDataSource(String datasourceName) {
        // Default data sources are searched first, then the ones added through register.
        Protos.DataSource dataSource = defaultDataSources.get(datasourceName);
        if(dataSource != null)
            return dataSource;

        // Unknown names yield null; ConcurrentHashMap.get throws on a null name.
        return registeredDataSources.get(datasourceName);
    }


    @Override
    public void register(Protos.DataSource dataSource) {
        // A name already present is replaced; a name that matches a default is stored but still
        // hidden from getDataSource, since defaults are checked first.
        registeredDataSources.put(dataSource.getName(), dataSource);
    }

    @Override
    public Collection<Protos.DataSource> getDefaultDataSources() {
        // The returned values view is backed by the map, so it reflects later changes and cannot
        // be added to.
        return defaultDataSources.values();
    }

    @Override
    public Collection<Protos.DataSource> getRegisteredDataSources() {
        return registeredDataSources.values();
    }
}
