/*
 * Defines tenant registration and lookup: a tenant name is validated, a tenant is registered from
 * its metadata, and the name then resolves to the metadata, a protobuf DAO and an objects service.
 * Registration may fail with I/O, reflection or descriptor-validation errors.
 */
package org.norlalia.echo.services;

import com.google.protobuf.Descriptors;

import java.io.IOException;
import java.util.List;

import org.norlalia.echo.dao.IProtobufDao;
import org.norlalia.echo.protos.Protos;

public interface ITenantService {
    void validateTenant(String name);

    void registerTenant(Protos.Tenant tenantMeta)
            throws IOException, ReflectiveOperationException,
            Descriptors.DescriptorValidationException;

    Protos.Tenant getTenant(String tenant);

    IProtobufDao getDaoForTenant(String tenant);

    IObjectsService getObjectsServicesForTenant(String tenant);

    List<Protos.Tenant> getAllTenants();

    boolean isRegistered(String tenant);
}
