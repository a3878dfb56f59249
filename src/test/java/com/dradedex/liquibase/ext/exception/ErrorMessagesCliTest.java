/*
 * Runs decorate-sql through the host command line twice and checks that each refusal exits
 * non-zero and prints its catalogue message on standard error. Expected wording is fetched through
 * ErrorEnrichmentTest.text, so the assertions follow the catalogue text rather than a copy of it.
 */
package com.dradedex.liquibase.ext.exception;

import com.dradedex.liquibase.ext.TestDatabases;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Refusals of decorate-sql reach the user of the host command line with their catalogue text. */
class ErrorMessagesCliTest {

    @TempDir
    Path dir;

    @Test
    void refusalsPrintTheirCatalogueText() throws Exception {
        String out = dir.resolve("err_out.xml").toString();
        // No --sql-file is given, so the command must refuse with the LB-CMD-0040 text.
        TestDatabases.CliRun noInput = TestDatabases.cli("decorate-sql", "--changelog-file=" + out, "--db-type=oracle");
        assertNotEquals(0, noInput.exitCode());
        assertTrue(noInput.err().contains(ErrorEnrichmentTest.text("LB-CMD-0040")), noInput.err());

        Path script = Files.writeString(dir.resolve("err_s.sql"), "CREATE TABLE err_t (id INT);\n");
        TestDatabases.CliRun db2 = TestDatabases.cli("decorate-sql", "--sql-file=" + script,
                "--changelog-file=" + out, "--db-type=db2");
        assertNotEquals(0, db2.exitCode());
        // The message is split at its {1} placeholder, so both fixed halves can be checked
        // whatever text fills the slot. The next assertion checks that the filled slot names
        // oracle and mssql.
        String[] around = ErrorEnrichmentTest.text("LB-CMD-0021", "db2").split("\\{1}");
        assertTrue(db2.err().contains(around[0]) && db2.err().contains(around[1]), db2.err());
        assertTrue(db2.err().contains("oracle") && db2.err().contains("mssql"), db2.err());
    }
}
