// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.validate;

import lombok.Getter;
import lombok.Setter;

/**
 * A changeset's attributes as written in a changelog, before parsing.
 */
@Getter
@Setter
public class RawChangeSet {

    private final String id;
    private final String author;
    private final String filePath;
    private String dbms;
    private String runWith;
    private String context;
    private String labels;
    private String logicalFilePath;
    private String teams;
    private String releases;
    private String keywords;
    private String conditions;
    private QuotingStrategyEnum quotingStrategy;
    private OnValidationFailEnum onValidationFail;

    public RawChangeSet(String id, String author, String filePath) {
        this.id = id;
        this.author = author;
        this.filePath = filePath;
    }

    public enum QuotingStrategyEnum {
        LEGACY, QUOTE_ALL_OBJECTS, QUOTE_ONLY_RESERVED_WORDS;

        /** The constant of that name, ignoring case; null when there is none. */
        public static QuotingStrategyEnum fromString(String value) {
            for (QuotingStrategyEnum item : values()) {
                if (item.name().equalsIgnoreCase(value)) {
                    return item;
                }
            }
            return null;
        }
    }

    public enum OnValidationFailEnum {
        HALT, MARK_RAN;

        /** The constant of that name, ignoring case; null when there is none. */
        public static OnValidationFailEnum fromString(String value) {
            for (OnValidationFailEnum item : values()) {
                if (item.name().equalsIgnoreCase(value)) {
                    return item;
                }
            }
            return null;
        }
    }
}
