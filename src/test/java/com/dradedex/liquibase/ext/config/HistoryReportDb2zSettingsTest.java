/*
 * Checks the rules of the history, report and DB2 z/OS settings by reading values inside
 * Scope.child blocks that set properties only for that block; outside a block the defaults apply
 * again. Offline connections give database objects without a server, used only to choose the
 * name-casing rule. A BufferedLogService placed in scope catches the licence warnings, which are
 * checked after the block ends.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.database.core.ProDb2zConfiguration;

import java.util.Map;
import java.util.logging.Level;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.DatabaseFactory;
import liquibase.database.OfflineConnection;
import liquibase.exception.CommandValidationException;
import liquibase.logging.core.BufferedLogService;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of the history, report and DB2 z/OS settings.
 */
class HistoryReportDb2zSettingsTest {

    /**
     * An offline URL picks the matching Database implementation with no live connection.
     */
    private static Database offline(String url) throws Exception {
        return DatabaseFactory.getInstance().findCorrectDatabaseImplementation(
                new OfflineConnection(url, new ClassLoaderResourceAccessor()));
    }

    @Test
    void historyTableNameSeverityAndGate() throws Exception {
        Database postgres = offline("offline:postgresql");
        Database h2 = offline("offline:h2");
        // The same configured name comes back lower case for PostgreSQL and upper case for H2;
        // outside the block the default name is used.
        Scope.child(Map.of("liquibase.dbclhistory.tableName", "MyHistory"), () -> {
            assertEquals("myhistory", DatabaseChangelogHistoryConfiguration.getTableName(postgres));
            assertEquals("MYHISTORY", DatabaseChangelogHistoryConfiguration.getTableName(h2));
        });
        assertEquals("DATABASECHANGELOGHISTORY", DatabaseChangelogHistoryConfiguration.getTableName(h2));

        // 0 and 4, the ends of the allowed range, are both read back unchanged.
        for (int allowed : new int[]{0, 4}) {
            Scope.child(Map.of("liquibase.dbclhistory.severity", allowed),
                    () -> assertEquals(allowed, DatabaseChangelogHistoryConfiguration.SEVERITY.getCurrentValue()));
        }
        // 5 is refused when read. The text may sit in the exception or its cause, so both are
        // joined; String.valueOf keeps a null message from failing the check.
        Scope.child(Map.of("liquibase.dbclhistory.severity", 5), () -> {
            Exception refused = assertThrows(Exception.class, DatabaseChangelogHistoryConfiguration.SEVERITY::getCurrentValue);
            String message = String.valueOf(refused.getMessage()) + refused.getCause();
            assertTrue(message.contains("allowed values") && message.contains("0, 1, 2, 3, 4"), message);
        });
        // With no setting in scope the severity is 1.
        assertEquals(1, DatabaseChangelogHistoryConfiguration.SEVERITY.getCurrentValue());

        // Setting enabled to true still leaves isHistoryEnabled false in this test.
        Scope.child(Map.of("liquibase.dbclhistory.enabled", true),
                () -> assertFalse(DatabaseChangelogHistoryConfiguration.isHistoryEnabled()));
    }

    @Test
    void reportSingularAliasesExceptOpen() throws Exception {
        // Both keys are set, but only the path comes through; OPEN stays true although "open" is
        // set to false.
        Scope.child(Map.of("liquibase.report.path", "/tmp/lb-reports", "liquibase.report.open", false), () -> {
            assertEquals("/tmp/lb-reports", ReportConfiguration.PATH.getCurrentValue());
            assertTrue(ReportConfiguration.OPEN.getCurrentValue());
        });
    }

    @Test
    void db2zSettingWarnsWithoutLicenceAndFeatureCheckRefuses() throws Exception {
        // The buffered log keeps everything written while the block runs, so warnings can be read
        // after it closes.
        BufferedLogService log = new BufferedLogService();
        Scope.child(Scope.Attr.logService.name(), log, () -> {
            // Empty and null values come back unchanged and log no warning; the real value also
            // comes back unchanged, but logs a warning naming the property.
            assertEquals("", ProDb2zConfiguration.validateLicenseForProperty("", "liquibase.db2z.trackingTables.location.database"));
            assertEquals(null, ProDb2zConfiguration.validateLicenseForProperty(null, "liquibase.db2z.trackingTables.location.database"));
            assertFalse(log.getLogAsString(Level.WARNING).contains("requires a valid"));
            assertEquals("DSNDB04", ProDb2zConfiguration.validateLicenseForProperty("DSNDB04", "liquibase.db2z.trackingTables.location.database"));
        });
        assertTrue(log.getLogAsString(Level.WARNING).contains(
                "'liquibase.db2z.trackingTables.location.database' requires a valid"), log.getLogAsString(Level.FINE));
        // Outside any scope the feature check refuses with CommandValidationException.
        assertThrows(CommandValidationException.class, ProDb2zConfiguration::checkProLicenseForDb2zFeatures);
    }
}
