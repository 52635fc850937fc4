package org.norlalia.echo.resources;

/**
 * REST API
 * Data Resource
 */
public class DataSourcesResource {

}
