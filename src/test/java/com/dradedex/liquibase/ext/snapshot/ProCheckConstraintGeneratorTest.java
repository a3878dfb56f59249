/*
 * Exercises the check-constraint snapshot generator directly against a MariaDB table, past the
 * licence gate that normally sets its priority. A one-off table with a named check is created
 * before the test and dropped after it. The Counting subclass counts column-metadata service
 * lookups, so the test can show the lookup runs once per snapshot and is skipped for the changelog
 * tracking table. The state between calls lives in the scratch data of the shared
 * EmptyDatabaseSnapshot, so the order of calls in the test matters.
 */
package com.dradedex.liquibase.ext.snapshot;

import com.dradedex.liquibase.ext.TestDatabases;
import com.dradedex.liquibase.ext.storedlogic.checkconstraint.CheckConstraint;
import liquibase.database.Database;
import liquibase.snapshot.EmptyDatabaseSnapshot;
import liquibase.snapshot.SnapshotControl;
import liquibase.snapshot.jvm.ColumnMetadataService;
import liquibase.structure.core.Catalog;
import liquibase.structure.core.Schema;
import liquibase.structure.core.Table;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.stream.Collectors;

import static com.dradedex.liquibase.ext.snapshot.ForeignKeySnapshotJobTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The licensed check-constraint generator, called past its gate on MariaDB. */
class ProCheckConstraintGeneratorTest {

    @BeforeAll
    static void setUp() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            // Dropping first lets setup succeed even when an earlier run left the table behind.
            sql(maria, "DROP TABLE IF EXISTS ccg_p", "CREATE TABLE ccg_p (a INT, CONSTRAINT ccg_pc CHECK (a > 1))");
        }
    }

    @AfterAll
    static void tearDown() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            sql(maria, "DROP TABLE IF EXISTS ccg_p");
        }
    }

    /** Counts the column-metadata service lookups. */
    private static final class Counting extends ProCheckConstraintSnapshotGenerator {
        /**
         * Incremented by the override on every lookup; the test reads it after each step.
         */
        int lookups;

        @Override
        ColumnMetadataService columnMetadataServiceFor(Database database) {
            lookups++;
            // Delegates to the real lookup, so the generator still gets its service and only the
            // count is added.
            return super.columnMetadataServiceFor(database);
        }

        /**
         * Wraps the inherited three-argument snapshot call with a null chain, so the test can call
         * it directly.
         */
        Object snapshotCheck(CheckConstraint example, EmptyDatabaseSnapshot snapshot) throws Exception {
            return snapshot(example, snapshot, null);
        }
    }

    @Test
    void columnCacheWarmUpAndTheBasePaths() throws Exception {
        try (Database maria = TestDatabases.mariadb()) {
            EmptyDatabaseSnapshot snapshot = new EmptyDatabaseSnapshot(maria, new SnapshotControl(maria, Table.class, CheckConstraint.class));
            Schema schema = new Schema(new Catalog(maria.getDefaultCatalogName()), null);
            Counting generator = new Counting();

            Table tracking = new Table().setName("DATABASECHANGELOG");
            tracking.setSchema(schema);
            // The tracking table is skipped: no lookup is counted and no proService scratch entry
            // is written.
            generator.ensureColumnCacheWarm(tracking, snapshot);
            assertEquals(0, generator.lookups);
            assertNull(snapshot.getScratchData("ProCheckConstraintSnapshotGenerator.proService"));

            Table table = new Table().setName("ccg_p");
            table.setSchema(schema);
            generator.ensureColumnCacheWarm(table, snapshot);
            // The second call must be answered from the scratch entry, so the count stays at one.
            generator.ensureColumnCacheWarm(table, snapshot);
            assertEquals(1, generator.lookups);
            // After the lookup, FALSE sits under the proService key and nothing sits under
            // cacheWarm; the keys are asserted exactly as the generator writes them.
            assertEquals(Boolean.FALSE, snapshot.getScratchData("ProCheckConstraintSnapshotGenerator.proService"));
            assertNull(snapshot.getScratchData("ProCheckConstraintSnapshotGenerator.cacheWarm"));

            generator.addTo(schema, snapshot);
            assertTrue(schema.getDatabaseObjects(CheckConstraint.class).stream().map(CheckConstraint::getName)
                    .collect(Collectors.toSet()).contains("ccg_pc"));

            // The example name is upper case and the stored name is lower case, so getting ccg_pc
            // back shows the name match ignores case.
            CheckConstraint example = new CheckConstraint().setName("CCG_PC").setTable(table);
            CheckConstraint found = (CheckConstraint) generator.snapshotCheck(example, snapshot);
            assertEquals("ccg_pc", found.getName());
            assertTrue(found.getBody().contains(">"));
            // The count is still one, so neither addTo nor snapshot looked the service up again on
            // the same snapshot.
            assertEquals(1, generator.lookups);
        }
    }
}
