package com.rallavex.can.dto;

import lombok.Data;

/**
 * Connection settings of an outside database, stored as JSON in config_parameter.
 */
@Data
public class DatabaseConfig {
    private String dbType;
    private String host;
    /**
     * Boxed, so it is null when the stored JSON omits the port.
     */
    private Integer port;
    private String database;
    private String schema;
    private String cipDatabase;
    private String cipSchema;
    private String username;
    private String password;
}
