/*
 * Builds and caches one memcached client per DataSource protobuf, reading the server hostname and
 * port from the datasource's name/value metadata. getInstance reuses the client for an equal
 * DataSource, while newInstance opens another client on every call.
 */
package org.norlalia.echo.memcache;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

import org.norlalia.echo.protos.Protos;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemcacheDataSource {

	private static final Logger logger = LoggerFactory.getLogger(MemcacheDataSource.class);

	/**
	 * Plain HashMap, read and written only inside the synchronized getInstance; protobuf messages
	 * compare by value, so equal DataSource messages share one client.
	 */
	private static Map<Protos.DataSource, MemcacheDataSource> instances =
		new HashMap<Protos.DataSource, MemcacheDataSource>();
	private final Protos.DataSource datasource;

	private final MemcachedClient memcachedClient;

	public static synchronized MemcacheDataSource getInstance(final Protos.DataSource datasource) throws IOException {
		if ( ! instances.containsKey(datasource)) {
			instances.put(datasource, newInstance(datasource));
		}
		return instances.get(datasource);
	}

	public static MemcacheDataSource newInstance(final Protos.DataSource dataSource) throws IOException {
		return new MemcacheDataSource(dataSource);
	}

	protected MemcacheDataSource(final Protos.DataSource datasource) throws IOException {
		logger.debug("MemcacheDataSource(storageMeta)");
		this.datasource = datasource;

		String hostname = getMetadataValue(this.datasource.getMetadataList(), "hostname", true);		
		// A missing hostname or port throws IllegalArgumentException from getMetadataValue; a
		// non-numeric port throws NumberFormatException.
		int port = Integer.parseInt(getMetadataValue(this.datasource.getMetadataList(), "port", true));

		memcachedClient = new MemcachedClient(new InetSocketAddress(hostname, port));

	}

	protected String getMetadataValue(final List<Protos.DataSource.MetaData> metaData, String metadataName, boolean isRequired) {
		
		// Names match ignoring case, so an entry named "Port" satisfies a lookup for "port", and
		// the first matching entry wins; an absent optional entry yields null.
		for (Protos.DataSource.MetaData md : metaData) {
			if (md.getName().equalsIgnoreCase(metadataName)) {
				return md.getValue();
			}
		}
		Preconditions.checkArgument( ! isRequired, "invalid metadata: " + metadataName);
				
		return null;
	}

	public MemcachedClient getMemcachedClient() {
		return memcachedClient;
	}

}
