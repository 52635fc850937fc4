package org.norlalia.echo.services.impl;

import com.google.common.base.Strings;
import com.google.inject.Inject;
import com.google.protobuf.Descriptors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.norlalia.echo.EchoContext;
import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.mysql.keyvalue.MySqlKeyValueProtobufDao;
import org.norlalia.echo.protos.Protos;
import org.norlalia.echo.services.IObjectsService;
import org.norlalia.echo.services.ITenantService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Keeps per-tenant state in concurrent maps; the tenant list itself is a plain ArrayList.
 */
public class TenantService implements ITenantService {
    private static final Logger logger = LoggerFactory.getLogger(TenantService.class);
    private final DataSourceService dataSourceService;
    private final Map<String, Protos.Tenant> tenantNameToTenantMap = new ConcurrentHashMap<>();
    private final Map<String, IProtobufDao> tenantNameToProtobufDao = new ConcurrentHashMap<>();
    private final Map<String, IObjectsService> tenantToObjectsServicesMap = new ConcurrentHashMap<>();
    /**
     * Not synchronized; concurrent registrations may corrupt it, and getAllTenants returns this
     * same list.
     */
    private List<Protos.Tenant> allTenants = new ArrayList<>();


    @Inject
    public TenantService(DataSourceService dataSourceService) {
        this.dataSourceService = dataSourceService;
    }

    @Override
    public void validateTenant(String tenant) throws IllegalArgumentException {
        // Unlike registerTenant, whitespace-only names are rejected here.
        checkArgument(tenant != null && !tenant.trim().isEmpty(), "null/empty tenant name");
    }

    @Override
    public void registerTenant(final Protos.Tenant tenant)
            throws IOException, ReflectiveOperationException,
            Descriptors.DescriptorValidationException {
        logger.debug("registerTenant(tenantMeta)");
        checkArgument(tenant != null, "null tenant");
        checkArgument(!Strings.isNullOrEmpty(tenant.getName()), "null/empty tenant name");
        doRegisterTenant(tenant);
    }

    @Override
    public Protos.Tenant getTenant(final String tenant) {
        logger.debug("getTenant(tenant)");
        validateTenant(tenant);
        // Unregistered tenants raise NullPointerException with this message.
        return checkNotNull(tenantNameToTenantMap.get(tenant), "tenant is not registered: " + tenant);
    }


    @Override
    public IProtobufDao getDaoForTenant(final String tenant) {
        logger.debug("getDaoForTenant(tenant)");
        validateTenant(tenant);
        // Unregistered tenants give null, not an exception.
        return tenantNameToProtobufDao.get(tenant);
    }

    @Override
    public IObjectsService getObjectsServicesForTenant(String tenant) {
        logger.debug("getObjectsServicesForTenant(tenant)");
        validateTenant(tenant);
        return tenantToObjectsServicesMap.get(tenant);
    }

    @Override
    public List<Protos.Tenant> getAllTenants() {
        logger.debug("getAllTenants()");
        return allTenants;
    }

    @Override
    public boolean isRegistered(String tenant) {
        // Returns false even for registered tenants.
        return false;
    }

    protected void doRegisterTenant(final Protos.Tenant tenant) throws Descriptors.DescriptorValidationException, ReflectiveOperationException, IOException {
        final Protos.DataSource dataSource = dataSourceService.getDataSource(tenant.getDatasourceName());
        // Must pass before any map is touched, so a bad data source leaves no partial state.
        checkArgument(dataSource!= null, "invalid datasource");
        // Tenant is recorded before the DAO is built; if DAO creation fails, metadata stays
        // registered without a DAO or service.
        tenantNameToTenantMap.put(tenant.getName(), tenant);
        // Re-registering a name appends a duplicate to the list while the maps keep only the
        // latest.
        allTenants.add(tenant);

        switch (dataSource.getStorageType()) {
            case MYSQL_KEYVALUE:
                final IProtobufDao protobufDao = MySqlKeyValueProtobufDao.newInstance(tenant, dataSource);
                final IObjectsService objectsServices = new ObjectsService(EchoContext.INSTANCE.getExecutorService(), protobufDao);
                tenantToObjectsServicesMap.put(tenant.getName(), objectsServices);
                tenantNameToProtobufDao.put(tenant.getName(), protobufDao);
                break;
            default:
                // Any storage type other than MYSQL_KEYVALUE fails after the tenant is already
                // recorded.
                throw new AssertionError();
        }
    }

}
