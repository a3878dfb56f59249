package com.dradedex.liquibase.ext.rawsql;

import liquibase.change.core.RawSQLChange;

/**
 * A raw SQL change built from a script, which remembers the script line its statement starts on.
 */
public class SynthesizedRawSqlChange extends RawSQLChange {

    private Integer sourceLine;

    public SynthesizedRawSqlChange() {
        super();
    }

    public void setSourceLine(int sourceLine) {
        this.sourceLine = sourceLine;
    }

    public Integer getSourceTagLineNumber() {
        return sourceLine;
    }
}
