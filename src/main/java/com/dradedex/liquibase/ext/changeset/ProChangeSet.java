/*
 * Extends the host's changeset with five extra text attributes read from the parsed changelog
 * node. The changeset service in this package creates these objects through the three
 * constructors, which only pass their arguments to the matching host constructors. load then fills
 * the extra fields, and the getters return the values as written, with no parsing or defaults.
 */
package com.dradedex.liquibase.ext.changeset;

import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.ObjectQuotingStrategy;
import liquibase.parser.core.ParsedNode;
import liquibase.parser.core.ParsedNodeException;
import liquibase.resource.ResourceAccessor;

/**
 * The project's change set: the host's change set with the attributes teams, releases, keywords, conditions and
 * endDelimiter read from the changelog.
 */
public class ProChangeSet extends ChangeSet {

    /**
     * Raw text of the teams attribute. It stays null until load runs, and also when the node has
     * no such child.
     */
    private String teams;
    private String releases;
    private String keywords;
    private String conditions;
    /**
     * Delimiter text as written on the changeset; this class does not apply it to any statement.
     */
    private String endDelimiter;

    public ProChangeSet(DatabaseChangeLog databaseChangeLog) {
        super(databaseChangeLog);
    }

    public ProChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange, String filePath,
                        String contextFilter, String dbmsList, DatabaseChangeLog databaseChangeLog) {
        super(id, author, alwaysRun, runOnChange, filePath, contextFilter, dbmsList, databaseChangeLog);
    }

    public ProChangeSet(String id, String author, boolean alwaysRun, boolean runOnChange, String filePath,
                        String contextFilter, String dbmsList, String runWith, String runWithSpoolFile,
                        boolean runInTransaction, ObjectQuotingStrategy quotingStrategy,
                        DatabaseChangeLog databaseChangeLog) {
        super(id, author, alwaysRun, runOnChange, filePath, contextFilter, dbmsList, runWith, runWithSpoolFile,
                runInTransaction, quotingStrategy, databaseChangeLog);
    }

    /**
     * Reads the extra attributes before the host's own loading. A child that is absent leaves its
     * field null, and the host load still runs afterwards on the same node.
     */
    @Override
    public void load(ParsedNode node, ResourceAccessor resourceAccessor) throws ParsedNodeException {
        teams = node.getChildValue(null, "teams", String.class);
        releases = node.getChildValue(null, "releases", String.class);
        keywords = node.getChildValue(null, "keywords", String.class);
        conditions = node.getChildValue(null, "conditions", String.class);
        endDelimiter = node.getChildValue(null, "endDelimiter", String.class);
        super.load(node, resourceAccessor);
    }

    public String getTeams() {
        return teams;
    }

    public String getReleases() {
        return releases;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getConditions() {
        return conditions;
    }

    public String getEndDelimiter() {
        return endDelimiter;
    }
}
