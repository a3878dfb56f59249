package liquibase.license.pro.tracking;

import com.dradedex.liquibase.ext.exception.EnrichableLiquibaseException;

/**
 * An unusable tracking endpoint base URL (LB-TRK-0002); code and message come from
 * {@link liquibase.exception.LiquibaseErrors#enrich}.
 */
public class TrackingEndpointException extends EnrichableLiquibaseException {

    public TrackingEndpointException() {
        super();
    }
}
