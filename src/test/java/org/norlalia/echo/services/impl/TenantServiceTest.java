/*
 * Tests the tenant service together with the data source service, both taken from the injector
 * that EchoContext sets up once for the class. One test registers a renamed copy of the "mysql"
 * data source, then a tenant on it, and checks the tenant's DAO and data source name. The other
 * test registers a REDIS data source and checks that a tenant on it fails and is left out of every
 * tenant lookup.
 */
package org.norlalia.echo.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.norlalia.echo.EchoContext;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.services.IDataSourceService;
import org.norlalia.echo.services.ITenantService;

/**
 * Runs the services as EchoContext joins them, over the local MariaDB that echo.conf names.
 */
public class TenantServiceTest {
    private static ITenantService tenantService;
    private static IDataSourceService dataSourceService;

    @BeforeClass
    public static void init() throws Exception {
        // The context is initialised before its injector is asked for either service.
        EchoContext.INSTANCE.init();
        tenantService = EchoContext.INSTANCE.getInjector().getInstance(ITenantService.class);
        dataSourceService = EchoContext.INSTANCE.getInjector().getInstance(IDataSourceService.class);
    }

    /**
     * Only the name and data source name are set on the tenant.
     */
    private static Protos.Tenant tenant(String name, String dataSourceName) {
        return Protos.Tenant.newBuilder().setName(name).setDatasourceName(dataSourceName).build();
    }

    @Test
    public void registersATenantOnARegisteredDataSource() throws Exception {
        // Relies on a data source named "mysql" already being registered, and copies all its
        // settings except the name.
        final Protos.DataSource registered = dataSourceService.getDataSource("mysql").toBuilder().setName("registered").build();
        dataSourceService.register(registered);
        assertEquals(registered, dataSourceService.getDataSource("registered"));

        tenantService.registerTenant(tenant("on-registered", "registered"));
        assertNotNull(tenantService.getDaoForTenant("on-registered"));
        assertEquals("registered", tenantService.getTenant("on-registered").getDatasourceName());
        // The tenant list handed out is read-only, so clearing it throws instead of emptying the
        // registry.
        assertThrows(UnsupportedOperationException.class, () -> tenantService.getAllTenants().clear());
    }

    @Test
    public void recordsNoTenantThatFailsToRegister() {
        dataSourceService.register(Protos.DataSource.newBuilder().setName("redis").setStorageType(Protos.DataSource.StorageType.REDIS).build());

        // Registering a tenant on REDIS storage fails with an AssertionError.
        assertThrows(AssertionError.class, () -> tenantService.registerTenant(tenant("on-redis", "redis")));
        assertTrue(tenantService.getAllTenants().stream().noneMatch(tenant -> tenant.getName().equals("on-redis")));
        assertNull(tenantService.getDaoForTenant("on-redis"));
        // For an unknown tenant, getTenant throws rather than returning null the way
        // getDaoForTenant does.
        assertThrows(NullPointerException.class, () -> tenantService.getTenant("on-redis"));
    }
}
