/*
 * Holds process-wide state in a single enum instance: the loaded configuration, a thread pool
 * wrapped as a ListeningExecutorService, and a Guice injector built from module classes named in
 * the config. init must run before any getter is used, because all three fields stay null until
 * then. Each init step depends on the one before it: the configuration supplies the injector's
 * module list, and the injector supplies the data-source and tenant services. Those services are
 * used to register the default entries and the previously registered ones.
 */
package org.norlalia.echo;

import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.typesafe.config.ConfigFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.norlalia.echo.dao.StorageInitFailed;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.services.IDataSourceService;
import org.norlalia.echo.services.ITenantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application-wide context, held as an enum singleton.
 */
public enum EchoContext {
    /**
     * The only instance. Java's enum guarantees prevent a second one from being created.
     */
    INSTANCE;

    private static final Logger logger = LoggerFactory.getLogger(EchoContext.class);

    private ListeningExecutorService executorService;
    private EchoConfig               configuration;
    private Injector                 injector;

    /**
     * initInjector checks that configuration is set, and every registration step calls
     * getInjector, which returns null before initInjector. Default data sources are handled before
     * default tenants, and registered entries after defaults.
     */
    public void init() throws ReflectiveOperationException, StorageInitFailed {
        logger.info("initializing configurations...");
        initConfigurations();

        logger.info("initializing executor service...");
        initExecutorService();

        logger.info("initializing injector...");
        initInjector();

        logger.info("initializing default datasources...");
        initDefaultDataSources();

        logger.info("initializing default tenants...");
        initDefaultTenants();

        logger.info("initializing registered datasources...");
        initRegisteredDataSources();

        logger.info("initializing registered tenants...");
        initRegisteredTenants();
    }

    public void reloadConfigurations(final String userConfigurationPath) {
        logger.debug("reloadConfigurations()");
    }

    public Injector getInjector() {
        logger.debug("getInjector()");

        return injector;
    }

    public EchoConfig getConfiguration() {
        logger.debug("getConfiguration()");

        return configuration;
    }

    public ListeningExecutorService getExecutorService() {
        logger.debug("getExecutorService()");

        return executorService;
    }

    protected void initConfigurations() {
        this.configuration = EchoConfig.newInstanceForConfig(ConfigFactory.load(Constants.CONFIG__FILE_PATH));
    }

    /**
     * Core and maximum size are both 1 << 6 = 64, and the deque is unbounded. Extra tasks
     * therefore queue instead of being rejected, and the pool never grows past 64 threads. The
     * 60-second keep-alive does not apply to core threads unless core timeout is enabled.
     */
    protected void initExecutorService() {
        // use our own thread-pool
        final ExecutorService internalExecutorService = new ThreadPoolExecutor(
                (1 << 6), (1 << 6),
                60L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>());

        this.executorService = MoreExecutors.listeningDecorator(internalExecutorService);
    }

    protected void initInjector() throws ReflectiveOperationException {
        Preconditions.checkState(configuration != null, "null configuration");

        final List<String> moduleNames = getConfiguration().getConfig().getStringList(Constants.CONFIG_KEY__MODULES);
        Preconditions.checkArgument(moduleNames != null && !moduleNames.isEmpty(), "null/empty storage modules");

        final List<Module> modules = new ArrayList<>(moduleNames.size() + 1);

        // Each name must be the fully qualified name of a Guice Module class with an accessible
        // no-argument constructor. A load or instantiation failure propagates as
        // ReflectiveOperationException, and a class that is not a Module fails the cast.
        for (final String moduleName : moduleNames) {
            logger.info("adding module: {}", moduleName);
            modules.add((Module) Class.forName(moduleName).newInstance());
        }

        logger.info("creating guice injector");
        this.injector = Guice.createInjector(modules);
    }

    protected void initDefaultTenants() throws StorageInitFailed {
        final List<Protos.Tenant> defaultTenants = getConfiguration().getDefaultTenants();
        doRegisterTenants(defaultTenants);
    }

    protected void initDefaultDataSources() throws StorageInitFailed {
        // The default data sources come from the bound IDataSourceService rather than from
        // EchoConfig.getDefaultDataSources, so the service implementation decides this list.
        final Collection<Protos.DataSource> defaultDataSources = getInjector().getInstance(IDataSourceService.class).getDefaultDataSources();
        doRegisterDataSources(defaultDataSources);
    }

    protected void initRegisteredTenants() throws StorageInitFailed {

    }

    /**
     * A null or empty list does nothing. Tenants are registered one at a time in list order. The
     * first failure stops the loop, leaving earlier tenants registered, and is rethrown unchecked
     * so that init fails.
     */
    protected void doRegisterTenants(final List<Protos.Tenant> tenants) {
        if (tenants == null || tenants.isEmpty()) {
            logger.info("no tenant to register -> ignoring");
            return;
        }

        final ITenantService tenantService = getInjector().getInstance(ITenantService.class);

        for (final Protos.Tenant tenant : tenants) {
            logger.info("registering tenant: {}", tenant.getName());

            try {
                tenantService.registerTenant(tenant);
            } catch (Exception e) {
                logger.error("unable to register tenant -> rethrowing as runtime exception", e);
                throw new RuntimeException("cannot register tenant", e);
            }
        }
    }

    protected void initRegisteredDataSources() throws StorageInitFailed  {
        // Asks the data-source service for the entries it reports as already registered and passes
        // them to doRegisterDataSources.
        final IDataSourceService dataSourceService = getInjector().getInstance(IDataSourceService.class);
        final Collection<Protos.DataSource> registeredDataSources = dataSourceService.getRegisteredDataSources();
        doRegisterDataSources(registeredDataSources);
    }

    protected void doRegisterDataSources(Collection<Protos.DataSource> dataSources) {
    }
}
