/*
 * Registers the pro-teradata XML namespace so that changelogs using it are read by the XML SAX
 * parser and written by the XML serializer. Both supports methods accept either the namespace URI
 * or the XSD location.
 */
package liquibase.ext.bteq.parser;

import liquibase.parser.LiquibaseParser;
import liquibase.parser.NamespaceDetails;
import liquibase.parser.core.xml.XMLChangeLogSAXParser;
import liquibase.serializer.LiquibaseSerializer;
import liquibase.serializer.core.xml.XMLChangeLogSerializer;

public class ProNamespaceDetailsTeradata implements NamespaceDetails {

    public static final String TERADATA_PRO_NAMESPACE = "http://www.liquibase.org/xml/ns/pro-teradata";
    public static final String TERADATA_PRO_XSD = "http://www.liquibase.org/xml/ns/pro-teradata/liquibase-pro-teradata-latest.xsd";

    public int getPriority() {
        // A fixed priority used when Liquibase chooses among NamespaceDetails implementations.
        return 5;
    }

    public boolean supports(LiquibaseSerializer serializer, String namespace) {
        return namespaceCorrect(namespace) && serializer instanceof XMLChangeLogSerializer;
    }

    public boolean supports(LiquibaseParser parser, String namespace) {
        return namespaceCorrect(namespace) && parser instanceof XMLChangeLogSAXParser;
    }

    /**
     * The namespace argument is ignored, so every matched namespace gets this prefix and the XSD
     * URL.
     */
    public String getShortName(String namespace) {
        return "pro-teradata";
    }

    public String getSchemaUrl(String namespace) {
        return TERADATA_PRO_XSD;
    }

    public String[] getNamespaces() {
        return new String[]{TERADATA_PRO_NAMESPACE};
    }

    private boolean namespaceCorrect(String namespace) {
        return namespace.equals(TERADATA_PRO_NAMESPACE) || namespace.equals(TERADATA_PRO_XSD);
    }
}
