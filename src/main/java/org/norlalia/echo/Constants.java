/*
 * Holds the string constants used to find and read the application's configuration: the default
 * config file path and the keys for the bind address, the timeout, the module list, the data
 * sources and the tenants. The per-entry keys (name, storage_type, meta and so on) are relative:
 * they are read inside each object of the data-source or tenant list, not from the root.
 */
package org.norlalia.echo;

public final class Constants {
  /**
   * The constructor throws, so the class cannot be instantiated, even through reflection.
   */
  private Constants() {
    throw new AssertionError();
  }

  /*
    Default configuration file path.
   */
  public static final String  CONFIG__FILE_PATH                         = "echo.conf";

  /*
    Configuration property keys.
   */
  public static final String  CONFIG_KEY__BIND                          = "echo.bind";
  public static final String  CONFIG_KEY__RESOURCE_TIMEOUT_SECONDS      = "echo.timeout_in_seconds";

  public static final String  CONFIG_KEY__MODULES                       = "echo.modules";

  public static final String CONFIG_KEY__DATA_SOURCES                   = "echo.data_sources";
  public static final String CONFIG_KEY__DATA_SOURCE__NAME              = "name";
  public static final String CONFIG_KEY__DATA_SOURCE__STORAGE_TYPE      = "storage_type";
  public static final String CONFIG_KEY__DATA_SOURCE__META              = "meta";
  public static final String CONFIG_KEY__DATA_SOURCE__IS_READONLY       = "is_readonly";

  public static final String CONFIG_KEY__TENANTS                        = "echo.tenants";
  public static final String CONFIG_KEY__TENANT__NAME                   = "name";
  public static final String CONFIG_KEY__TENANT__DATASOURCE_NAME        = "datasource_name";
  public static final String CONFIG_KEY__TENANT__NAMESPACE              = "namespace";
  public static final String CONFIG_KEY__TENANT__PROTOBUF_MESSAGE       = "protobuf_message";
}
