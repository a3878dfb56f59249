package com.dradedex.liquibase.ext.command.validate.contentextractor.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.validate.RawChangeSet;

/**
 * Class for common operations used when extracting change set content information from changelogs of all types
 */
public class CommonExtractUtilities {

    private CommonExtractUtilities() {
        // Class is not meant to be instantiated
    }

    /**
     * Copies the nine plain attributes unconditionally, so a key missing from the map sets that
     * field to null. The two enum attributes are set only when their key is present, which keeps
     * any value already on the change set and never passes null to fromString.
     */
    public static void setAttributesFromMap(RawChangeSet rawChangeSet, Map<String, String> attributesMap) {
        rawChangeSet.setDbms(attributesMap.get("dbms"));
        rawChangeSet.setRunWith(attributesMap.get("runWith"));
        rawChangeSet.setContext(attributesMap.get("context"));
        rawChangeSet.setLabels(attributesMap.get("labels"));
        rawChangeSet.setLogicalFilePath(attributesMap.get("logicalFilePath"));
        rawChangeSet.setTeams(attributesMap.get("teams"));
        rawChangeSet.setReleases(attributesMap.get("releases"));
        rawChangeSet.setKeywords(attributesMap.get("keywords"));
        rawChangeSet.setConditions(attributesMap.get("conditions"));

        String quotingStrategy = attributesMap.get("objectQuotingStrategy");
        if (quotingStrategy != null) {
            rawChangeSet.setQuotingStrategy(RawChangeSet.QuotingStrategyEnum.fromString(quotingStrategy));
        }

        String onValidationFail = attributesMap.get("onValidationFail");
        if (onValidationFail != null) {
            rawChangeSet.setOnValidationFail(RawChangeSet.OnValidationFailEnum.fromString(onValidationFail));
        }
    }

    /**
     * Finds XML-style comments in the content
     */
    public static List<CommentRange> findXmlComments(String fileContent) {
        // Reluctant matching with DOTALL lets a comment span lines and end at the first "-->". An
        // opening "<!--" with no closing marker yields no range.
        List<CommentRange> commentRanges = new ArrayList<>();

        // Find XML comments: <!-- ... -->
        Pattern xmlCommentPattern = Pattern.compile("<!--.*?-->", Pattern.DOTALL);
        Matcher matcher = xmlCommentPattern.matcher(fileContent);
        while (matcher.find()) {
            commentRanges.add(new CommentRange(matcher.start(), matcher.end()));
        }

        return commentRanges;
    }

    /**
     * Finds YAML-style comments in the content
     */
    public static List<CommentRange> findYamlComments(String fileContent) {
        List<CommentRange> commentRanges = new ArrayList<>();

        // Find YAML comments: # ...
        Pattern yamlCommentPattern = Pattern.compile("#.*?$", Pattern.MULTILINE);
        // With MULTILINE, $ matches before each line break, so a range runs from '#' to the end of
        // its line. Every '#' counts, including one inside a quoted value.
        Matcher matcher = yamlCommentPattern.matcher(fileContent);
        while (matcher.find()) {
            commentRanges.add(new CommentRange(matcher.start(), matcher.end()));
        }

        return commentRanges;
    }

    /**
     * Finds SQL-style comments in a file. Matches any line whose first non-whitespace
     * characters are two dashes; the comment runs to the end of that line.
     * Excludes structural liquibase directives such as <code>changeset</code>,
     * <code>precondition</code>, <code>include</code>, etc.
     */
    public static List<CommentRange> findSqlComments(String fileContent) {
        // A range begins at the start of the line, leading whitespace included. The lookahead
        // tests only the characters right after the dashes, so "-- changeset" with a space is
        // still a comment and "--changesetX" is not.
        List<CommentRange> commentRanges = new ArrayList<>();

        // Find SQL-style line comments: -- ... (to end of line).
        // Skip any line whose first non-whitespace characters are "--changeset", "--precondition-"
        // or another liquibase directive.
        Pattern sqlCommentPattern = Pattern.compile(
                "^\\s*--(?!changeset|precondition-|include|includeAll|rollbackSqlFile).*?$",
                Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = sqlCommentPattern.matcher(fileContent);
        while (matcher.find()) {
            commentRanges.add(new CommentRange(matcher.start(), matcher.end()));
        }

        return commentRanges;
    }

    /**
     * Finds JSON-style comments in the content
     */
    public static List<CommentRange> findJsonComments(String fileContent) {
        // Block and line ranges come from two passes, so the list is unsorted and ranges may
        // overlap, e.g. a "//" inside a block comment.
        List<CommentRange> commentRanges = new ArrayList<>();

        // Find JSON comments: /* ... */
        Pattern jsonCommentPattern = Pattern.compile("/\\*.*?\\*/", Pattern.DOTALL);
        Matcher matcher = jsonCommentPattern.matcher(fileContent);
        while (matcher.find()) {
            commentRanges.add(new CommentRange(matcher.start(), matcher.end()));
        }

        // Find single-line comments: // ...
        Pattern jsonSingleLinePattern = Pattern.compile("//.*?$", Pattern.MULTILINE);
        Matcher singleLineMatcher = jsonSingleLinePattern.matcher(fileContent);
        while (singleLineMatcher.find()) {
            commentRanges.add(new CommentRange(singleLineMatcher.start(), singleLineMatcher.end()));
        }

        return commentRanges;
    }

    /**
     * Checks if an attribute at a given position is within a comment
     */
    public static boolean isWithinComment(int attributePosition, List<CommentRange> commentRanges) {
        // Start is inclusive and end exclusive, matching Matcher.start() and end(). An empty list
        // always gives false.
        for (CommentRange range : commentRanges) {
            if (attributePosition >= range.getStart() && attributePosition < range.getEnd()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Represents a range within the file content where a comment exists
     */
    public static class CommentRange {
        private final int start;
        private final int end;

        public CommentRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getStart() { return start; }
        public int getEnd() { return end; }
    }
}
