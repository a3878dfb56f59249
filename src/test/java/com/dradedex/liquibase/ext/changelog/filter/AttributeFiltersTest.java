/*
 * Pins down how the changeset attribute filters decide acceptance. A comma-separated filter is
 * split into trimmed, lower-cased tokens with any leading @ removed, and a changeset matches when
 * one token equals one of its attribute words. An anonymous subclass that reads the comments
 * exercises the shared rules on a plain changeset. The labels and contexts filters are checked
 * against expression-valued attributes. A missing or blank attribute is accepted unless every
 * filter segment starts with @.
 */
package com.dradedex.liquibase.ext.changelog.filter;

import liquibase.Labels;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.filter.ChangeSetFilter;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Matching rules of the changeset attribute filters. */
class AttributeFiltersTest {

    /** A filter on the comments, so the base rules can be tried on a plain changeset. */
    private static ChangeSetFilter simple(String filter) {
        // The subclass only supplies the value to compare; splitting, normalising and matching
        // come from SimpleAttributeChangeSetFilter.
        return new SimpleAttributeChangeSetFilter("comments", filter) {
            @Override
            protected String getChangeSetAttributeValue(ChangeSet changeSet) {
                return changeSet.getComments();
            }
        };
    }

    private static ChangeSet withComments(String comments) {
        // The sixth constructor argument is the context expression, left null here and set to "dev
        // or test" in the contexts case.
        ChangeSet changeSet = new ChangeSet("1", "filter", false, false, "f", null, null, null);
        changeSet.setComments(comments);
        return changeSet;
    }

    private static ChangeSet withLabels(String labels) {
        ChangeSet changeSet = new ChangeSet("1", "filter", false, false, "f", null, null, null);
        changeSet.setLabels(new Labels(labels));
        return changeSet;
    }

    private static boolean accepts(ChangeSetFilter filter, ChangeSet changeSet) {
        return filter.accepts(changeSet).isAccepted();
    }

    @Test
    void emptyFiltersMatchEverything() {
        // " , , " holds only separators, so like null and blank it leaves no tokens, and the
        // filter accepts anything, even a changeset without comments.
        for (String filter : new String[]{null, "", "   ", " , , "}) {
            assertTrue(accepts(simple(filter), withComments("x")), String.valueOf(filter));
            assertTrue(accepts(simple(filter), withComments(null)), String.valueOf(filter));
        }
    }

    @Test
    void tokensAreTrimmedLowerCasedAndStrippedOfAt() {
        assertTrue(accepts(simple(" Blue , green"), withComments("red, BLUE")));
        assertTrue(accepts(simple("@Blue"), withComments("@blue")));
        // Matching is on whole tokens: "blue" does not match "bluegreen", and "a b" stays one
        // token that the value "a" does not equal.
        assertFalse(accepts(simple("blue"), withComments("bluegreen, red")));
        assertFalse(accepts(simple("a b"), withComments("a")));
    }

    @Test
    void missingAttributeMatchesUnlessEverySegmentStartsWithAt() {
        assertTrue(accepts(simple("blue"), withComments(null)));
        // Only the "@blue" segment carries the @, so the plain "red" segment keeps a blank value
        // accepted; once every segment has @, a missing value is refused.
        assertTrue(accepts(simple("@blue, red"), withComments("  ")));
        assertFalse(accepts(simple("@blue, @red"), withComments(null)));
        // A lone "@" as the value counts as missing, whereas "Blue" is a real value that matches
        // after lower-casing.
        assertFalse(accepts(simple("@blue"), withComments("@")));
        assertTrue(accepts(simple("@blue"), withComments("Blue")));
    }

    @Test
    void labelsAndContextsMatchWordsOfExpressions() {
        // Words are pulled out of the expressions, with parentheses and operators dropped, so "x
        // and !a" still matches label a even though the expression itself would exclude it.
        assertTrue(accepts(new LabelsChangeSetFilter("(a) or b"), withLabels("b")));
        assertTrue(accepts(new LabelsChangeSetFilter("x and !a"), withLabels("a")));
        // "(x)(y)" yields the words x and y, and y is one of the labels "c, y".
        assertTrue(accepts(new LabelsChangeSetFilter("(x)(y)"), withLabels("c, y")));
        assertFalse(accepts(new LabelsChangeSetFilter("@a"), withLabels("")));
        ChangeSet contexts = new ChangeSet("1", "filter", false, false, "f", "dev or test", null, null);
        assertTrue(accepts(new ContextsChangeSetFilter("TEST"), contexts));
        assertFalse(accepts(new ContextsChangeSetFilter("prod"), contexts));
        assertFalse(accepts(new ContextsChangeSetFilter("@prod"), new ChangeSet("1", "filter", false, false, "f", null, null, null)));
    }

    @Test
    void filterOfOperatorWordsOnlyMatchesNoValue() {
        // Unlike an empty filter, which accepts everything, a filter made only of operator words
        // keeps no tokens and accepts only a changeset that has no label words either.
        ChangeSetFilter operators = new LabelsChangeSetFilter("and or not");
        assertFalse(accepts(operators, withLabels("a")));
        assertTrue(accepts(operators, withLabels("")));
        // A label made only of operator words counts as no label.
        assertTrue(accepts(new LabelsChangeSetFilter("x"), withLabels("and")));
        assertFalse(accepts(new LabelsChangeSetFilter("@x"), withLabels("and")));
    }
}
