package com.dradedex.liquibase.ext;

import com.dradedex.liquibase.ext.database.core.ProMariaDBDatabase;
import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.PostgresDatabase;
import liquibase.logging.core.Slf4jLogService;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuildAndStartTest {

    @Test
    void helpListsTheRegisteredGlobalOptions() {
        TestDatabases.CliRun run = TestDatabases.cli("--help");
        assertEquals(0, run.exitCode(), run.err());
        for (String option : new String[]{"--oracle-fail-options", "--changelog-pretty-print-sql", "--sqlplus-path",
                "--custom-log-data-file", "--pro-strict"}) {
            assertTrue(run.out().contains(option), option);
        }
    }

    @Test
    void hostPicksTheProjectLogServiceWhenLogbackIsPresent() {
        assertInstanceOf(Slf4jLogService.class, Scope.getCurrentScope().get(Scope.Attr.logService, Object.class));
    }

    @Test
    void hostOpensTheTestServersAndPicksTheirDatabaseClasses() throws Exception {
        try (Database postgres = TestDatabases.postgres()) {
            assertInstanceOf(PostgresDatabase.class, postgres);
        }
        try (Database mariadb = TestDatabases.mariadb()) {
            assertInstanceOf(ProMariaDBDatabase.class, mariadb);
        }
    }
}
