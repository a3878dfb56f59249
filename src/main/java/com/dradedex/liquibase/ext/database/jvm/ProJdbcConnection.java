package com.dradedex.liquibase.ext.database.jvm;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

/**
 * Base JDBC connection of the extension: keeps the URL as given to {@link #open} and the user and password driver
 * properties, for subclasses and tools that need them after the connection is open.
 */
public class ProJdbcConnection extends JdbcConnection {

    private String originalUrl;
    private String username;
    private String password;

    public ProJdbcConnection() {
        super();
    }

    public ProJdbcConnection(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        // One above the host's JdbcConnection; subclasses add one more to outrank the host's
        // database-specific connections.
        return super.getPriority() + 1;
    }

    @Override
    public boolean supports(String url) {
        return super.supports(url);
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        this.originalUrl = url;
        if (driverProperties != null) {
            this.username = driverProperties.getProperty("user");
            this.password = driverProperties.getProperty("password");
        }
        super.open(url, driverObject, driverProperties);
    }

    /**
     * The URL given to {@link #open}, null before.
     */
    public String getOriginalUrl() {
        return originalUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
