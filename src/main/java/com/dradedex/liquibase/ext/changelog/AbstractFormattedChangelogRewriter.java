/*
 * Rewrites the text of a formatted changelog, where changesets are declared in comment headers, so
 * that each header line carries the labels or contexts of the matching parsed changeset. handle
 * checks for the first-line marker and walks the original lines. It skips headers that are marked
 * ignore:true or whose dbms list does not match. For each remaining header it reads the current
 * attribute value, looks up the ChangeSet by path, author and id, and builds a new header by
 * appending or replacing the attribute. The whole text is then rebuilt around that header, which
 * is found again by id and author. Subclasses supply the comment markers, the first-line marker
 * and the format name; the inherited modType chooses between labels and contexts.
 */
package com.dradedex.liquibase.ext.changelog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.changelog.ChangeSet;
import liquibase.exception.LiquibaseException;
import liquibase.exception.UnexpectedLiquibaseException;

import org.apache.commons.lang3.StringUtils;

/**
 * Relies on the inherited changelogFile, databaseChangelog and modType; any modType other than
 * LABELS is handled as contexts.
 */
public abstract class AbstractFormattedChangelogRewriter extends AbstractChangelogRewriter {

    /**
     * Each constant starts with a space, so appending one to a header keeps a separator;
     * replaceAttribute trims it back to the bare name.
     */
    public static final String LABELS = " labels:";
    public static final String CONTEXT = " context:";
    public static final String CONTEXT_FILTER = " contextFilter:";

    /**
     * With find, the greedy leading .* lands on the last labels: in the line and captures the
     * non-space run after it, possibly empty; "--changeset a:1 labels:x,y" gives x,y.
     */
    protected static final String FORMATTED_LABELS_REGEX = ".*labels:(\\S*).*";

    protected static final Pattern FORMATTED_LABELS_PATTERN = Pattern.compile(FORMATTED_LABELS_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * The value is either a double-quoted run or a non-space run, so context:"a and b" is captured
     * with its quotes and spaces.
     */
    protected static final String FORMATTED_CONTEXT_REGEX = ".*context:(\".*\"|\\S*).*";

    protected static final Pattern FORMATTED_CONTEXT_PATTERN = Pattern.compile(FORMATTED_CONTEXT_REGEX,
            Pattern.CASE_INSENSITIVE);

    protected static final String FORMATTED_CONTEXT_FILTER_REGEX = ".*contextFilter:(\".*\"|\\S*).*";

    protected static final Pattern FORMATTED_CONTEXT_FILTER_PATTERN = Pattern.compile(FORMATTED_CONTEXT_FILTER_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * Instance fields because they call abstract methods while this class is being constructed,
     * before subclass fields are set, so implementations should return constants. The marker is
     * inserted unescaped and must be valid regex. Group 1 is the author and group 2 the id:
     * "--changeset alice:t-1 labels:x" gives alice and t-1.
     */
    protected final String FORMATTED_CHANGE_SET_REGEX = String.format("\\s*%s[\\s]*changeset\\s+(\"[^\"]+\"|[^:]+):\\s*(\"[^\"]+\"|\\S+).*", getSingleLineCommentSequence());
    protected final Pattern FORMATTED_CHANGE_SET_PATTERN = Pattern.compile(FORMATTED_CHANGE_SET_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * Has no leading \s* and is used with find, so it accepts the single comment character
     * followed by changeset anywhere in the line.
     */
    protected final String FORMATTED_ALT_CHANGE_SET_ONE_DASH_REGEX = String.format("%s[\\s]*changeset\\s.*", getSingleLineCommentOneCharacter());
    protected final Pattern FORMATTED_ALT_CHANGE_SET_ONE_DASH_PATTERN = Pattern.compile(FORMATTED_ALT_CHANGE_SET_ONE_DASH_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * Accepts a header with nothing after changeset, which the main pattern rejects; such lines
     * pass matchForChangeset but never lead to a changeset lookup.
     */
    protected final String FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_REGEX = String.format("\\s*%s[\\s]*changeset[\\s]*.*$", getSingleLineCommentSequence());
    protected final Pattern FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN = Pattern.compile(FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * Captures a comma-separated list, such as postgresql,!h2 from dbms:postgresql,!h2.
     */
    private static final String FORMATTED_DBMS_REGEX = ".*dbms:([^,][\\w!,]+).*";
    private static final Pattern FORMATTED_DBMS_PATTERN = Pattern.compile(FORMATTED_DBMS_REGEX,
            Pattern.CASE_INSENSITIVE);

    protected static final String FORMATTED_IGNORE_REGEX = ".*ignore:(\\w*).*";
    protected static final Pattern FORMATTED_IGNORE_PATTERN = Pattern.compile(FORMATTED_IGNORE_REGEX,
            Pattern.CASE_INSENSITIVE);

    /**
     * Tried only when the generic ignore pattern finds nothing.
     */
    protected final String FORMATTED_ALT_IGNORE_REGEX = String.format("%s[\\s]*ignore:(\\w+)", getSingleLineCommentSequence());
    protected final Pattern FORMATTED_ALT_IGNORE_PATTERN = Pattern.compile(FORMATTED_ALT_IGNORE_REGEX,
            Pattern.CASE_INSENSITIVE);

    protected abstract String getSingleLineCommentOneCharacter();

    protected abstract String getSingleLineCommentSequence();

    /**
     * handle searches for this in the lower-cased changelog, so any upper-case character here
     * could never match.
     */
    protected abstract String getFirstLine();

    /**
     * Used only in the error message raised by handle.
     */
    protected abstract String getSequenceName();

    @Override
    public String handle(final String changelogString) throws LiquibaseException {

        // Rejects the whole changelog before any line is examined.
        if (!changelogString.toLowerCase().contains(getFirstLine())) {
            throw new LiquibaseException(
                    String.format("Changelog file '%s' is not in the formatted %s format", changelogFile, getSequenceName()));
        }

        // The lambda cannot reassign a local, so the changing text lives here; each edit works on
        // the latest text, not the original.
        AtomicReference<String> modifiedChangelogString = new AtomicReference<>(changelogString);

        // Lines are read from the original text while edits go to the reference; CRLF is
        // normalised first so no line keeps a trailing \r.
        Arrays.stream(changelogString.replace("\r\n", "\n").split("\n"))
                .forEach(line -> {

                    // Short-circuiting means an ignored header only reports the ignore and never
                    // gets a DBMS check or its message.
                    if (matchForChangeset(line) && !isIgnored(line) && isDbmsMatch(line)) {

                        modifyFormattedSequence(modifiedChangelogString, line);
                    }
                });

        return modifiedChangelogString.get();
    }

    private boolean isIgnored(final String line) {

        Matcher formattedChangeSetIgnoreMatcher = FORMATTED_IGNORE_PATTERN.matcher(line);

        boolean isIgnore = false;
        // Any value other than true, compared case-insensitively and including an empty one,
        // leaves the changeset in play.
        if (formattedChangeSetIgnoreMatcher.find()) {
            isIgnore = formattedChangeSetIgnoreMatcher.group(1).equalsIgnoreCase("true");
        } else {
            formattedChangeSetIgnoreMatcher = FORMATTED_ALT_IGNORE_PATTERN.matcher(line);
            if (formattedChangeSetIgnoreMatcher.find()) {
                isIgnore = formattedChangeSetIgnoreMatcher.group(1).equalsIgnoreCase("true");
            }
        }

        if (isIgnore) {
            final String message = "Ignoring changeset '" + createChangeSetDisplayString(line) + "'";
            Scope.getCurrentScope().getUI().sendMessage(message);
        }

        return isIgnore;
    }

    private String createChangeSetDisplayString(final String line) {
        final Matcher changeSetMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(line);
        // Lines accepted only by the alternative header patterns are shown as their raw text.
        if (!changeSetMatcher.find()) {
            return line;
        }
        final ChangeSetObject changeSetObject = toChangeSetObject(changeSetMatcher);
        // For id t-1 and author alice this gives "t-1::alice::" followed by the path.
        return String.format("%s::%s::%s", changeSetObject.id, changeSetObject.author, changeSetObject.path);
    }

    private boolean isDbmsMatch(final String line) {

        final Matcher formattedDbmsMatcher = FORMATTED_DBMS_PATTERN.matcher(line);

        // With no dbms attribute, the changeset is kept.
        boolean isDbmsMatch = true;

        if (formattedDbmsMatcher.find()) {
            final String dbms = formattedDbmsMatcher.group(1);
            // The captured list is passed on exactly as written.
            isDbmsMatch = databaseChangelog.isDbmsMatch(dbms);
        }

        if (!isDbmsMatch) {
            final String message = "Mismatched DBMS value for changeset '" + createChangeSetDisplayString(line)
                    + "'";
            Scope.getCurrentScope().getUI().sendMessage(message);
        }

        return isDbmsMatch;

    }

    private String addNewLabelsOrContexts(final String changeSetString, final String newValue) {

        String newChangeSetString;
        if (modType == ChangelogRewriter.MOD_TYPE.LABELS) {
            // Includes a trailing space: "--changeset alice:t-1" with labels a,b becomes
            // "--changeset alice:t-1 labels:a,b ".
            newChangeSetString = String.format("%s%s%s ", changeSetString, LABELS, newValue);
        } else {
            // Appended contexts are always quoted, whatever they contain.
            newChangeSetString = String.format("%s%s\"%s\" ", changeSetString, CONTEXT, newValue);
        }

        return newChangeSetString;
    }

    /**
     * Tries three header shapes in turn; only the first supplies the id and author that later
     * steps need.
     */
    private boolean matchForChangeset(final String line) {

        Matcher changeSetMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(line);

        if (changeSetMatcher.find()) {
            return true;
        }

        changeSetMatcher = FORMATTED_ALT_CHANGE_SET_ONE_DASH_PATTERN.matcher(line);
        if (changeSetMatcher.find()) {
            return true;
        }

        changeSetMatcher = FORMATTED_ALT_CHANGE_SET_NO_OTHER_INFO_PATTERN.matcher(line);
        return changeSetMatcher.find();

    }

    private void modifyFormattedSequence(final AtomicReference<String> modifiedChangelogString, final String line) {
        // These patterns have exactly one group; if no attribute is found, fileValue stays null
        // and the value is appended instead of replaced.
        final Matcher matcher = modType == ChangelogRewriter.MOD_TYPE.LABELS ? FORMATTED_LABELS_PATTERN.matcher(line) : getContextsMatcher(line);
        String fileValue = null;
        if (matcher.find()) {
            fileValue = matcher.groupCount() > 0 ? matcher.group(1) : null;
        }
        modifiedChangelogString.set(modifyValueInFormattedSequence(modifiedChangelogString.get(), line, fileValue));
    }

    private Matcher getContextsMatcher(final String line) {
        final Matcher contextMatcher = FORMATTED_CONTEXT_PATTERN.matcher(line);
        if (contextMatcher.find()) {
            // Needed because find has already consumed the whole line; without the reset the
            // caller's find would fail and the context would be appended a second time.
            contextMatcher.reset();
            return contextMatcher;
        }
        // Used only when no context: attribute is present.
        return FORMATTED_CONTEXT_FILTER_PATTERN.matcher(line);
    }

    private String modifyValueInFormattedSequence(final String newChangeLogString, final String changeSetString,
                                                  final String existingValue) {
        String newChangeSetString;

        final Matcher changeSetMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(changeSetString);
        ChangeSet changeSet;
        // Headers accepted only by the alternative patterns, or with no such changeset in the
        // parsed changelog, leave the text unchanged.
        if ((changeSet = matchChangeSet(changeSetMatcher)) == null) {
            Scope.getCurrentScope().getLog(AbstractFormattedChangelogRewriter.class)
                    .info("Unable to match changeset '" + changeSetString + "'");
            return newChangeLogString;
        }
        final String newValue =
                modType == ChangelogRewriter.MOD_TYPE.LABELS ? changeSet.getLabels().toString() :
                        createContextStringForFile(changeSet);

        // Empty labels or contexts never produce an empty attribute.
        if (StringUtils.isEmpty(newValue)) {
            return newChangeLogString;
        }

        if (existingValue == null) {

            newChangeSetString = this.addNewLabelsOrContexts(changeSetString, newValue);

        } else {

            // Compares the raw text, so an existing quoted "a" differs from a; the replacement
            // then keeps the quotes and the header comes out the same.
            if (existingValue.trim().equals(newValue)) {
                return newChangeLogString;
            }

            if (modType == ChangelogRewriter.MOD_TYPE.LABELS) {
                // Labels are written unquoted
                newChangeSetString = replaceAttribute(changeSetString, LABELS, existingValue, newValue, false);
            } else {
                // Contexts may be quoted; check which attribute is present (context or contextFilter)
                String attributeName = changeSetString.contains(CONTEXT_FILTER) ? CONTEXT_FILTER : CONTEXT;
                // Picks contextFilter when it is present, checked case-sensitively with its
                // leading space.
                newChangeSetString = replaceAttribute(changeSetString, attributeName, existingValue, newValue, true);
            }
        }

        // Splices the edited header into the latest full text.
        return replaceChangeSet(newChangeLogString, changeSetString, newChangeSetString);
    }

    /**
     * Edits only the first line whose trimmed text fully matches a header with the same raw id and
     * author, compared case-insensitively; all other lines are copied unchanged.
     */
    private String replaceChangeSet(final String newChangeLogString, final String changeSetString,
                                                  final String newChangeSetString) {

        final StringBuilder sb = new StringBuilder();

        Matcher changeSetPatternMatcher;

        if ((changeSetPatternMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(changeSetString)).find()) {

            final String changeSetId = changeSetPatternMatcher.group(2);
            final String changeSetAuthor = changeSetPatternMatcher.group(1);
            boolean replaced = false;

            // Every line, the last included, is followed by System.lineSeparator(), so the result
            // uses platform line endings and ends with a separator.
            for (String line : newChangeLogString.replace("\r\n", "\n").split("\n")) {

                if (!replaced) {

                    String lineToMatch = line.trim();
                    Matcher lineChangeSetPatternMatcher;
                    if ((lineChangeSetPatternMatcher = FORMATTED_CHANGE_SET_PATTERN.matcher(lineToMatch)).matches()) {

                        final String lineId = lineChangeSetPatternMatcher.group(2);
                        final String lineAuthor = lineChangeSetPatternMatcher.group(1);

                        if (lineId.equalsIgnoreCase(changeSetId) &&
                                lineAuthor.equalsIgnoreCase(changeSetAuthor)) {

                            // Swaps the original header text for the edited one within that line.
                            line = line.replace(changeSetString, newChangeSetString);
                            replaced = true;
                        }
                    }
                }

                sb.append(line);
                sb.append(System.lineSeparator());
            }

        } else {
            throw new UnexpectedLiquibaseException(
                    "Change set specification '" + changeSetString + "' is not valid");
        }
        return sb.toString();
    }

    /**
     * Replaces the first occurrence of an attribute value, preceded by whitespace, in a changeset line.
     *
     * @param changeSetString the full changeset line
     * @param attributeName   the attribute name with colon (e.g., LABELS, CONTEXT)
     * @param oldValue        the old attribute value as it appears in the line
     * @param newValue        the new attribute value (without quotes)
     * @param useQuotes       whether the new value may be quoted
     * @return the modified changeset line
     */
    private String replaceAttribute(String changeSetString, String attributeName,
                                    String oldValue, String newValue, boolean useQuotes) {
        // Attribute " labels:" with old value x,y gives (\s\Qlabels:\E\s*)\Qx,y\E(?=\s|$); the
        // lookahead stops an old value x from matching the start of xy.
        String patternStr = "(\\s" + Pattern.quote(attributeName.trim()) + "\\s*)" + Pattern.quote(oldValue) + "(?=\\s|$)";

        String replacementValue = newValue;
        if (useQuotes) {
            // Quote only if the old value was quoted or the new value contains spaces, commas or parentheses.
            boolean wasQuoted = oldValue.startsWith("\"") && oldValue.endsWith("\"");
            // A new value a, b is written as "a, b"; a plain a replacing an unquoted value stays
            // bare.
            boolean needsQuotes = newValue.contains(" ") || newValue.contains(",") || newValue.contains("(") || newValue.contains(")");

            if (wasQuoted || needsQuotes) {
                replacementValue = "\"" + newValue.replace("\"", "\\\"") + "\"";
            }
        }

        // Group 1 keeps the original spacing between the attribute name and its value.
        return changeSetString.replaceFirst(patternStr, "$1" + replacementValue);
    }

    private ChangeSet matchChangeSet(final Matcher changeSetMatcher) {
        // A successful find positions the matcher so toChangeSetObject can read its groups.
        if (!changeSetMatcher.find()) {
            return null;
        }

        final ChangeSetObject changeSetObject = toChangeSetObject(changeSetMatcher);
        // A null result makes the caller leave the text unchanged.
        return databaseChangelog.getChangeSet(changeSetObject.path, changeSetObject.author, changeSetObject.id);
    }

    private ChangeSetObject toChangeSetObject(final Matcher changeSetMatcher) {
        String id;
        if ((id = changeSetMatcher.group(2)) != null) {
            // Quotes are stripped for lookup and display, so "t 1" becomes t 1, while
            // replaceChangeSet compares the raw quoted groups.
            id = id.replace("\"", "");
        }

        String author;
        if ((author = changeSetMatcher.group(1)) != null) {
            author = author.replace("\"", "");
        }

        // The path comes from determinePath(null), not from the line.
        String path = determinePath(null);
        return new ChangeSetObject(id, author, path);
    }

    /**
     * Holds the three parts of a changeset key.
     */
    private static class ChangeSetObject {
        public final String id, author, path;

        public ChangeSetObject(final String id, final String author, final String path) {
            this.id = id;
            this.author = author;
            this.path = path;
        }
    }
}
