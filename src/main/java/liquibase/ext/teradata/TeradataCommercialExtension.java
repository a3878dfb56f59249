package liquibase.ext.teradata;

/**
 * Root identifier for the Liquibase Commercial Teradata extension.
 */
public final class TeradataCommercialExtension {

    public static final String EXTENSION_NAME = "liquibase-commercial-teradata";

    /**
     * Holds only a constant. The private constructor prevents instantiation.
     */
    private TeradataCommercialExtension() {
    }
}
