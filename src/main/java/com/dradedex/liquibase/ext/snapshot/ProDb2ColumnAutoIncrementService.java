package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.database.core.Db2Luw;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.jvm.JdbcConnection;
import liquibase.license.LicenseServiceUtils;
import liquibase.snapshot.DatabaseSnapshot;
import liquibase.snapshot.jvm.ColumnAutoIncrementService;
import liquibase.structure.core.Column;
import liquibase.structure.core.Column.AutoIncrementInformation;
import liquibase.structure.core.Schema;

/**
 * DB2 LUW column auto-increment service. Identity attributes are read from
 * {@code SYSCAT.COLIDENTATTRIBUTES} with a single query per schema, and the
 * resulting map is cached on the snapshot.
 *
 * <p>If the read fails, the service logs at FINE and returns an empty map
 * rather than propagating an exception.</p>
 */
public class ProDb2ColumnAutoIncrementService extends ColumnAutoIncrementService {

    /** Only the columns that are mapped into identity metadata. */
    private static final String IDENTITY_QUERY =
            "SELECT TRIM(TABNAME) AS TABLE_NAME, "
                    + "TRIM(COLNAME) AS COLUMN_NAME, "
                    + "COALESCE(NEXTCACHEFIRSTVALUE, START) AS NEXT_VALUE, "
                    + "INCREMENT "
                    + "FROM SYSCAT.COLIDENTATTRIBUTES "
                    + "WHERE TABSCHEMA = ?";

    /**
     * Returns 10 only when a Pro license is valid and the database is DB2 LUW; otherwise -1, so
     * this service is not picked for other databases.
     */
    public int getPriority(final Database database) {
        if (LicenseServiceUtils.isProLicenseValid() && Db2Luw.isDb2Luw(database)) {
            return 10;
        }
        return -1;
    }

    /**
     * Returns a map of identity columns for {@code schema}, keyed by
     * {@code "SCHEMA.TABLE.COLUMN"}. Each value carries the
     * {@code (nextValue, increment)} pair read from
     * {@code SYSCAT.COLIDENTATTRIBUTES}. Non-identity columns are absent from
     * the returned map.
     *
     * <p>Results are cached per {@link DatabaseSnapshot} and schema, so the
     * catalog is queried at most once per schema for a snapshot.</p>
     *
     * <p>Failures degrade to an empty map (logged at FINE).</p>
     */
    @Override
    public Map<String, Column.AutoIncrementInformation> obtainSequencesInformation(
            final Database database, final Schema schema, final DatabaseSnapshot snapshot) {
        // Falls back to the catalog name when the schema has no name. The result is both the
        // TABSCHEMA bind value and the cache key suffix, e.g. "ProDb2IdentityColumns_APP".
        final String schemaName = (schema.getName() != null) ? schema.getName() : schema.getCatalogName();
        final String cacheKey = "ProDb2IdentityColumns_" + schemaName;
        // The unchecked cast relies on this key only ever holding the map stored below.
        Map<String, AutoIncrementInformation> cached =
                (Map<String, AutoIncrementInformation>) snapshot.getScratchData(cacheKey);
        if (cached == null) {
            cached = readIdentities(database, schema, schemaName);
            // An empty result from a failed read is cached too, so the catalog is not queried
            // again for this schema in the same snapshot.
            snapshot.setScratchData(cacheKey, cached);
        }
        return cached;
    }

    /**
     * Runs {@link #IDENTITY_QUERY} for {@code schemaName} and returns a map
     * keyed on {@code "SCHEMA.TABLE.COLUMN"}. Returns an empty map for
     * non-JDBC connections and (after logging at FINE) on SQL failure.
     */
    private Map<String, AutoIncrementInformation> readIdentities(
            final Database database, final Schema schema, final String schemaName) {
        final DatabaseConnection connection = database.getConnection();
        if (!(connection instanceof JdbcConnection)) {
            return Collections.emptyMap();
        }
        final JdbcConnection jdbcConnection = (JdbcConnection) connection;
        try (PreparedStatement statement =
                        jdbcConnection.getUnderlyingConnection().prepareStatement(IDENTITY_QUERY)) {
            statement.setString(1, schemaName);
            return identitiesByColumn(statement, schema);
        } catch (SQLException e) {
            // Degrade to an empty map rather than failing the snapshot.
            Scope.getCurrentScope()
                    .getLog(ProDb2ColumnAutoIncrementService.class)
                    .fine("Could not read DB2 identity attributes for schema " + schemaName + ": " + e.getMessage());
            return Collections.emptyMap();
        }
    }

    /**
     * Projects a prepared {@link #IDENTITY_QUERY} result set into identity
     * metadata keyed on {@code "SCHEMA.TABLE.COLUMN"}.
     */
    private static Map<String, AutoIncrementInformation> identitiesByColumn(
            final PreparedStatement statement, final Schema schema) throws SQLException {
        final Map<String, AutoIncrementInformation> identities = new HashMap<>();
        try (ResultSet rows = statement.executeQuery()) {
            while (rows.next()) {
                final AutoIncrementInformation identity = identity(rows);
                if (identity != null) {
                    // Keys are built with schema.getName() as given, e.g. "APP.ORDERS.ID".
                    // Locale.ROOT keeps the formatting independent of the default locale.
                    identities.put(String.format(Locale.ROOT, "%s.%s.%s",
                            schema.getName(),
                            rows.getString("TABLE_NAME"),
                            rows.getString("COLUMN_NAME")), identity);
                }
            }
        }
        return identities;
    }

    /** Builds identity metadata from one projected catalog row. */
    private static AutoIncrementInformation identity(final ResultSet row) throws SQLException {
        // NEXT_VALUE is NEXTCACHEFIRSTVALUE, or START when that is null. A row is skipped when
        // either value is null or does not fit in a long.
        final Long next = longValue(row.getBigDecimal("NEXT_VALUE"));
        final Long increment = longValue(row.getBigDecimal("INCREMENT"));
        if (next == null || increment == null) {
            return null;
        }
        return new AutoIncrementInformation(next, increment);
    }

    private static final BigDecimal LONG_MIN = BigDecimal.valueOf(Long.MIN_VALUE);
    private static final BigDecimal LONG_MAX = BigDecimal.valueOf(Long.MAX_VALUE);

    /**
     * Returns {@link BigDecimal#longValue()} as a boxed {@link Long} when
     * {@code value} is non-null and fits inside a {@code long}, otherwise
     * returns {@code null}. Out-of-range values are dropped to {@code null}
     * rather than throwing {@link ArithmeticException}.
     */
    static Long longValue(final BigDecimal value) {
        if (value == null) {
            return null;
        }
        // The range is checked first because longValue() keeps only the low 64 bits, so
        // 9223372036854775808 would wrap to Long.MIN_VALUE. Any fractional part is dropped by
        // longValue().
        if (value.compareTo(LONG_MIN) < 0 || value.compareTo(LONG_MAX) > 0) {
            return null;
        }
        return value.longValue();
    }

}
