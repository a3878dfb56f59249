package com.dradedex.liquibase.ext.rawsql;

import com.dradedex.liquibase.ext.changeset.ProChangeSet;

import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.ObjectQuotingStrategy;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A {@link ProChangeSet} built from a raw-SQL file. Its string form appends the
 * change set's comment, when there is one, so segments that share id and author
 * can be told apart.
 */
public class SynthesizedRawSqlChangeSet extends ProChangeSet {

    public SynthesizedRawSqlChangeSet(String id, String author, String filePath,
            String runWith, boolean alwaysRun, boolean runOnChange,
            DatabaseChangeLog databaseChangeLog) {
        // The quoting strategy is fixed at LEGACY for every synthesized change set; none of the
        // other fixed arguments can be set through this constructor.
        super(id, author, alwaysRun, runOnChange, filePath, null, null, runWith,
                null, true, ObjectQuotingStrategy.LEGACY, databaseChangeLog);
    }

    /** Host 4.33.0 does not serialize runWith; it is added here so that the executor stamp is written. */
    @Override
    public Set<String> getSerializableFields() {
        Set<String> fields = new LinkedHashSet<>(super.getSerializableFields());
        if (getRunWith() != null) {
            fields.add("runWith");
        }
        return fields;
    }

    @Override
    public Object getSerializableFieldValue(String field) {
        return "runWith".equals(field) ? getRunWith() : super.getSerializableFieldValue(field);
    }

    @Override
    public String toString(boolean includeMD5Sum) {
        final String base = super.toString(includeMD5Sum);
        final String comment = getComments();
        // When the comment is null or empty, no suffix is added, so the result never ends in "()".
        if (comment == null || comment.isEmpty()) {
            return base;
        }
        return base + " (" + comment + ")";
    }

    /** Includes the comment; see {@link #toString(boolean)}. */
    @Override
    public String toString() {
        // The no-argument form never includes the MD5 sum.
        return toString(false);
    }
}
