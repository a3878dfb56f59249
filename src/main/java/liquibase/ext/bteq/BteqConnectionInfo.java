package liquibase.ext.bteq;

import java.util.Objects;

import lombok.Data;
import lombok.ToString;

/**
 * Centralized connection information for BTEQ execution.
 */
@Data
public class BteqConnectionInfo {

    /**
     * Kept as a string, like port. It replaces only a null port; an empty string passes through
     * unchanged.
     */
    static final String DEFAULT_PORT = "1025";

    private final String hostname;
    private final String port;
    private final String database;
    private final String logmech;
    // Kept out of toString since it may hold credentials
    @ToString.Exclude
    private final String logdata;
    private final String charset;

    private BteqConnectionInfo(Builder builder) {
        // Hostname is the only required field, and build() throws NullPointerException without it.
        // Every other field except port may stay null.
        this.hostname = Objects.requireNonNull(builder.hostname, "hostname must not be null");
        this.port = builder.port != null ? builder.port : DEFAULT_PORT;
        this.database = builder.database;
        this.logmech = builder.logmech;
        this.logdata = builder.logdata;
        this.charset = builder.charset;
    }

    /**
     * Returns true if the LOGMECH is LDAP.
     */
    public boolean isLdapAuth() {
        // The literal is the receiver, so a null logmech returns false, and the match ignores
        // case.
        return "LDAP".equalsIgnoreCase(logmech);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String hostname;
        private String port;
        private String database;
        private String logmech;
        private String logdata;
        private String charset;

        private Builder() {
        }

        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder port(String port) {
            this.port = port;
            return this;
        }

        public Builder database(String database) {
            this.database = database;
            return this;
        }

        public Builder logmech(String logmech) {
            this.logmech = logmech;
            return this;
        }

        public Builder logdata(String logdata) {
            this.logdata = logdata;
            return this;
        }

        public Builder charset(String charset) {
            this.charset = charset;
            return this;
        }

        public BteqConnectionInfo build() {
            return new BteqConnectionInfo(this);
        }
    }
}
