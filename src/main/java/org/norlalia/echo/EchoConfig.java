/*
 * Wraps a loaded Typesafe Config and exposes the application's settings. The bind address and
 * resource timeout are read once, at construction. The default tenants and data sources are
 * rebuilt into protobuf messages from the config lists on every call. Instances come only from
 * newInstanceForConfig, which rejects a null config before the private constructor reads the
 * required keys. Missing or mistyped keys surface as Typesafe ConfigExceptions; no default values
 * are used.
 */
package org.norlalia.echo;

import com.google.common.base.Preconditions;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.norlalia.echo.protos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EchoConfig {
    private static final Logger logger = LoggerFactory.getLogger(EchoConfig.class);

    // =======================================================================
    // properties
    // =======================================================================
    private final Config config;
    private final String bind;
    private final int    timeoutInSeconds;

    // =======================================================================
    // construction
    // =======================================================================
    private EchoConfig(Config config) {
        logger.debug("EchoConfig()");

        this.config  = config;
        // getString throws if echo.bind is absent. getInt returns a primitive that is boxed for
        // checkNotNull, so that value can never be null: an absent or non-numeric timeout fails
        // inside getInt itself.
        this.bind = Preconditions.checkNotNull(getConfig().getString(Constants.CONFIG_KEY__BIND), "missing config: echo.bind");
        this.timeoutInSeconds = Preconditions.checkNotNull(getConfig().getInt(Constants.CONFIG_KEY__RESOURCE_TIMEOUT_SECONDS), "missing config: echo.timeout_in_seconds");
    }

    public static EchoConfig newInstanceForConfig(Config config) {
        logger.debug("newInstanceForConfig(config)");

        // A null config is rejected here with IllegalArgumentException before the constructor
        // would dereference it.
        Preconditions.checkArgument(config != null, "null config");
        return new EchoConfig(config);
    }

    // =======================================================================
    // public methods
    // =======================================================================
    public String getBind() {
        logger.debug("getBind()");

        return bind;
    }

    public int getTimeoutInSeconds() {
        logger.debug("getTimeoutInSeconds()");

        return timeoutInSeconds;
    }

    /**
     * Builds one Tenant per object in the echo.tenants list, in config order. Each object needs
     * string values for name, datasource_name, namespace and protobuf_message, or the Typesafe
     * getter throws. An empty list gives an empty result, and each call returns a new list.
     */
    public List<Protos.Tenant> getDefaultTenants() {
        logger.debug("getDefaultTenants()");

        final List<Protos.Tenant> protobufTypeMetaList = new ArrayList<>();
        for (ConfigObject config : getConfig().getObjectList(Constants.CONFIG_KEY__TENANTS)) {
            final String tenantName         = config.toConfig().getString(Constants.CONFIG_KEY__TENANT__NAME);
            final String dataSourceName     = config.toConfig().getString(Constants.CONFIG_KEY__TENANT__DATASOURCE_NAME);
            final String namespace          = config.toConfig().getString(Constants.CONFIG_KEY__TENANT__NAMESPACE);
            final String protobufMessage    = config.toConfig().getString(Constants.CONFIG_KEY__TENANT__PROTOBUF_MESSAGE);

            final Protos.Tenant tenant = Protos.Tenant.newBuilder()
                    .setName(tenantName)
                    .setDatasourceName(dataSourceName)
                    .setNamespace(namespace)
                    .setProtobufMessage(protobufMessage).build();

            logger.info("adding tenant: {}", tenant);

            protobufTypeMetaList.add(tenant);
        }

        return protobufTypeMetaList;
    }

    /**
     * Builds one DataSource per object in echo.data_sources. storage_type is upper-cased before
     * StorageType.valueOf, so "memory" is looked up as MEMORY. A name with no matching enum
     * constant throws IllegalArgumentException. is_readonly must be a boolean, and meta must be an
     * object.
     */
    public List<Protos.DataSource> getDefaultDataSources() {
        logger.debug("getDefaultDataSources()");

        final List<Protos.DataSource> defaultDataSources = new ArrayList<>();
        for (ConfigObject config : getConfig().getObjectList(Constants.CONFIG_KEY__DATA_SOURCES)) {
            final String dataSourceName = config.toConfig().getString(Constants.CONFIG_KEY__DATA_SOURCE__NAME);
            final String storageType = config.toConfig().getString(Constants.CONFIG_KEY__DATA_SOURCE__STORAGE_TYPE);
            final boolean isReadOnly = config.toConfig().getBoolean(Constants.CONFIG_KEY__DATA_SOURCE__IS_READONLY);

            Protos.DataSource.Builder dataSourceBuilder = Protos.DataSource.newBuilder()
                    .setName(dataSourceName)
                    .setStorageType(Protos.DataSource.StorageType.valueOf(storageType.toUpperCase()))
                    .setReadonly(isReadOnly);

            final ConfigObject metaConfigObject = config.toConfig().getObject(Constants.CONFIG_KEY__DATA_SOURCE__META);
            for (Map.Entry<String, ConfigValue> entry : metaConfigObject.entrySet()) {
                dataSourceBuilder.addMetadata(Protos.DataSource.MetaData.newBuilder()
                        .setName(entry.getKey())
                        .setValue(String.valueOf(entry.getValue().unwrapped()))
                        .build());
            }

            Protos.DataSource dataSource = dataSourceBuilder.build();
            logger.info("adding datasource: {}", dataSource);
            defaultDataSources.add(dataSource);
        }

        return defaultDataSources;
    }

    public Config getConfig() {
        logger.debug("getConfig()");
        return config;
    }
}
