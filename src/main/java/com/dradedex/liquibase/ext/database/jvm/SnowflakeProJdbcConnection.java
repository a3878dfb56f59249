/*
 * Opens Snowflake JDBC connections after adding authentication settings to the driver properties,
 * chosen by the configured authentication type, then hands the connect to ProJdbcConnection. "PKI"
 * adds a private key from the utility class, and "OAUTH" takes the configured token and sets the
 * oauth authenticator. Every type also gets application set to "Liquibase". The connection claims
 * any URL containing "snowflake".
 */
package com.dradedex.liquibase.ext.database.jvm;

import com.dradedex.liquibase.ext.config.LiquibaseSnowflakeConfiguration;
import com.dradedex.liquibase.ext.util.SnowflakeProJdbcConnectionUtil;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import liquibase.Scope;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;

public class SnowflakeProJdbcConnection extends ProJdbcConnection {

    private static final String PKI_AUTH_TYPE = "PKI";
    private static final String OAUTH_AUTH_TYPE = "OAUTH";

    public SnowflakeProJdbcConnection() {
        super();
    }

    public SnowflakeProJdbcConnection(Connection connection) {
        super(connection);
    }

    @Override
    public int getPriority() {
        return super.getPriority() + 1;
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        String authenticationType = LiquibaseSnowflakeConfiguration.AUTHENTICATION_TYPE.getCurrentValue();
        // The type is compared case-insensitively, so "pki" also selects this branch, and the
        // logged URL passes through sanitizeUrl first.
        if (PKI_AUTH_TYPE.equalsIgnoreCase(authenticationType)) {
            driverProperties.put("privateKey", SnowflakeProJdbcConnectionUtil.getPrivateKey());
            Scope.getCurrentScope().getLog(getClass()).info(
                    "Attempting PKI connection to Snowflake with URL: " + JdbcConnection.sanitizeUrl(url));
        }
        
        // This check is separate from the PKI one, but a single value cannot equal both constants,
        // so at most one branch runs.
        if (OAUTH_AUTH_TYPE.equalsIgnoreCase(authenticationType)) {
            String token = LiquibaseSnowflakeConfiguration.AUTHENTICATION_TOKEN.getCurrentValue();
            String message = "OAuth authentication type was specified, but token was not provided. " +
                    "Please provide one in the '" + SnowflakeProJdbcConnectionUtil.authKey("token") + "' configuration.";

            // The message names the key built by authKey("token"), so the user learns which
            // setting must hold the token.
            SnowflakeProJdbcConnectionUtil.throwIfNotPresent(token, message);

            driverProperties.put("authenticator", "oauth");
            driverProperties.put("token", token);
        }
        
        // This is set after both branches, so it applies to every authentication type and replaces
        // any application value the caller supplied.
        driverProperties.put("application", "Liquibase");
        
        // Delegate actual connection to parent ProJdbcConnection
        super.open(url, driverObject, driverProperties);
    }

    @Override
    public String getVisibleUrl() {
        return JdbcConnection.sanitizeUrl(getOriginalUrl());
    }

    @Override
    public boolean supports(String url) {
        return url.contains("snowflake");
    }
}
