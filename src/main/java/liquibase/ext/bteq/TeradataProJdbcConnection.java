package liquibase.ext.bteq;

import com.dradedex.liquibase.ext.database.jvm.ProJdbcConnection;

import java.sql.Driver;
import java.util.Properties;

import liquibase.exception.DatabaseException;

/**
 * Teradata-specific ProJdbcConnection that handles LOGDATA sanitization
 * and overrides {@code getOriginalUrl()} to return the full URL with LOGDATA intact.
 * <p>
 * This class strips {@code LOGDATA} from URLs passed to the driver's {@code open()}, but
 * overrides {@code getOriginalUrl()} to return the original URL so that
 * {@link BteqUrlParser} can still parse the full URL (host, port, LOGDATA).
 * </p>
 *
 * @see BteqUrlParser#stripLogdata(String)
 */
public class TeradataProJdbcConnection extends ProJdbcConnection {

    /** Original Teradata URL as passed to {@code open()}, with LOGDATA intact. */
    private String originalTeradataUrl;

    @Override
    public int getPriority() {
        // One above the inherited priority, so this class ranks ahead of its parent wherever both
        // apply.
        return super.getPriority() + 1;
    }

    public boolean supports(String url) {
        return BteqUrlParser.isTeradataUrl(url);
    }

    @Override
    public void open(String url, Driver driverObject, Properties driverProperties) throws DatabaseException {
        // Stored before the driver is opened, so getOriginalUrl returns the full URL even if
        // super.open throws. Only the driver receives the URL without LOGDATA.
        this.originalTeradataUrl = url;
        String sanitizedUrl = BteqUrlParser.stripLogdata(url);
        super.open(sanitizedUrl, driverObject, driverProperties);
    }

    /**
     * Returns the original URL with LOGDATA intact.
     * <p>
     * Overrides {@code ProJdbcConnection.getOriginalUrl()} so that
     * {@link BteqUrlParser} can parse host/port/LOGDATA from the full URL.
     * Falls back to the superclass value if {@code open()} has not been called.
     * </p>
     *
     * @return the original Teradata JDBC URL with LOGDATA intact
     */
    @Override
    public String getOriginalUrl() {
        // Before open() has run, the parent's value is returned.
        return originalTeradataUrl != null ? originalTeradataUrl : super.getOriginalUrl();
    }
}
