// Stand-in for the Teradata server and its JDBC driver, which can't be had: jdbc:teradata:// URLs served by H2.
package standin.teradata;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves {@code jdbc:teradata://HOST[:PORT]/key=value,...} from one H2 file database per HOST under
 * {@code <temp dir>/teradata-standin} (shared by the processes that use it), so that one run sees what an earlier one
 * made. The URL's {@code DATABASE=} is an H2 schema, created when missing, and the current one; {@code SELECT DATABASE}
 * answers it. The metadata reports product name Teradata, the URL and the user, lists the databases through
 * {@code getSchemas()} (TABLE_CATALOG null) and no catalogs; {@code getCatalog()} and the catalog columns of its other
 * result sets are null. Everything else is H2's own SQL; names keep their case and compare without it.
 * Simplified: {@code DBC.IndicesV} and {@code DBC.All_RI_ChildrenV} are views over H2's INFORMATION_SCHEMA with only
 * the columns the project reads; an index is type K behind a primary key, U behind a unique constraint (both named
 * after their constraint) and S otherwise, H2's own indexes behind foreign keys included.
 */
public class StandInTeradataDriver implements Driver {

    private static final Pattern URL = Pattern.compile("jdbc:teradata://([^/:]+)(?::\\d+)?/?(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * No row ever has IndexType P or Q, whereas Teradata lists a table's primary index in
     * DBC.IndicesV under those types whenever the table has one.
     */
    private static final String[] DICTIONARY = {"CREATE SCHEMA IF NOT EXISTS DBC",
            "CREATE OR REPLACE VIEW DBC.IndicesV AS SELECT c.TABLE_SCHEMA DatabaseName, c.TABLE_NAME TableName,"
                    + " COALESCE(k.CONSTRAINT_NAME, c.INDEX_NAME) IndexName, c.COLUMN_NAME ColumnName,"
                    + " c.ORDINAL_POSITION ColumnPosition, CASE k.CONSTRAINT_TYPE WHEN 'PRIMARY KEY' THEN 'K'"
                    + " WHEN 'UNIQUE' THEN 'U' ELSE 'S' END IndexType,"
                    + " CASE WHEN c.IS_UNIQUE THEN 'Y' ELSE 'N' END UniqueFlag, DENSE_RANK() OVER (PARTITION BY"
                    + " c.TABLE_SCHEMA, c.TABLE_NAME ORDER BY c.INDEX_NAME) IndexNumber"
                    + " FROM INFORMATION_SCHEMA.INDEX_COLUMNS c LEFT JOIN INFORMATION_SCHEMA.TABLE_CONSTRAINTS k"
                    + " ON k.INDEX_SCHEMA = c.INDEX_SCHEMA AND k.INDEX_NAME = c.INDEX_NAME"
                    + " AND k.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')",
            "CREATE OR REPLACE VIEW DBC.All_RI_ChildrenV AS SELECT r.CONSTRAINT_NAME IndexName, c.TABLE_SCHEMA ChildDB,"
                    + " c.TABLE_NAME ChildTable, c.COLUMN_NAME ChildKeyColumn, p.TABLE_NAME ParentTable,"
                    + " p.COLUMN_NAME ParentKeyColumn, p.TABLE_SCHEMA ParentDB"
                    + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS r JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE c"
                    + " ON c.CONSTRAINT_SCHEMA = r.CONSTRAINT_SCHEMA AND c.CONSTRAINT_NAME = r.CONSTRAINT_NAME"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE p ON p.CONSTRAINT_SCHEMA = r.UNIQUE_CONSTRAINT_SCHEMA"
                    + " AND p.CONSTRAINT_NAME = r.UNIQUE_CONSTRAINT_NAME AND p.ORDINAL_POSITION = c.POSITION_IN_UNIQUE_CONSTRAINT"};

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        Matcher m = URL.matcher(url);
        if (!m.matches()) {
            return null;
        }
        // The port is matched but dropped, and HOST only names a local H2 file, whereas the real
        // Teradata driver opens a network session to HOST on that port.
        Path file = Path.of(System.getProperty("java.io.tmpdir"), "teradata-standin", m.group(1));
        Connection h2 = DriverManager.getConnection(
                "jdbc:h2:" + file + ";AUTO_SERVER=TRUE;TRACE_LEVEL_FILE=0;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        try (Statement s = h2.createStatement()) {
            for (String sql : DICTIONARY) {
                s.execute(sql);
            }
            // Only DATABASE= is acted on, and every other key=value pair in the URL is skipped,
            // whereas the real driver takes its connection parameters from them.
            for (String pair : m.group(2).split(",")) {
                if (pair.regionMatches(true, 0, "DATABASE=", 0, 9)) {
                    s.execute("CREATE SCHEMA IF NOT EXISTS \"" + pair.substring(9).replace("\"", "\"\"") + "\"");
                    h2.setSchema(pair.substring(9));
                }
            }
        }
        // Of the properties only user is read, so that getUserName can echo it. The password is
        // never checked, unlike the real driver, which logs on with it.
        return (Connection) wrap(Connection.class, h2, url, info.getProperty("user"));
    }

    /** A proxy that answers as Teradata where the class comment says and hands every other call to H2. */
    private static Object wrap(Class<?> type, Object target, String url, String user) {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (target instanceof ResultSet ? "" : method.getName()) {
                case "getCatalog": return null;
                case "getDatabaseProductName": return "Teradata";
                case "getURL": return url;
                case "getUserName": return user;
                case "getCatalogs": return query(target, "SELECT NULL TABLE_CAT FROM DUAL WHERE FALSE");
                case "getSchemas": return query(target, "SELECT SCHEMA_NAME TABLE_SCHEM, CAST(NULL AS VARCHAR) TABLE_CATALOG"
                        + " FROM INFORMATION_SCHEMA.SCHEMATA WHERE SCHEMA_NAME <> 'INFORMATION_SCHEMA' ORDER BY 1");
                default: break;
            }
            Object column = target instanceof ResultSet && method.getName().startsWith("get") && args != null ? args[0] : null;
            if (column instanceof String label ? label.endsWith("_CAT")
                    : column instanceof Integer i && ((ResultSet) target).getMetaData().getColumnLabel(i).endsWith("_CAT")) {
                return null;
            }
            if (args != null && args[0] instanceof String sql && sql.trim().equalsIgnoreCase("SELECT DATABASE")) {
                args[0] = "SELECT CURRENT_SCHEMA";
            }
            try {
                Object result = method.invoke(target, args);
                return result instanceof DatabaseMetaData || result instanceof Statement
                        || result instanceof ResultSet && target instanceof DatabaseMetaData
                        ? wrap(method.getReturnType(), result, url, user) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return Proxy.newProxyInstance(StandInTeradataDriver.class.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object query(Object metaData, String sql) throws SQLException {
        return ((DatabaseMetaData) metaData).getConnection().createStatement().executeQuery(sql);
    }

    @Override
    public boolean acceptsURL(String url) {
        return URL.matcher(url).matches();
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
