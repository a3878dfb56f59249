package com.dradedex.liquibase.ext.rawsql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Finds, in a SQL fragment whose dialect the caller already resolved, the
 * constructs that belong to the other dialect: SQL*Plus syntax in a
 * {@code mssql} fragment, or {@code sqlcmd} / T-SQL syntax in an
 * {@code oracle} fragment.
 *
 * <p>Each entry of {@link Signal} is such a construct together with the one
 * dialect whose syntax it belongs to. A signal is reported only when the
 * fragment was resolved into a dialect other than the signal's own; any
 * other dialect yields no hits.
 */
public final class DialectCounterSignalScanner {

    /**
     * A construct that belongs to one dialect. Signals are looked for only in
     * code, never inside comments or quoted text.
     */
    public enum Signal {
        /** A line holding only a slash, the SQL*Plus block terminator. */
        SLASH_TERMINATOR("a line holding only '/' (the SQL*Plus block terminator)", "oracle"),
        /** The words {@code CREATE OR REPLACE}. */
        CREATE_OR_REPLACE("CREATE OR REPLACE", "oracle"),
        /** A line holding only {@code GO}, optionally followed by a repeat count. */
        GO_SEPARATOR("a line holding only GO (the sqlcmd batch separator)", "mssql"),
        /** The words {@code CREATE OR ALTER}. */
        CREATE_OR_ALTER("CREATE OR ALTER", "mssql"),
        /** {@code DECLARE} directly followed by an {@code @variable}. */
        DECLARE_VARIABLE("DECLARE @variable", "mssql");

        private final String description;
        private final String dialect;

        Signal(String description, String dialect) {
            this.description = description;
            this.dialect = dialect;
        }

        /** A readable description of the construct. */
        public final String description() {
            return description;
        }

        /**
         * The one dialect this construct belongs to, named the way callers
         * pass the resolved dialect in: {@code "oracle"} or {@code "mssql"}.
         * Inside that dialect the signal is not reported.
         */
        public final String dialect() {
            return dialect;
        }
    }

    /**
     * A construct found in the fragment.
     *
     * @param signal the construct found
     * @param line   1-based line of the construct
     */
    public record Hit(Signal signal, int line) {
    }

    /** A whole line that is a {@code GO} batch separator, with an optional repeat count. */
    private static final Pattern GO_LINE = Pattern.compile("(?i)GO(?:[ \\t]+\\d+)?");

    /**
     * A line that SQL*Plus reads as text rather than SQL: {@code REM},
     * {@code REMA}, {@code REMAR}, {@code REMARK}, {@code PRO}, {@code PROM},
     * {@code PROMP} and {@code PROMPT}, each running to the end of the line.
     *
     * <p>A statement that starts with one of these words as a bare word
     * followed by whitespace is also read as text.
     */
    private static final Pattern SQLPLUS_TEXT_LINE =
            Pattern.compile("(?i)\\s*(?:REM(?:A(?:R(?:K)?)?)?|PRO(?:M(?:P(?:T)?)?)?)(?:\\s.*)?");

    /**
     * A line that opens with an identifier being used: an assignment, a call,
     * a qualified name, a {@code %TYPE}, a list element or a concatenation.
     * Inside a PL/SQL unit such a line is code even when its first word looks
     * like a SQL*Plus text command.
     */
    private static final Pattern PLSQL_IDENTIFIER_USE =
            Pattern.compile("(?i)\\s*\\w+\\s*(?::=|[=(.%,;|]).*");

    /**
     * A line that opens a PL/SQL block ({@code DECLARE}, {@code BEGIN}) or
     * the {@code CREATE} header of a stored unit.
     */
    private static final Pattern PLSQL_UNIT_START =
            Pattern.compile("(?i)^\\s*(?:DECLARE|BEGIN|CREATE\\s+(?:OR\\s+REPLACE\\s+)?"
            + "(?:(?:NON)?EDITIONABLE\\s+)?(?:PROCEDURE|FUNCTION|PACKAGE|TRIGGER|TYPE|LIBRARY))\\b");

    /**
     * What a quoting construct is replaced with before the line is read for
     * words. It is neither a word character nor whitespace, so a quoted
     * literal ends the words on either side of it and is read as punctuation.
     */
    private static final char OPAQUE = 0x01;

    private final Set<Signal> wanted;
    private final Set<Hit> hits = new LinkedHashSet<>();

    /**
     * Whether block comments nest, as they do in T-SQL. For an {@code mssql}
     * fragment the scan runs a flat and a nested reading side by side and
     * keeps the nested one when it ends outside any comment.
     */
    private final boolean nestComments;
    private int commentDepth;
    /** True from a PL/SQL block or unit header to its terminator line. */
    private boolean inPlsqlUnit;

    /** The character that will close the open quoting construct, or {@code 0} when not inside one. */
    private char openQuote;
    /** Whether {@link #openQuote} is the delimiter of a {@code q'...'} literal, which closes only with the delimiter followed by a quote. */
    private boolean inQQuote;

    /** The last three words seen, in source order, with their lines. */
    private final String[] words = new String[3];
    private final int[] wordLines = new int[3];
    private int declareLine = -1;

    /**
     * Only the flat reading's wanted set is checked by callers; both readings of one scan always
     * share the same dialect.
     */
    private DialectCounterSignalScanner(String resolvedDialect, boolean nestComments) {
        this.wanted = signalsAgainst(resolvedDialect);
        this.nestComments = nestComments;
    }

    /**
     * Scans the reader.
     *
     * <p>The reader is consumed but not closed; the caller owns it. A dialect
     * other than {@code oracle} or {@code mssql} is answered with no hits.
     *
     * @param reader          the SQL fragment, read line by line
     * @param resolvedDialect the dialect the fragment was resolved as
     * @return the hits in the order they were found; possibly empty
     * @throws IOException if reading fails
     */
    public static List<Hit> scan(Reader reader, String resolvedDialect) throws IOException {
        // An unknown or null dialect leaves this set empty, and scan returns before reading
        // anything, so the reader is left unconsumed.
        final DialectCounterSignalScanner flat = new DialectCounterSignalScanner(resolvedDialect, false);
        if (flat.wanted.isEmpty()) {
            return List.of();
        }
        // Only an mssql fragment gets the nested reading. Both readings see every line and collect
        // their own hits.
        final DialectCounterSignalScanner nested = "mssql".equals(normalize(resolvedDialect))
                ? new DialectCounterSignalScanner(resolvedDialect, true) : null;
        final BufferedReader lines = new BufferedReader(reader);
        int lineNo = 0;
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            lineNo++;
            flat.scanLine(line, lineNo);
            if (nested != null) {
                nested.scanLine(line, lineNo);
            }
        }
        final DialectCounterSignalScanner reading = chooseReading(flat, nested);
        return List.copyOf(reading.hits);
    }

    /** Prefers the nested reading when there is one and it ends outside any comment; otherwise the flat one. */
    private static DialectCounterSignalScanner chooseReading(
            DialectCounterSignalScanner flat, DialectCounterSignalScanner nested) {
        if (nested != null && nested.commentDepth == 0) {
            return nested;
        }
        return flat;
    }

    private static String normalize(String resolvedDialect) {
        return resolvedDialect == null ? "" : resolvedDialect.toLowerCase(Locale.ROOT);
    }

    /**
     * Each dialect wants the other's signals. "ORACLE" lowercases to "oracle" and wants
     * GO_SEPARATOR, CREATE_OR_ALTER and DECLARE_VARIABLE.
     */
    private static Set<Signal> signalsAgainst(String resolvedDialect) {
        final String dialect = normalize(resolvedDialect);
        final Set<Signal> signals = EnumSet.noneOf(Signal.class);
        if (dialect.equals("oracle") || dialect.equals("mssql")) {
            for (Signal signal : Signal.values()) {
                if (!signal.dialect().equals(dialect)) {
                    signals.add(signal);
                }
            }
        }
        return signals;
    }

    /** Scans one line: SQL*Plus text lines are skipped, comments and quoted text are blanked, then words and punctuation are examined. */
    private void scanLine(String line, int lineNo) {
        // A line that opens inside a comment or quote is neither a text line nor a whole-line
        // signal, and it never changes inPlsqlUnit.
        final boolean startsInCode = commentDepth == 0 && openQuote == 0;
        // A skipped text line adds no words and leaves the word window and declareLine as they
        // were, so "CREATE OR" and "REPLACE" around a REM line still pair up.
        if (startsInCode && SQLPLUS_TEXT_LINE.matcher(line).matches()
                && !(inPlsqlUnit && PLSQL_IDENTIFIER_USE.matcher(line).matches())) {
            return;
        }
        final StringBuilder code = new StringBuilder(line.length());
        int i = 0;
        while (i < line.length()) {
            i = step(line, i, code);
        }
        if (startsInCode) {
            final String trimmedCode = code.toString().trim();
            // The slash test uses the raw line, so "/ -- end" is not a terminator. The GO test
            // uses the code, so "GO -- end" and "GO 5" are.
            checkWholeLine(line.trim(), trimmedCode, lineNo);
            // This runs after checkWholeLine, so a terminator line is recorded before it closes
            // the unit.
            trackPlsqlUnit(line.trim(), trimmedCode);
        }
        tokenize(code, lineNo);
    }


    /**
     * Tracks whether the scan is inside a PL/SQL block or unit. It ends at a
     * line holding only {@code /}, only {@code .}, or a {@code GO} separator.
     */
    private void trackPlsqlUnit(String trimmedLine, String trimmedCode) {
        if (trimmedLine.equals("/") || trimmedLine.equals(".") || GO_LINE.matcher(trimmedCode).matches()) {
            inPlsqlUnit = false;
            return;
        }
        if (inPlsqlUnit) {
            return;
        }
        if (PLSQL_UNIT_START.matcher(trimmedCode).find()) {
            inPlsqlUnit = true;
        }
    }

    /**
     * Consumes one character, or a comment or quote opener or closer, and
     * returns the next index. Code characters are appended to {@code code};
     * an open comment or quote carries over to the next line through the
     * scanner's state.
     */
    private int step(String line, int i, StringBuilder code) {
        // Open comments are handled before open quotes, and comment openers before quote openers,
        // so "--'" starts a comment and opens no quote.
        if (commentDepth > 0) {
            return skipInComment(line, i, code);
        }
        if (openQuote != 0) {
            return skipInQuote(line, i);
        }
        int afterComment = openComment(line, i, code);
        if (afterComment > i) {
            return afterComment;
        }
        int afterOpener = openQuotedForm(line, i);
        if (afterOpener > i) {
            // The whole quoted construct yields a single OPAQUE, which tokenize treats as
            // punctuation. That resets the word window and any pending DECLARE.
            code.append(OPAQUE);
            return afterOpener;
        }
        code.append(line.charAt(i));
        return i + 1;
    }

    /**
     * Opens the quoted form at {@code i}, if there is one: a {@code q'...'}
     * literal, a {@code '} or {@code "} quote, or a {@code [} bracket. Words
     * inside it are hidden, so {@code 'print @image'} or {@code [input @image]}
     * cannot read as a {@code DECLARE @image}.
     */
    private int openQuotedForm(String line, int i) {
        // The q-quote check comes before the plain quote so that q is not read as a word. i + 2 <
        // length guarantees that the delimiter character exists.
        if (i + 2 < line.length() && SqlScanSupport.isQQuoteStart(line, i)) {
            // "q'[x]'" closes on "]'", and "q'!x!'" closes on "!'".
            openQuote = mirror(line.charAt(i + 2));
            inQQuote = true;
            return i + 3;
        }
        final char c = line.charAt(i);
        if (c == '\'' || c == '"' || c == '[') {
            openQuote = c == '[' ? ']' : c;
            return i + 1;
        }
        return i;
    }

    /** The terminator of a paired delimiter is its mirror; any other is itself.*/
    private static char mirror(char delimiter) {
        return switch (delimiter) {
            case '(' -> ')';
            case '<' -> '>';
            case '[' -> ']';
            case '{' -> '}';
            default -> delimiter;
        };
    }

    /** Begins a comment at {@code i}: a {@code --} line comment consumes the rest of the line, a {@code /*} opens a block comment. */
    private int openComment(String line, int i, StringBuilder code) {
        if (line.startsWith("--", i)) {
            // The rest of the line is dropped without appending anything. The comment ends with
            // the line, so no state carries over.
            return line.length();
        }
        if (line.startsWith("/*", i)) {
            commentDepth = 1;
            code.append(' ');
            return i + 2;
        }
        return i;
    }

    private int skipInComment(String line, int i, StringBuilder code) {
        if (nestComments && line.startsWith("/*", i)) {
            commentDepth++;
            return i + 2;
        }
        if (line.startsWith("*/", i)) {
            commentDepth--;
            // The separating space is added only when the outermost comment closes.
            if (commentDepth == 0) {
                code.append(' ');
            }
            return i + 2;
        }
        return i + 1;
    }

    /**
     * Skips one character of an open quoting construct, closing it on its
     * terminator. Inside {@code q'...'} that is the delimiter followed by a
     * quote; elsewhere a doubled terminator is an escaped one and does not
     * close the construct.
     */
    private int skipInQuote(String line, int i) {
        if (inQQuote) {
            final boolean endsHere = line.charAt(i) == openQuote
                    && i + 1 < line.length() && line.charAt(i + 1) == '\'';
            if (endsHere) {
                openQuote = 0;
                inQQuote = false;
                return i + 2;
            }
            return i + 1;
        }
        if (line.charAt(i) != openQuote) {
            return i + 1;
        }
        // "'it''s'" stays open across the doubled quote, and "[a]]b]" stays open across "]]".
        if (i + 1 < line.length() && line.charAt(i + 1) == openQuote) {
            return i + 2;
        }
        openQuote = 0;
        return i + 1;
    }

    /** Records a line holding only {@code /} (judged on the raw line) or a {@code GO} separator (judged on the code). */
    private void checkWholeLine(String trimmedLine, String trimmedCode, int lineNo) {
        // A slash line returns early, so it is never also checked as GO.
        if (trimmedLine.equals("/")) {
            record(Signal.SLASH_TERMINATOR, lineNo);
            return;
        }
        if (GO_LINE.matcher(trimmedCode).matches()) {
            record(Signal.GO_SEPARATOR, lineNo);
        }
    }

    /** Reads the code characters as words and punctuation. */
    private void tokenize(CharSequence code, int lineNo) {
        final StringBuilder word = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            final char c = code.charAt(i);
            // '@' is not a word character, so "@x" reaches onPunctuation.
            if (Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#') {
                word.append(c);
                continue;
            }
            flushWord(word, lineNo);
            if (!Character.isWhitespace(c)) {
                onPunctuation(c);
            }
        }
        flushWord(word, lineNo);
    }

    private void flushWord(StringBuilder word, int lineNo) {
        if (word.length() == 0) {
            return;
        }
        final String upper = word.toString().toUpperCase(Locale.ROOT);
        word.setLength(0);
        // Every word clears the pending DECLARE, so only a DECLARE directly followed by '@'
        // counts. "DECLARE x @y" does not.
        declareLine = -1;
        shiftIn(upper, lineNo);
        if (upper.equals("DECLARE")) {
            declareLine = lineNo;
        }
        // The window is not reset at line ends, so "CREATE OR" on one line and "REPLACE" on the
        // next is still reported, at CREATE's line.
        checkCreateOr();
    }

    private void shiftIn(String upper, int lineNo) {
        words[0] = words[1];
        wordLines[0] = wordLines[1];
        words[1] = words[2];
        wordLines[1] = wordLines[2];
        words[2] = upper;
        wordLines[2] = lineNo;
    }

    private void checkCreateOr() {
        if (!"CREATE".equals(words[0]) || !"OR".equals(words[1])) {
            return;
        }
        if ("REPLACE".equals(words[2])) {
            record(Signal.CREATE_OR_REPLACE, wordLines[0]);
        } else if ("ALTER".equals(words[2])) {
            record(Signal.CREATE_OR_ALTER, wordLines[0]);
        }
    }

    private void onPunctuation(char c) {
        if (c == '@' && declareLine > 0) {
            // The variable follows its DECLARE, optionally behind a comment.
            record(Signal.DECLARE_VARIABLE, declareLine);
        }
        // Any punctuation breaks the three-word window: "CREATE OR (REPLACE" and "CREATE 'x' OR
        // REPLACE" are not reported.
        declareLine = -1;
        words[0] = null;
        words[1] = null;
        words[2] = null;
    }

    private void record(Signal signal, int lineNo) {
        // hits is a set, so a signal found twice on one line is kept once, in the order first
        // found.
        if (wanted.contains(signal)) {
            hits.add(new Hit(signal, lineNo));
        }
    }
}
