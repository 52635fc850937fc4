/*
 * Builds and caches a c3p0 connection pool for MySQL per DataSource protobuf, configured from the
 * datasource's name/value metadata. The constructor reads the required hostname, port and database
 * entries plus optional connection properties, user name and password, builds the JDBC URL, and
 * makes the pool test connections on checkout. getInstance returns one shared pool per equal
 * DataSource; newInstance builds another pool on every call.
 */
package org.norlalia.echo.mysql;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norlalia.echo.protos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MySqlDataSource {

	private static final Logger logger = LoggerFactory.getLogger(MySqlDataSource.class);

	/**
	 * Plain HashMap, read and written only inside the synchronized getInstance; equal DataSource
	 * messages map to the same pool.
	 */
	private static Map<Protos.DataSource, MySqlDataSource> instances =
		new HashMap<Protos.DataSource, MySqlDataSource>();
	private final Protos.DataSource datasource;

	private final ComboPooledDataSource connectionPoolDataSource;

	public static MySqlDataSource newInstance(final Protos.DataSource dataSource) {
		return new MySqlDataSource(dataSource);
	}

	public static synchronized MySqlDataSource getInstance(final Protos.DataSource datasource) {
		if ( ! instances.containsKey(datasource)) {
			instances.put(datasource, newInstance(datasource));
		}
		return instances.get(datasource);
	}

	protected MySqlDataSource(final Protos.DataSource datasource) {
		logger.debug("MySqlStorageMeta(storageMeta)");
		this.datasource = datasource;

		connectionPoolDataSource = new ComboPooledDataSource();
		try {
			connectionPoolDataSource.setDriverClass("com.mysql.jdbc.Driver");
		} catch (PropertyVetoException e) {
			throw new RuntimeException(e);
		}

		String hostname = getMetadataValue(this.datasource.getMetadataList(), "hostname", true);		
		String port = getMetadataValue(this.datasource.getMetadataList(), "port", true);	
		String databaseName = getMetadataValue(this.datasource.getMetadataList(), "database", true);
		// Optional; when absent the URL ends with a bare "?".
		String connectionProperties = getMetadataValue(this.datasource.getMetadataList(), "connection_properties", false);
		String jdbcUrl = getJdbcUrl(hostname, port, databaseName, connectionProperties);
		logger.info("setting jdbc url to: {}", jdbcUrl);
		connectionPoolDataSource.setJdbcUrl(jdbcUrl);

		String username = getMetadataValue(this.datasource.getMetadataList(), "username", false);	
		// User and password are optional and applied only when present; otherwise the pool keeps
		// its own defaults.
		if (username != null) {
			logger.info("setting user to: {}", username);
			connectionPoolDataSource.setUser(username);
		}
		String password = getMetadataValue(this.datasource.getMetadataList(), "password", false);
		if (password != null) {
			logger.info("setting password...");
			connectionPoolDataSource.setPassword(password);
		}

		// c3p0 then tests each connection as it is handed out, so a dropped connection is detected
		// before use, at the cost of a check on every checkout.
		connectionPoolDataSource.setTestConnectionOnCheckout(true);

	}

	public ComboPooledDataSource getConnectionPoolDataSource() {
		logger.debug("getConnectionPoolDataSource()");
		return connectionPoolDataSource;
	}

	protected String getJdbcUrl(String hostname, String port, String databaseName, String connectionProperties) {
		String url = String.format("jdbc:mysql://%s:%s/%s?%s", hostname, port, databaseName, Strings.nullToEmpty(connectionProperties));
		logger.info("jdbc url is: {}", url);
		return url;
	}

	protected String getMetadataValue(final List<Protos.DataSource.MetaData> metaData, String metadataName, boolean isRequired) {
		
		// Matching ignores case and the first match wins; a missing required name throws
		// IllegalArgumentException with that name in the message.
		for (Protos.DataSource.MetaData md : metaData) {
			if (md.getName().equalsIgnoreCase(metadataName)) {
				return md.getValue();
			}
		}
		Preconditions.checkArgument( ! isRequired, "invalid metadata: " + metadataName);
				
		return null;
	}


}
