/*
 * Guice module that binds the tenant and data source interfaces to their implementations as
 * singletons. Because TenantService takes IDataSourceService through its injected constructor,
 * both services share one DataSourceService, whose no-argument constructor reads the default data
 * sources once from the configuration.
 */
package org.norlalia.echo.services;

import com.google.inject.AbstractModule;
import com.google.inject.Singleton;

import org.norlalia.echo.services.impl.DataSourceService;
import org.norlalia.echo.services.impl.TenantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServicesModule extends AbstractModule {
    private static final Logger logger = LoggerFactory.getLogger(ServicesModule.class);

    @Override
    protected void configure() {
        logger.debug("configure()");

        logger.info("binding tenant service...");
        // Singleton scope keeps a single set of tenant maps for the whole injector; per-instance
        // scope would give each injection point its own tenants.
        bind(ITenantService.class).to(TenantService.class).in(Singleton.class);

        logger.info("binding datasource service...");
        bind(IDataSourceService.class).to(DataSourceService.class).in(Singleton.class);
    }
}
