package com.dradedex.liquibase.ext.storedlogic.checkconstraint;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.MariaDBDatabase;
import liquibase.database.jvm.JdbcConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads check constraints for the databases whose catalogue lists them.
 */
public class StandardCheckConstraintService {

    /** Whether INFORMATION_SCHEMA.CHECK_CONSTRAINTS has a LEVEL column, remembered per connection. */
    private static final Map<DatabaseConnection, Boolean> LEVEL_COLUMN = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * True only for a MariaDB database whose INFORMATION_SCHEMA.CHECK_CONSTRAINTS has a LEVEL column; false for every
     * other database and on any error.
     */
    public static boolean hasMariaDbLevelColumn(Database database) {
        if (!(database instanceof MariaDBDatabase) || !(database.getConnection() instanceof JdbcConnection)) {
            return false;
        }
        DatabaseConnection connection = database.getConnection();
        Boolean known = LEVEL_COLUMN.get(connection);
        if (known != null) {
            return known;
        }
        boolean found = false;
        try (PreparedStatement stmt = ((JdbcConnection) connection).prepareStatement(
                "SELECT COUNT(*) FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
            stmt.setString(1, "information_schema");
            stmt.setString(2, "CHECK_CONSTRAINTS");
            stmt.setString(3, "LEVEL");
            try (ResultSet rs = stmt.executeQuery()) {
                found = rs.next() && rs.getInt(1) > 0;
            }
        } catch (Exception e) {
            Scope.getCurrentScope().getLog(StandardCheckConstraintService.class)
                    .fine("Cannot tell whether CHECK_CONSTRAINTS has a LEVEL column: " + e.getMessage());
            return false;
        }
        LEVEL_COLUMN.put(connection, found);
        return found;
    }
}
