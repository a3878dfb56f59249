package com.dradedex.liquibase.ext.rawsql;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pulls single-line {@code -- rollbackSQL <sql>} comments out of a SQL stream.
 *
 * <p>The extractor sits in a reader stack: the upstream {@link LineNumberReader}
 * feeds raw lines, and {@link #downstreamReader()} returns a {@link Reader} in which
 * each extracted marker line is replaced by an empty line. {@link #drainMarkers()}
 * yields the extracted markers in encounter order. Other rollback-shaped comment
 * lines stay in the stream and are recorded by line number.
 */
public class RollbackMarkerExtractor {

    /**
     * Matches a {@code -- rollbackSQL <sql>} line, capturing the rollback SQL as the
     * remainder of the line.
     */
    private static final Pattern SINGLE_LINE_PATTERN = Pattern.compile(
        "^\\s*--\\s*rollbackSQL(?![A-Za-z0-9_])\\s+(.+)$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches a bare {@code -- rollback} or {@code -- rollback:} header line with nothing
     * after it.
     */
    private static final Pattern BARE_HEADER_PATTERN = Pattern.compile(
        "^\\s*--\\s*rollback\\s*:?\\s*$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * Matches any line carrying the full {@code rollbackSQL} token. Lines that reach this
     * check in {@link #handleLine} had no SQL extracted and are reported as malformed; they
     * stay inside the change SQL.
     */
    private static final Pattern MALFORMED_MARKER_PATTERN = Pattern.compile(
        "^\\s*--\\s*rollbackSQL(?![A-Za-z0-9_]).*$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * One-line comments whose marker is the word {@code rollback} (not {@code rollbackSQL})
     * followed by a separator and some text (e.g. {@code rollback: ...}, {@code rollback SQL ;}).
     * These stay inside the change SQL.
     */
    private static final Pattern LEGACY_SINGLE_LINE_PATTERN = Pattern.compile(
        "^\\s*--\\s*rollback(?![A-Za-z0-9_])(?:\\s*:\\s*|\\s+)\\S.*$",
        Pattern.CASE_INSENSITIVE
    );

    /**
     * First words accepted as the start of a SQL rollback tail.
     */
    static final Set<String> ROLLBACK_TAIL_VERBS = Set.of(
        // DDL / utility
        "ALTER", "ANALYZE", "ASSOCIATE", "AUDIT", "BACKUP", "CALL", "COMMENT",
        "CREATE", "DBCC", "DENY", "DISABLE", "DISASSOCIATE", "DROP",
        "ENABLE", "FLASHBACK", "GRANT", "NOAUDIT", "PURGE", "RENAME",
        "RESTORE", "REVOKE", "TRUNCATE", "UNDROP", "USE",
        // DML
        "BULK", "DELETE", "EXPLAIN", "INSERT", "LOCK", "MERGE", "SELECT", "UPDATE", "WITH",
        // TCL / transaction
        "COMMIT", "ROLLBACK", "SAVE", "SAVEPOINT", "BEGIN", "DECLARE",
        // Vendor scripts / session
        "SET", "EXEC", "EXECUTE");

    /**
     * Verbs that are also English words: tails starting with one of them count as SQL only
     * when they contain one of {@code ; ( ) =}.
     */
    private static final Set<String> ENGLISH_OVERLAP_VERBS =
        Set.of("SET", "USE", "WITH", "SELECT", "CALL", "COMMENT", "RESTORE", "SAVE");

    /**
     * Skips any leading run of non-letters, digits included, so "(select 1)" yields "select" and
     * "1 DROP x" yields "DROP". Used with lookingAt, it is anchored at the start of the tail.
     */
    private static final Pattern LEADING_IDENTIFIER_PATTERN =
        Pattern.compile("[^A-Za-z_]*([A-Za-z_][A-Za-z0-9_]*)");

    /**
     * Any one of these characters anywhere in the tail is enough. For example, "SET x = 1" counts
     * as SQL but "set up the table" does not.
     */
    private static final String SQL_PUNCTUATION = ";()=";

    private final LineNumberReader upstream;
    private final Deque<RollbackMarker> ready = new ArrayDeque<>();
    private final StringBuilder downstreamBuffer = new StringBuilder();
    /**
     * Characters before this index have already been handed downstream. They are discarded in
     * batches by compactIfMostlyConsumed.
     */
    private int downstreamPos;
    private boolean upstreamExhausted;
    private final List<Integer> nonSqlMarkerLines = new ArrayList<>();
    private final List<Integer> legacyHeaderLines = new ArrayList<>();
    private final List<Integer> malformedMarkerLines = new ArrayList<>();
    private final List<Integer> legacyMarkerLines = new ArrayList<>();
    private boolean nestedComments;

    public RollbackMarkerExtractor(LineNumberReader upstream) {
        this.upstream = upstream;
    }

    /** Recognise nested block comments when skipping comments ahead of a rollback tail. */
    public RollbackMarkerExtractor enableNestedBlockComments() {
        this.nestedComments = true;
        return this;
    }

    /**
     * Physical line numbers of extracted {@code rollbackSQL} markers whose body does not look
     * like SQL.
     */
    public List<Integer> nonSqlMarkerLineNumbers() {
        return List.copyOf(nonSqlMarkerLines);
    }

    /**
     * Physical line numbers where a bare {@code -- rollback} header line appeared.
     */
    public List<Integer> legacyHeaderLineNumbers() {
        return List.copyOf(legacyHeaderLines);
    }

    /**
     * Physical line numbers of lines carrying the full {@code rollbackSQL} token but no
     * extracted SQL.
     */
    public List<Integer> malformedMarkerLineNumbers() {
        return List.copyOf(malformedMarkerLines);
    }

    /**
     * Physical line numbers of one-line comments whose marker begins with {@code rollback} but
     * not the exact {@code rollbackSQL} token.
     */
    public List<Integer> legacyMarkerLineNumbers() {
        return List.copyOf(legacyMarkerLines);
    }

    /**
     * Marker-shaped comment lines in the given SQL text, by 1-based line number.
     */
    public static MarkerShapedLines markerShapedLinesIn(String sql) {
        if (sql == null || sql.isEmpty()) {
            return MarkerShapedLines.NONE;
        }
        final List<Integer> explicit = new ArrayList<>();
        final List<Integer> legacy = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so numbering follows physical lines; "a\n"
        // gives two lines. CRLF, CR and LF each end one line.
        final String[] lines = sql.split("\\r\\n|\\r|\\n", -1);
        for (int i = 0; i < lines.length; i++) {
            final String line = lines[i];
            // This pattern matches every rollbackSQL line, well-formed or not, so here "explicit"
            // means all of them. The three patterns never match the same line, so the else-if
            // order does not change the result.
            if (MALFORMED_MARKER_PATTERN.matcher(line).matches()) {
                explicit.add(i + 1);
            } else if (BARE_HEADER_PATTERN.matcher(line).matches()
                || LEGACY_SINGLE_LINE_PATTERN.matcher(line).matches()) {
                legacy.add(i + 1);
            }
        }
        return new MarkerShapedLines(List.copyOf(explicit), List.copyOf(legacy));
    }

    /**
     * Rollback-marker comment lines present in raw statement source.
     *
     * @param explicitMarkerLines physical lines carrying the full {@code rollbackSQL} token
     * @param legacyMarkerLines physical lines where the marker begins with {@code rollback} but not
     *        {@code rollbackSQL} (includes bare headers and {@code rollback:} lines)
     */
    public record MarkerShapedLines(List<Integer> explicitMarkerLines, List<Integer> legacyMarkerLines) {

        public static final MarkerShapedLines NONE = new MarkerShapedLines(List.of(), List.of());
    }

    /** Reader of the upstream lines, with rollback-marker lines removed. */
    public Reader downstreamReader() {
        return new Reader() {
            @Override
            public int read(char[] cbuf, int off, int len) throws IOException {
                return readDownstream(cbuf, off, len);
            }

            @Override
            public void close() {
                // leaves the upstream reader open
            }
        };
    }

    /** Returns and clears the markers extracted so far, in encounter order. */
    public List<RollbackMarker> drainMarkers() {
        // The markers are copied before clearing, so the returned list does not change on later
        // reads.
        final List<RollbackMarker> out = new ArrayList<>(ready);
        ready.clear();
        return out;
    }

    private int readDownstream(char[] cbuf, int off, int len) throws IOException {
        ensureBuffered();
        // Nothing is available only when ensureBuffered hit end of upstream, so -1 signals end of
        // stream.
        final int available = downstreamBuffer.length() - downstreamPos;
        if (available <= 0) {
            return -1;
        }
        final int n = Math.min(available, len);
        downstreamBuffer.getChars(downstreamPos, downstreamPos + n, cbuf, off);
        downstreamPos += n;
        compactIfMostlyConsumed();
        return n;
    }

    /** Pulls lines from upstream until the downstream buffer has something to yield,
     *  or upstream is exhausted. */
    private void ensureBuffered() throws IOException {
        // Every handled line appends at least '\n', so one pass normally fills the buffer. The
        // loop ends on the first buffered character or at end of upstream.
        while (downstreamPos >= downstreamBuffer.length() && !upstreamExhausted) {
            final String line = upstream.readLine();
            if (line == null) {
                upstreamExhausted = true;
                return;
            }
            // The line number is taken straight after readLine, so it is the upstream reader's
            // count including the line just read.
            handleLine(line, upstream.getLineNumber());
        }
    }

    private void handleLine(String line, int lineNumber) {
        if (matchesSingleLine(line, lineNumber)) {
            // The marker line becomes an empty line rather than vanishing, so downstream line
            // numbers stay aligned with upstream.
            downstreamBuffer.append('\n');
            return;
        }
        // Structurally malformed marker — full token, no SQL.
        if (MALFORMED_MARKER_PATTERN.matcher(line).matches()) {
            malformedMarkerLines.add(lineNumber);
        }
        // Legacy and bare-header lines are only recorded; like malformed lines, they fall through
        // and stay in the stream.
        if (LEGACY_SINGLE_LINE_PATTERN.matcher(line).matches()) {
            legacyMarkerLines.add(lineNumber);
        }
        if (BARE_HEADER_PATTERN.matcher(line).matches()) {
            legacyHeaderLines.add(lineNumber);
        }
        // readLine strips terminators, so CR and CRLF come out as LF, and a final line without a
        // terminator gains one.
        downstreamBuffer.append(line).append('\n');
    }

    private boolean matchesSingleLine(String line, int lineNumber) {
        final Matcher m = SINGLE_LINE_PATTERN.matcher(line);
        if (!m.matches()) {
            return false;
        }
        final String body = m.group(1).trim();
        // A body of only spaces, as in "-- rollbackSQL   ", fails here and is then reported as
        // malformed.
        if (body.isEmpty()) {
            return false;
        }
        // A body that does not look like SQL is still extracted and removed from the stream; it is
        // only recorded.
        if (!tailIsSqlLike(body, nestedComments)) {
            nonSqlMarkerLines.add(lineNumber);
        }
        ready.add(new RollbackMarker(body, lineNumber));
        return true;
    }

    /**
     * Whether the tail, after leading comments, starts with a SQL verb; verbs that double as
     * English words also need SQL punctuation in the tail.
     */
    static boolean tailIsSqlLike(String tail, boolean nestedComments) {
        if (tail == null) {
            return false;
        }
        final String effective = stripLeadingComments(tail, nestedComments);
        if (effective.isEmpty()) {
            return false;
        }
        final Matcher m = LEADING_IDENTIFIER_PATTERN.matcher(effective);
        // This fails when the tail contains no letter or underscore at all, e.g. "123;".
        if (!m.lookingAt()) {
            return false;
        }
        // Locale.ROOT keeps the case fold independent of the default locale before the set lookup.
        final String verb = m.group(1).toUpperCase(java.util.Locale.ROOT);
        if (!ROLLBACK_TAIL_VERBS.contains(verb)) {
            return false;
        }
        if (ENGLISH_OVERLAP_VERBS.contains(verb) && !containsSqlPunctuation(effective)) {
            return false;
        }
        return true;
    }

    private static boolean containsSqlPunctuation(String tail) {
        for (int i = 0; i < tail.length(); i++) {
            if (SQL_PUNCTUATION.indexOf(tail.charAt(i)) >= 0) {
                return true;
            }
        }
        return false;
    }

    private static String stripLeadingComments(String tail, boolean nestedComments) {
        String rest = tail.trim();
        while (!rest.isEmpty()) {
            // Tails come from a single line, so a leading "--" always consumes everything and the
            // tail counts as not SQL.
            if (rest.startsWith("--")) {
                final int nl = rest.indexOf('\n');
                rest = nl < 0 ? "" : rest.substring(nl + 1).trim();
                continue;
            }
            if (rest.startsWith("/*")) {
                final int skipped = SqlScanSupport.skipBlockComment(rest, 2, rest.length(), nestedComments);
                rest = rest.substring(skipped).trim();
                continue;
            }
            break;
        }
        return rest;
    }

    private void compactIfMostlyConsumed() {
        // Consumed characters are dropped once more than 1024 have piled up, so the buffer does
        // not grow with the whole stream.
        if (downstreamPos > 1024) {
            downstreamBuffer.delete(0, downstreamPos);
            downstreamPos = 0;
        }
    }
}
