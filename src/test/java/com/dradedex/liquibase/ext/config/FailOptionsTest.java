/*
 * Checks that SqlplusConfiguration.parseFailOptions accepts the enum itself or a case-insensitive
 * name, singular or plural, and turns null or anything else into NONE; it also checks the CLI flag
 * name and the allowed-values text.
 */
package com.dradedex.liquibase.ext.config;

import com.dradedex.liquibase.ext.config.SqlplusConfiguration.SqlplusFailOptions;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FailOptionsTest {

    @Test
    void failOptionsAreParsedLeniently() {
        assertEquals(SqlplusFailOptions.NONE, SqlplusConfiguration.parseFailOptions(null));
        assertEquals(SqlplusFailOptions.ALL, SqlplusConfiguration.parseFailOptions(SqlplusFailOptions.ALL));
        assertEquals(SqlplusFailOptions.ERRORS, SqlplusConfiguration.parseFailOptions("Errors"));
        assertEquals(SqlplusFailOptions.ERRORS, SqlplusConfiguration.parseFailOptions("error"));
        assertEquals(SqlplusFailOptions.WARNINGS, SqlplusConfiguration.parseFailOptions("WARNING"));
        // A leading space gives NONE, so the input is not trimmed; "warn" gives NONE too, so only
        // the whole word, with or without the final s, matches.
        assertEquals(SqlplusFailOptions.NONE, SqlplusConfiguration.parseFailOptions(" errors"));
        assertEquals(SqlplusFailOptions.NONE, SqlplusConfiguration.parseFailOptions("warn"));
        assertEquals("--oracle-fail-options", SqlplusConfiguration.toCliFlag("liquibase.oracle.failOptions"));
        assertEquals("none | warnings | errors | all", SqlplusConfiguration.getFailOptionsAllowedValues());
    }
}
