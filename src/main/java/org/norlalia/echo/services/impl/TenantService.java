/*
 * Registers tenants and resolves them by name. Registration looks up the tenant's data source,
 * builds a storage-specific DAO and an ObjectsService over it, and records all three in concurrent
 * maps plus an ordered tenant list. Getters validate the name first and then read the maps.
 * Writers are serialized by the synchronized doRegisterTenant; readers take no lock, so they can
 * see a tenant's DAO and objects service a moment before getTenant finds it.
 */
package org.norlalia.echo.services.impl;

import com.google.inject.Inject;
import com.google.protobuf.Descriptors;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.norlalia.echo.EchoContext;
import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.mysql.keyvalue.MySqlKeyValueProtobufDao;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.services.IDataSourceService;
import org.norlalia.echo.services.IObjectsService;
import org.norlalia.echo.services.ITenantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps per-tenant state in concurrent maps and the tenant list in a copy-on-write list.
 */
public class TenantService implements ITenantService {
    private static final Logger logger = LoggerFactory.getLogger(TenantService.class);
    /**
     * Injected singleton used only to resolve a tenant's datasource name during registration.
     */
    private final IDataSourceService dataSourceService;
    private final Map<String, Protos.Tenant> tenantNameToTenantMap = new ConcurrentHashMap<>();
    private final Map<String, IProtobufDao> tenantNameToProtobufDao = new ConcurrentHashMap<>();
    private final Map<String, IObjectsService> tenantToObjectsServicesMap = new ConcurrentHashMap<>();
    /**
     * Registrations are serialized by doRegisterTenant; getAllTenants hands out a read-only view.
     */
    private List<Protos.Tenant> allTenants = new CopyOnWriteArrayList<>();


    @Inject
    public TenantService(IDataSourceService dataSourceService) {
        this.dataSourceService = dataSourceService;
    }

    @Override
    public void validateTenant(String tenant) throws IllegalArgumentException {
        // Whitespace-only names are rejected here, as in registerTenant.
        checkArgument(tenant != null && !tenant.trim().isEmpty(), "null/empty tenant name");
    }

    @Override
    public void registerTenant(final Protos.Tenant tenant)
            throws IOException, ReflectiveOperationException,
            Descriptors.DescriptorValidationException {
        logger.debug("registerTenant(tenantMeta)");
        // Checked before validateTenant so a null tenant gives IllegalArgumentException rather
        // than NullPointerException from getName.
        checkArgument(tenant != null, "null tenant");
        validateTenant(tenant.getName());
        doRegisterTenant(tenant);
    }

    @Override
    public Protos.Tenant getTenant(final String tenant) {
        logger.debug("getTenant(tenant)");
        validateTenant(tenant);
        // Unknown names throw NullPointerException with this message; a blank name such as "  "
        // throws IllegalArgumentException from validateTenant first.
        return checkNotNull(tenantNameToTenantMap.get(tenant), "tenant is not registered: " + tenant);
    }


    @Override
    public IProtobufDao getDaoForTenant(final String tenant) {
        logger.debug("getDaoForTenant(tenant)");
        validateTenant(tenant);
        // Unlike getTenant, an unregistered name yields null here instead of an exception.
        return tenantNameToProtobufDao.get(tenant);
    }

    @Override
    public IObjectsService getObjectsServicesForTenant(String tenant) {
        logger.debug("getObjectsServicesForTenant(tenant)");
        validateTenant(tenant);
        // Returns null for an unregistered name.
        return tenantToObjectsServicesMap.get(tenant);
    }

    @Override
    public List<Protos.Tenant> getAllTenants() {
        logger.debug("getAllTenants()");
        // The wrapper is a live read-only view; iterating it walks a snapshot of the copy-on-write
        // list, so concurrent registration does not break iteration.
        return Collections.unmodifiableList(allTenants);
    }

    @Override
    public boolean isRegistered(String tenant) {
        return false;
    }

    protected synchronized void doRegisterTenant(final Protos.Tenant tenant) throws Descriptors.DescriptorValidationException, ReflectiveOperationException, IOException {
        // The datasource must already be known to dataSourceService, either as a configured
        // default or through register.
        final Protos.DataSource dataSource = dataSourceService.getDataSource(tenant.getDatasourceName());
        checkArgument(dataSource!= null, "invalid datasource");
        switch (dataSource.getStorageType()) {
            case MYSQL_KEYVALUE:
                // Built before anything is recorded, so if newInstance throws, the maps and the
                // list stay as they were.
                final IProtobufDao protobufDao = MySqlKeyValueProtobufDao.newInstance(tenant, dataSource);
                // Every tenant's objects service shares the one executor from EchoContext.
                final IObjectsService objectsServices = new ObjectsService(EchoContext.INSTANCE.getExecutorService(), protobufDao);
                // Re-registering a name replaces both the objects service and the DAO.
                tenantToObjectsServicesMap.put(tenant.getName(), objectsServices);
                tenantNameToProtobufDao.put(tenant.getName(), protobufDao);
                break;
            default:
                // Any storage type other than MYSQL_KEYVALUE fails before the tenant is recorded.
                throw new AssertionError();
        }

        // Tenant is recorded only once its DAO is built; re-registering a name replaces its entry
        // in the list as the maps do.
        tenantNameToTenantMap.put(tenant.getName(), tenant);
        // Removing then adding moves a re-registered tenant to the end of the list; between the
        // two steps a lock-free reader may briefly not see it.
        allTenants.removeIf(registered -> registered.getName().equals(tenant.getName()));
        allTenants.add(tenant);
    }

}
