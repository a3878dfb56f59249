package com.dradedex.liquibase.ext.parser;

import com.dradedex.liquibase.ext.snapshot.ProRestoredDatabaseSnapshot;

import java.util.List;

import liquibase.exception.LiquibaseParseException;
import liquibase.parser.core.json.JsonSnapshotParser;

/**
 * JSON snapshot parser: the host's non-streaming parse, plus the check the streaming subclass runs
 * once references are resolved.
 */
public class ProJsonSnapshotParser extends JsonSnapshotParser {

    /**
     * Fails when the snapshot holds references that name no object in the file.
     */
    protected void handleUnresolvedReferences(ProRestoredDatabaseSnapshot snapshot, String path) throws LiquibaseParseException {
        List<String> unresolved = snapshot.getUnresolvedReferences();
        if (unresolved.isEmpty()) {
            return;
        }
        throw new LiquibaseParseException("JSON snapshot '" + path + "' has " + unresolved.size()
                + " unresolved reference(s):" + System.lineSeparator()
                + String.join(System.lineSeparator(), unresolved));
    }
}
