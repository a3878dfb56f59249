package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.rawsql.SqlScanSupport;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.ObjIntConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import liquibase.Scope;

/**
 * Streaming SQL statement splitter that reads from a Reader or CharSequence and emits one
 * statement at a time. Supports block comments (optionally nested), single and double-quoted
 * literals (with optional standard-strings / escape-strings semantics), dollar-quoted strings,
 * BEGIN/END depth tracking, and a regex endDelimiter.
 */
public class StreamingSqlStatementSplitter implements Iterator<String> {

    private final Reader reader;
    private final CharSequence source;
    private int sourcePos;
    private final String endDelimiter;
    /** Matcher for a regular-expression endDelimiter, or {@code null} when it is matched as text. */
    private final Matcher delimiterMatcher;
    private final StringBuilder current = new StringBuilder();
    private String next;
    private boolean eof;
    private boolean inSingleQuote;
    private boolean inDoubleQuote;
    private boolean inLineComment;
    private boolean inBlockComment;
    private int beginEndDepth;
    private boolean escapedNext;
    private boolean standardStringLiterals;
    private boolean hostLanguageStatement;
    private boolean postgresEscapeStrings;
    private boolean escapeStringLiteral;
    private boolean escapeStringClosed;
    private boolean whitespaceAfterEscapeString;
    private boolean lineEndAfterEscapeString;
    private boolean doubleQuotedIdentifiers;
    private boolean dollarQuoting;
    private boolean dollarQuoteTags;
    private boolean inDollarQuote;
    private String dollarQuoteCloser;
    private int dollarCloserMatched;
    private int dollarOpenerCharsToSkip;

    private enum TokenType {NONE, WORD, WHITESPACE, PUNCTUATION}

    /** Type of the token being accumulated; NONE between tokens. */
    private TokenType currentTokenType = TokenType.NONE;
    /** Text of the {@link #currentTokenType} token accumulated so far. */
    private final StringBuilder currentTokenBuf = new StringBuilder();
    private String previousToken;
    /** Most recent token (or line-comment end) and its end index in {@link #current}, for regex delimiters. */
    private String patternWindowToken;
    private int patternWindowEnd = -1;
    /**
     * Accumulates successive tokens while they form a prefix of a multi-char
     * {@link #endDelimiter}; cleared as soon as the run can no longer be one.
     */
    private final StringBuilder mergeAccumulator = new StringBuilder();
    private int matchedDelimiterLength;
    /**
     * After a WORD {@code BEGIN}, the next non-whitespace token decides whether it opens a block:
     * {@code BEGIN TRANSACTION}/{@code DIALOG}/{@code CONVERSATION} and similar do not.
     */
    private boolean beginPending;
    /**
     * After a WORD {@code END}, the next non-whitespace token decides what it closes
     * ({@code END CASE} closes a CASE, {@code END LOOP}/{@code END IF} close no block).
     */
    private boolean endPending;
    /**
     * After T-SQL {@code END CONVERSATION}, identifier tokens are skipped; a following {@code :}
     * counts the END as a block closer.
     */
    private boolean endConversationPending;
    /**
     * Under T-SQL end semantics, after a {@code BEGIN TRANSACTION}-style follower: a {@code :}
     * after the following identifier opens a block.
     */
    private boolean beginLabelPending;
    /**
     * Under Oracle heuristics, after a {@code BEGIN TRANSACTION}-style follower: a following
     * {@code :}, {@code (} or {@code .} opens a block.
     */
    private boolean beginNamePending;
    /** After a top-level Oracle {@code DECLARE}, the next non-whitespace token decides its shape. */
    private boolean declarePending;
    /** Second token after {@code DECLARE}: {@code CURSOR} is no block, another word starts a prologue. */
    private boolean declareTokenTwoCheck;
    /** Inside a {@code DECLARE} section; the following {@code BEGIN} opens the block. */
    private boolean inDeclarePrologue;
    /** CASE nesting inside blocks, so the END of a CASE does not close a BEGIN block. */
    private int caseDepth;
    /** Inside a {@code FOR}/{@code WHILE} loop header (Oracle), until {@code LOOP}. */
    private boolean inLoopHeader;
    private int loopHeaderCaseDepth;
    /** Number of prefix words seen after a top-level {@code CREATE}; {@code -1} when not scanning. */
    private int createPrefixScan = -1;
    /** Inside a {@code CREATE FUNCTION/PROCEDURE/PACKAGE/TRIGGER/TYPE BODY} (Oracle). */
    private boolean inPlsqlDdlBlock;
    /**
     * Package and type bodies, and compound triggers, close only with their own END after their
     * nested routine bodies.
     */
    private boolean plsqlDdlBlockNeedsOuterEnd;

    private String plsqlDdlTarget;
    /** Seen {@code CREATE ... TYPE}; {@code BODY} next makes it a PL/SQL block. */
    private boolean typeBodyPending;
    /** Seen {@code COMPOUND} in a trigger; {@code TRIGGER} next marks a compound trigger. */
    private boolean compoundPending;
    /** The block's final END was seen; a following {@code ;} ends the statement. */
    private boolean plsqlClosingSemicolonPending;

    /** Maximum number of prefix words skipped after {@code CREATE}. */
    private static final int MAX_CREATE_PREFIX_SCAN = 4;

    private boolean enableOraclePlSqlHeuristics;
    private boolean mssqlGoBoundary;
    /** A comment after GO on its line is handed back to the next statement. */
    private boolean goLineCommentPending;
    /** Notified with the repeat count of a GO line and the batch index it applies to. */
    private ObjIntConsumer<String> goRepeatCountListener;
    /** {@link #peekTail} range of the last scanned repeat count. */
    private int goCountStart = -1;
    private int goCountEnd = -1;
    /** GO counts as a boundary only at the very start of its line. */
    private boolean goAtLineStartOnly;
    /** Last character before the start of {@link #current}; {@code -1} at the start of input. */
    private int charBeforeCurrent = -1;
    private boolean bracketedIdentifiers;
    private boolean inBracketedIdentifier;
    /** A {@code ]} was seen; {@code ]]} is an escaped bracket, anything else closes. */
    private boolean bracketClosePending;

    /** Token fed to depth tracking for a closed bracketed identifier. */
    private static final String BRACKETED_IDENTIFIER_TOKEN = "[]";

    private boolean tsqlEndSemantics;

    private boolean nestedBlockComments;
    private int blockCommentDepth;
    /** The previous char completed a {@code /*} or closing pair and cannot start another. */
    private boolean blockCommentPairJustClosed;

    /** Oracle {@code q'<d>...<d>'} alternative quoting. */
    private boolean alternativeQuoting;
    /** {@code q'} seen; the next char is the delimiter. */
    private boolean qQuoteOpenerPending;
    /** Inside {@code q'<d> ... }, quotes are inert until the closing delimiter + quote pair. */
    private boolean inQQuote;
    private char qQuoteCloser;
    /** The closing delimiter was consumed; one more character decides quote vs. content. */
    private boolean qQuoteClosePending;

    private boolean trailingCommentSkipEnabled;
    private boolean bomTrimEnabled;
    /** U+FEFF */
    private static final char BYTE_ORDER_MARK = 0xFEFF;

    /**
     * Set at emission: the rest of the terminator's line is scanned for a comment before the
     * next statement is read.
     */
    private boolean trailingCommentSkipPending;
    /** Characters read by the trailing scan; pushed back when the scan rejects them. */
    private final StringBuilder trailingCommentScratch = new StringBuilder();

    /** GO batch tracking: batch index and raw text of each emitted statement. */
    private boolean trackBatches;
    private int batchIndex;
    private boolean batchBoundaryPending;
    /** Batch index of the statement being emitted. */
    private int emissionBatchIndex;
    private String pendingRawText;
    /** Metadata staged with {@link #next}. */
    private int nextBatchIndex;

    private String nextRawText;
    private int lastBatchIndex;
    private String lastRawText;
    private int lastTerminatorChar = -1;
    private boolean terminatorConsumed;

    /** Lookahead buffer: characters read but not yet consumed, read again before the source. */
    private final StringBuilder pushback = new StringBuilder();
    private int pushbackIdx;

    /** Scratch buffer for GO and slash-terminator peek-ahead. */
    private final StringBuilder peekTail = new StringBuilder();

    /**
     * Newlines between the content of the statement last returned by {@link #next()} and the end
     * of its delimiter.
     */
    private int lastDelimiterLineEnds;

    public StreamingSqlStatementSplitter(Reader reader, String endDelimiter) {
        this.reader = reader;
        this.source = null;
        this.endDelimiter = (endDelimiter == null || endDelimiter.isEmpty()) ? ";" : endDelimiter;
        this.delimiterMatcher = compileDelimiterMatcher(this.endDelimiter);
    }

    /** Opts this instance into PL/SQL-specific scanning. Default off. */
    public StreamingSqlStatementSplitter enableOraclePlSqlHeuristics() {
        this.enableOraclePlSqlHeuristics = true;
        return this;
    }

    /** Opts this instance into the MSSQL GO boundary. Default off: GO stays an ordinary token. */
    public StreamingSqlStatementSplitter enableMssqlGoBoundary() {
        this.mssqlGoBoundary = true;
        return this;
    }

    /** Requires GO to sit at the very start of its line. */
    public StreamingSqlStatementSplitter requireGoAtLineStart() {
        this.goAtLineStartOnly = true;
        return this;
    }

    /** Reports each counted GO line's count with the batch index the repeated SQL belongs to. */
    public StreamingSqlStatementSplitter reportGoRepeatCounts(ObjIntConsumer<String> listener) {
        this.goRepeatCountListener = listener;
        return this;
    }

    /** T-SQL: {@code [...]} is a bracketed identifier; nothing inside counts. */
    public StreamingSqlStatementSplitter enableBracketedIdentifiers() {
        this.bracketedIdentifiers = true;
        return this;
    }

    /** T-SQL END handling ({@code END CONVERSATION}, labels). */
    public StreamingSqlStatementSplitter enableTsqlEndSemantics() {
        this.tsqlEndSemantics = true;
        return this;
    }

    /** Block comments nest, so one closer cannot close an outer comment. */
    public StreamingSqlStatementSplitter enableNestedBlockComments() {
        this.nestedBlockComments = true;
        return this;
    }

    /** Oracle: {@code q'<delim>...<delim>'} literals are verbatim strings. */
    public StreamingSqlStatementSplitter enableAlternativeQuoting() {
        this.alternativeQuoting = true;
        return this;
    }

    /** Backslash is an ordinary literal char, closing on the first bare quote. */
    public StreamingSqlStatementSplitter enableStandardStringLiterals() {
        return setStandardStringLiterals(true);
    }

    public StreamingSqlStatementSplitter setStandardStringLiterals(boolean standard) {
        this.standardStringLiterals = standard;
        return this;
    }

    /**
     * Postgres escape strings: {@code e'...'} always escapes with backslash, and an adjoining
     * quote (directly, or after whitespace containing a line end) continues the literal.
     */
    public StreamingSqlStatementSplitter enablePostgresEscapeStrings() {
        this.postgresEscapeStrings = true;
        return this;
    }

    /** Double quotes delimit quoted identifiers without backslash escapes. */
    public StreamingSqlStatementSplitter enableDoubleQuotedIdentifiers() {
        this.doubleQuotedIdentifiers = true;
        return this;
    }

    /**
     * PostgreSQL dollar-quoting: {@code $$...$$} (and {@code $tag$...$tag$} when {@code tags} is
     * true) is a verbatim string. An opener may not directly follow an identifier character or a
     * {@code $}.
     */
    public StreamingSqlStatementSplitter enableDollarQuoting(boolean tags) {
        this.dollarQuoting = true;
        this.dollarQuoteTags = tags;
        return this;
    }

    /** A comment on the terminator's line after the delimiter is dropped instead of leading the next statement. */
    public StreamingSqlStatementSplitter enableTrailingCommentSkip() {
        this.trailingCommentSkipEnabled = true;
        return this;
    }

    /** A {@link #BYTE_ORDER_MARK} at a statement's edges is trimmed like whitespace. */
    public StreamingSqlStatementSplitter enableBomTrim() {
        this.bomTrimEnabled = true;
        return this;
    }

    /** Records batch index and raw text for each emitted statement. */
    public StreamingSqlStatementSplitter enableBatchTracking() {
        this.trackBatches = true;
        return this;
    }

    /** Zero-based GO batch index the most recently returned statement belongs to. */
    public int lastBatchIndex() {
        return lastBatchIndex;
    }

    /**
     * The raw text the most recently returned statement was read from, or {@code null} when
     * tracking is off.
     */
    public String lastRawText() {
        return lastRawText;
    }

    public StreamingSqlStatementSplitter(CharSequence source, String endDelimiter) {
        this.reader = null;
        this.source = source;
        this.sourcePos = 0;
        this.endDelimiter = (endDelimiter == null || endDelimiter.isEmpty()) ? ";" : endDelimiter;
        this.delimiterMatcher = compileDelimiterMatcher(this.endDelimiter);
    }

    /**
     * An endDelimiter of two or more chars containing a backslash is a case-insensitive regular
     * expression, optionally preceded by whitespace; otherwise it is matched as text.
     */
    private static Matcher compileDelimiterMatcher(String endDelimiter) {
        if (endDelimiter.length() >= 2 && endDelimiter.indexOf('\\') >= 0) {
            try {
                return Pattern.compile("[\\s\n\r]*" + lowerRoot(endDelimiter), Pattern.CASE_INSENSITIVE).matcher("");
            } catch (PatternSyntaxException e) {
                Scope.getCurrentScope().getLog(StreamingSqlStatementSplitter.class)
                    .fine("endDelimiter '" + endDelimiter
                        + "' is not a valid regular expression; matching it as text", e);
                return null;
            }
        }
        return null;
    }

    @Override
    public boolean hasNext() {
        if (next != null) {
            return true;
        }
        if (eof) {
            return false;
        }
        try {
            next = readNextStatement();
            nextBatchIndex = emissionBatchIndex;
            nextRawText = pendingRawText;
        } catch (IOException e) {
            throw new RuntimeException("Error reading SQL stream: " + e.getMessage(), e);
        }
        return next != null;
    }

    @Override
    public String next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        String result = next;
        next = null;
        lastBatchIndex = nextBatchIndex;
        lastRawText = nextRawText;
        return result;
    }

    private String readNextStatement() throws IOException {
        runOwedTrailingCommentScan();
        lastDelimiterLineEnds = 0;
        pendingRawText = null;
        emissionBatchIndex = batchIndex;
        int ch;
        while ((ch = readNextChar()) != -1) {
            char c = (char) ch;
            if (consumedBySpecialState(c)) {
                current.append(c);
                continue;
            }
            String emitted = handleNormalChar(c);
            if (emitted != null) {
                return emitted;
            }
            // An empty statement may have been emitted; cash its owed scan before reading on.
            runOwedTrailingCommentScan();
        }
        eof = true;
        String emitted = completeToken();
        if (emitted != null) {
            return emitted;
        }
        emissionBatchIndex = batchIndex;
        if (trackBatches && current.length() > 0) {
            pendingRawText = current.toString();
        }
        lastDelimiterLineEnds = countLineEnds(contentEndBefore(current.length()), current.length());
        return trimAndExtract(current.length());
    }

    /** Next pushed-back or live char; {@code -1} only at true end of input. */
    private int readNextChar() throws IOException {
        if (pushbackIdx < pushback.length()) {
            return pushback.charAt(pushbackIdx++);
        }
        if (pushbackIdx > 0) {
            pushback.setLength(0);
            pushbackIdx = 0;
        }
        if (source != null) {
            return (sourcePos < source.length()) ? source.charAt(sourcePos++) : -1;
        }
        return reader.read();
    }

    /** Returns characters to the lookahead; they are read again in the original order. */
    private void pushbackString(CharSequence chars) {
        if (pushbackIdx > 0) {
            pushback.delete(0, pushbackIdx);
            pushbackIdx = 0;
        }
        pushback.insert(0, chars);
    }

    /** Runs the trailing-comment scan owed by the previously emitted statement, if any. */
    private void runOwedTrailingCommentScan() throws IOException {
        if (!trailingCommentSkipPending) {
            return;
        }
        trailingCommentSkipPending = false;
        skipTrailingLineComment();
    }

    /**
     * Scans the rest of the terminator's line: comments (and the whitespace around them) are
     * dropped, any other text is pushed back to start the next statement.
     */
    private void skipTrailingLineComment() throws IOException {
        trailingCommentScratch.setLength(0);
        boolean sawComment = false;
        int ch;
        while ((ch = nextAfterHorizontalWhitespace()) != -1 && !isLineEnd(ch)) {
            TrailingScanOutcome outcome = consumeCommentAt(ch);
            if (outcome == TrailingScanOutcome.BLOCK_COMMENT) {
                sawComment = true;
                continue;
            }
            if (outcome == TrailingScanOutcome.REJECTED) {
                pushbackString(trailingCommentScratch);
                return;
            }
            charBeforeCurrent = '\n';
            return;
        }
        endTrailingScanAtLineEnd(ch, sawComment);
    }

    /** The scan reached the line end (or input end): drop the line if it held a comment, else hand it back. */
    private void endTrailingScanAtLineEnd(int ch, boolean sawComment) {
        if (isLineEnd(ch)) {
            trailingCommentScratch.append((char) ch);
        }
        if (!sawComment) {
            pushbackString(trailingCommentScratch);
            return;
        }
        charBeforeCurrent = '\n';
    }

    /** Result of examining one same-line character in the trailing scan. */
    private enum TrailingScanOutcome {
        /** Not a comment; every byte read goes back. */
        REJECTED,
        /** A {@code --} comment was consumed up to (not including) its line end. */
        LINE_COMMENT,
        /** A complete single-line block comment was consumed; more may follow on the line. */
        BLOCK_COMMENT,
    }

    private static boolean isLineEnd(int c) {
        return c == '\n' || c == '\r';
    }

    /** Reads past spaces and tabs, keeping them in the scratch. */
    private int nextAfterHorizontalWhitespace() throws IOException {
        int ch;
        while ((ch = readNextChar()) == ' ' || ch == '\t') {
            trailingCommentScratch.append((char) ch);
        }
        return ch;
    }

    private TrailingScanOutcome consumeCommentAt(int ch) throws IOException {
        if (ch == '-') {
            return tryConsumeLineComment() ? TrailingScanOutcome.LINE_COMMENT : TrailingScanOutcome.REJECTED;
        }
        if (ch == '/') {
            return tryConsumeBlockComment() ? TrailingScanOutcome.BLOCK_COMMENT : TrailingScanOutcome.REJECTED;
        }
        trailingCommentScratch.append((char) ch);
        return TrailingScanOutcome.REJECTED;
    }

    /** {@code -- ...} up to the line end; rejects when the second {@code -} is not there. */
    private boolean tryConsumeLineComment() throws IOException {
        trailingCommentScratch.append('-');
        int ch = readNextChar();
        if (ch != '-') {
            if (ch != -1) {
                trailingCommentScratch.append((char) ch);
            }
            return false;
        }
        while ((ch = readNextChar()) != -1 && !isLineEnd(ch)) {
            // skip to the line end
        }
        return true;
    }

    /** A block comment closed on the same line; rejects otherwise. */
    private boolean tryConsumeBlockComment() throws IOException {
        trailingCommentScratch.append('/');
        int ch = readNextChar();
        if (ch != '*') {
            if (ch != -1) {
                trailingCommentScratch.append((char) ch);
            }
            return false;
        }
        trailingCommentScratch.append('*');
        return consumeBlockCommentBody(trailingCommentScratch);
    }

    /**
     * Consumes a block-comment body (opener already in {@code buffer}) up to its close. Nesting
     * follows {@link #nestedBlockComments}; a line end or end of input rejects.
     */
    private boolean consumeBlockCommentBody(StringBuilder buffer) throws IOException {
        int depth = 1;
        char prev = '\0';
        int ch;
        while ((ch = readNextChar()) != -1) {
            buffer.append((char) ch);
            if (isLineEnd(ch)) {
                return false;
            }
            if (prev == '*' && ch == '/') {
                if (--depth == 0) {
                    return true;
                }
                prev = '\0';
            } else if (nestedBlockComments && prev == '/' && ch == '*') {
                depth++;
                prev = '\0';
            } else {
                prev = (char) ch;
            }
        }
        return false;
    }

    /**
     * Consumes {@code c} inside a multi-character special context (literal / comment / quoted
     * identifier). Each holds its own state here, so a quote in a comment never opens a literal.
     */
    private boolean consumedBySpecialState(char c) {
        if (inLineComment) {
            if (isLineEnd(c)) {
                inLineComment = false;
                notePatternWindow(String.valueOf(c), current.length() + 1);
            }
            return true;
        }
        if (inBlockComment) {
            consumeBlockCommentChar(c);
            return true;
        }
        if (inSingleQuote || inDoubleQuote || inDollarQuote) {
            consumeLiteralChar(c);
            return true;
        }
        if (inBracketedIdentifier) {
            return consumedByBracketedIdentifier(c);
        }
        if (qQuoteOpenerPending || inQQuote) {
            consumeQQuoteChar(c);
            return true;
        }
        return false;
    }

    /** Inside {@code '...'}, {@code "..."} or a dollar quote: consume the literal char. */
    private void consumeLiteralChar(char c) {
        if (inSingleQuote) {
            inSingleQuote = stillInQuote(c, '\'');
            if (!inSingleQuote) {
                closeSingleQuote();
            }
        } else if (inDoubleQuote) {
            inDoubleQuote = doubleQuotedIdentifiers ? (c != '"') : stillInQuote(c, '"');
        } else {
            consumeDollarQuoteChar(c);
        }
    }

    private void consumeQQuoteChar(char c) {
        if (qQuoteOpenerPending) {
            openQQuote(c);
        } else {
            inQQuote = stillInQQuote(c);
        }
    }

    private void openQQuote(char c) {
        qQuoteOpenerPending = false;
        if (Character.isWhitespace(c)) {
            inSingleQuote = true; // invalid spelling: ordinary literal
        } else {
            inQQuote = true;
            // brackets close with their mirror, any other delimiter with itself
            qQuoteCloser = switch (c) {
                case '(' -> ')';
                case '[' -> ']';
                case '{' -> '}';
                case '<' -> '>';
                default -> c;
            };
        }
    }

    /** Closer = delimiter then quote on consecutive chars ({@code )'} in {@code q'(...)'}). */
    private boolean stillInQQuote(char c) {
        if (qQuoteClosePending) {
            qQuoteClosePending = false;
            if (c == '\'') {
                return false;
            }
        }
        if (c == qQuoteCloser) {
            qQuoteClosePending = true;
        }
        return true;
    }

    /**
     * {@code ]} closes unless another {@code ]} follows (an escaped bracket). On close the
     * identifier is fed to depth tracking as {@link #BRACKETED_IDENTIFIER_TOKEN} and the
     * following char is handled normally.
     */
    private boolean consumedByBracketedIdentifier(char c) {
        if (bracketClosePending) {
            bracketClosePending = false;
            if (c != ']') {
                inBracketedIdentifier = false;
                updateBeginEndDepth(BRACKETED_IDENTIFIER_TOKEN, TokenType.WORD);
                return false;
            }
            return true;
        }
        if (c == ']') {
            bracketClosePending = true;
        }
        return true;
    }

    /** True when {@code c} does not end a {@code quote}-delimited literal. */
    private boolean stillInQuote(char c, char quote) {
        if (escapedNext) {
            escapedNext = false;
            return true;
        }
        if (c == '\\' && backslashEscapes()) {
            escapedNext = true;
            return true;
        }
        return c != quote;
    }

    /**
     * Backslash escapes unless standard string literals are on, outside host-language statements
     * and escape strings.
     */
    private boolean backslashEscapes() {
        return !standardStringLiterals || hostLanguageStatement || escapeStringLiteral;
    }

    /** Ends a single-quoted literal, remembering whether it was an escape string. */
    private void closeSingleQuote() {
        escapeStringClosed = escapeStringLiteral;
        escapeStringLiteral = false;
        whitespaceAfterEscapeString = false;
        lineEndAfterEscapeString = false;
    }

    /**
     * Whether {@code c} is a quote continuing a just-closed escape string: directly adjoining, or
     * after whitespace that contains a line end.
     */
    private boolean continuesEscapeString(char c) {
        if (!escapeStringClosed) {
            return false;
        }
        if (c == ' ' || c == '\t' || c == '\f' || isLineEnd(c)) {
            whitespaceAfterEscapeString = true;
            lineEndAfterEscapeString |= isLineEnd(c);
            return false;
        }
        escapeStringClosed = false;
        return c == '\'' && (!whitespaceAfterEscapeString || lineEndAfterEscapeString);
    }

    /** Tracks the dollar-quote closer char by char; the opener's own tag chars are skipped by count. */
    private void consumeDollarQuoteChar(char c) {
        if (dollarOpenerCharsToSkip > 0) {
            dollarOpenerCharsToSkip--;
        } else if (c == dollarQuoteCloser.charAt(dollarCloserMatched)) {
            dollarCloserMatched++;
            if (dollarCloserMatched == dollarQuoteCloser.length()) {
                inDollarQuote = false;
                dollarQuoteCloser = null;
            }
        } else {
            // a mismatching dollar may itself start the closer
            dollarCloserMatched = (c == '$') ? 1 : 0;
        }
    }

    /**
     * Recognizes a dollar-quoting opener at the {@code $} just read. Returns true when one opens;
     * otherwise the characters read ahead are pushed back and {@code $} stays plain. An opener that
     * is the tail of the endDelimiter is left to the delimiter.
     */
    private boolean opensDollarQuote() throws IOException {
        char before = previousChar();
        if (dollarQuoting && !isWordChar(before) && before != '$' && before < 0x80) {
            StringBuilder rest = new StringBuilder();
            for (int c = readNextChar(); c != -1; c = readNextChar()) {
                rest.append((char) c);
                if (c == '$') {
                    if (isDelimiterOpener(rest)) {
                        break;
                    }
                    enterDollarQuote(rest);
                    return true;
                }
                if (!dollarQuoteTags || !isDollarTagChar((char) c, rest.length() == 1)) {
                    break;
                }
            }
            pushbackString(rest);
        }
        return false;
    }

    /** Whether the endDelimiter ends with the candidate opener {@code $rest}, ignoring case. */
    private boolean isDelimiterOpener(CharSequence rest) {
        return lowerRoot(endDelimiter.replace("\\$", "$")).endsWith(lowerRoot("$" + rest));
    }

    /** {@code rest} is the opener's tag chars, final dollar included; they are re-read and skipped. */
    private void enterDollarQuote(CharSequence rest) {
        pushbackString(rest);
        inDollarQuote = true;
        dollarQuoteCloser = '$' + rest.toString();
        dollarCloserMatched = 0;
        dollarOpenerCharsToSkip = rest.length();
    }

    private static boolean isDollarTagChar(char c, boolean first) {
        return c >= 0x80 || 'A' <= c && c <= 'Z' || 'a' <= c && c <= 'z'
            || c == '_' || !first && '0' <= c && c <= '9';
    }

    /**
     * Handles one character in normal mode: opens the matching special context (comment or quote),
     * or accumulates it in the current token buffer. Returns a statement when the character
     * finishes one.
     */
    private String handleNormalChar(char c) throws IOException {
        if (entersSpecialContext(c)) {
            String emitted = completeTokenWithTerminator(c);
            if (terminatorConsumed) {
                terminatorConsumed = false;
                return emitted;
            }
            current.append(c);
            return emitted;
        }
        TokenType type = classify(c);
        if (type != currentTokenType) {
            String emitted = completeTokenWithTerminator(c);
            if (terminatorConsumed) {
                terminatorConsumed = false;
                return emitted;
            }
            current.append(c);
            currentTokenType = type;
            currentTokenBuf.append(c);
            if (type == TokenType.PUNCTUATION) {
                // A punctuation char is its own token: complete it immediately.
                String punctEmit = completeToken();
                return (emitted != null) ? emitted : punctEmit;
            }
            return emitted;
        } else {
            current.append(c);
            currentTokenBuf.append(c);
        }
        return null;
    }

    /** Completes the token with {@code c}, the char that ended it, visible as {@link #lastTerminatorChar}. */
    private String completeTokenWithTerminator(char c) throws IOException {
        lastTerminatorChar = c;
        String emitted = completeToken();
        lastTerminatorChar = -1;
        return emitted;
    }

    /**
     * If {@code c} opens a comment, quoted identifier, or a string/dollar-quote, sets that state
     * and returns true.
     */
    private boolean entersSpecialContext(char c) throws IOException {
        boolean closerSpent = takeCloserSpent();
        // Evaluated at every char so the escape-string continuation state advances.
        boolean continuesEscapeString = continuesEscapeString(c);
        if (c == '\'') {
            openQuote(continuesEscapeString);
            return true;
        }
        if (c == '$' && opensDollarQuote()) {
            return true;
        }
        if (c == '"') {
            inDoubleQuote = true;
            return true;
        }
        if (c == '[' && bracketedIdentifiers) {
            inBracketedIdentifier = true;
            return true;
        }
        if (c == '-' && previousChar() == '-') {
            inLineComment = true;
            return true;
        }
        if (c == '*' && previousChar() == '/' && !closerSpent) {
            enterBlockComment();
            return true;
        }
        return false;
    }

    /**
     * Whether the previous char closed a nested-mode block comment, so its slash cannot open
     * another one.
     */
    private boolean takeCloserSpent() {
        boolean spent = nestedBlockComments && blockCommentPairJustClosed;
        blockCommentPairJustClosed = false; // expires one position after the close, spent or not
        return spent;
    }

    private void enterBlockComment() {
        inBlockComment = true;
        blockCommentDepth = 1;
        blockCommentPairJustClosed = true; // the opener's star may not close the comment
    }

    /** Block-comment body: depth tracking under {@link #nestedBlockComments}, else closes on the first closer. */
    private void consumeBlockCommentChar(char c) {
        if (!nestedBlockComments) {
            inBlockComment = !(c == '/' && previousChar() == '*');
            return;
        }
        char prev = blockCommentPairJustClosed ? '\0' : previousChar();
        blockCommentPairJustClosed = false;
        if (prev == '/' && c == '*') {
            blockCommentDepth++;
            blockCommentPairJustClosed = true;
        } else if (prev == '*' && c == '/') {
            blockCommentDepth--;
            blockCommentPairJustClosed = true;
            inBlockComment = blockCommentDepth > 0;
        }
    }

    private void openQuote(boolean continuesEscapeString) {
        if (opensQQuote()) {
            qQuoteOpenerPending = true;
        } else {
            inSingleQuote = true;
            escapeStringLiteral = continuesEscapeString || opensEscapeString();
        }
    }

    /** The letter {@code e} fused to the quote opens a Postgres escape string. */
    private boolean opensEscapeString() {
        return postgresEscapeStrings && currentTokenType == TokenType.WORD
            && "e".equalsIgnoreCase(currentTokenBuf.toString());
    }

    /** {@code q} or {@code nq} fused directly to the quote opens an alternative-quoted literal. */
    private boolean opensQQuote() {
        if (!alternativeQuoting || currentTokenType != TokenType.WORD) {
            return false;
        }
        String word = currentTokenBuf.toString();
        return "q".equalsIgnoreCase(word) || "nq".equalsIgnoreCase(word);
    }

    private TokenType classify(char c) {
        if (isWordChar(c) || continuesOracleIdentifier(c)) {
            return TokenType.WORD;
        }
        if (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            return TokenType.WHITESPACE;
        }
        return TokenType.PUNCTUATION;
    }

    /**
     * Oracle identifier extension chars join a WORD token ({@code $} may also start one), unless
     * the endDelimiter contains them.
     */
    private boolean continuesOracleIdentifier(char c) {
        return enableOraclePlSqlHeuristics && SqlScanSupport.isOracleIdentifierExtension(c)
            && (c == '$' || currentTokenType == TokenType.WORD) && endDelimiter.indexOf(c) < 0;
    }

    private String completeToken() throws IOException {
        if (currentTokenBuf.length() == 0) {
            return null;
        }
        String token = currentTokenBuf.toString();
        currentTokenBuf.setLength(0);
        TokenType type = currentTokenType;
        currentTokenType = TokenType.NONE;

        String tail; // a line-clean Oracle `/` followed only by whitespace to the line end terminates
        if (isOracleSlashCandidate(token, type) && (tail = peekSlashTerminatorTail()) != null) {
            String slashEmitted = consumeSlashTerminator(token, tail);
            notePreviousToken(token);
            return slashEmitted;
        }

        // A comment opener must not resolve pending follower state.
        boolean startsComment = commentOpenerMatters(token) && opensComment(token, type);
        boolean commentOpener = awaitingFollower() && startsComment;
        if (noClosingSemicolonComing(token, type) && !commentOpener) {
            abandonClosingSemicolon();
        }
        updateBeginEndDepth(token, commentOpener && readsCommentsAsWhitespace() ? TokenType.WHITESPACE : type);
        if (noClosingSemicolonComing(token, type) && !commentOpener && endFollowerRulesOutSemicolon(token, type)) {
            abandonClosingSemicolon();
        }

        String emitted = null;
        if (plsqlClosingSemicolonPending && isSemicolon(token, type)) {
            emitted = keepClosingSemicolon();
        } else if (atTopLevel() && isDelimiterToken(token, startsComment)) {
            emitted = extractStatement();
            trailingCommentSkipPending = owesTrailingCommentScan();
            if (batchBoundaryPending) {
                batchIndex++;
                batchBoundaryPending = false;
            }
        }
        notePreviousToken(token);
        return emitted;
    }

    /** Records the completed token together with its pattern-window position. */
    private void notePreviousToken(String token) {
        previousToken = token;
        notePatternWindow(token, current.length());
    }

    /** The most recent token's text and the end index in {@link #current} where it was appended. */
    private void notePatternWindow(String text, int end) {
        patternWindowToken = text;
        patternWindowEnd = end;
    }

    /** A comment opener matters while a follower is awaited, or for a top-level `/` in a `/`-delimiter. */
    private boolean commentOpenerMatters(String token) {
        return awaitingFollower() || token.equals("/") && endDelimiter.indexOf('/') >= 0 && atTopLevel();
    }

    private boolean isDelimiterToken(String token, boolean startsComment) throws IOException {
        if (startsComment) {
            mergeAccumulator.setLength(0);
            return false;
        }
        return matchesDelimiter(token);
    }

    /** Whether a comment read while a follower is awaited counts as whitespace. */
    private boolean readsCommentsAsWhitespace() {
        return tsqlEndSemantics || enableOraclePlSqlHeuristics;
    }

    /** Whether pending state waits for the next token to be resolved. */
    private boolean awaitingFollower() {
        return plsqlClosingSemicolonPending || endPending
            || beginPending && tsqlEndSemantics
            || beginNamePending || declarePending || declareTokenTwoCheck;
    }

    private static boolean isSemicolon(String token, TokenType type) {
        return type == TokenType.PUNCTUATION && ";".equals(token);
    }

    /** True when a pending closing {@code ;} is followed by a token other than whitespace or {@code ;}. */
    private boolean noClosingSemicolonComing(String token, TokenType type) {
        return plsqlClosingSemicolonPending && type != TokenType.WHITESPACE && !isSemicolon(token, type);
    }

    /** Whether a {@code /} or {@code -} token is followed by {@code *} or {@code -}, peeking one char. */
    private boolean opensComment(String token, TokenType type) throws IOException {
        if (type != TokenType.PUNCTUATION || !("/".equals(token) || "-".equals(token))) {
            return false;
        }
        int ch = readNextChar();
        if (ch == -1) {
            return false;
        }
        char following = (char) ch;
        pushbackString(String.valueOf(following));
        if ("/".equals(token)) {
            return following == '*';
        }
        return following == '-';
    }

    /** Whether the token after a closing END means no closing {@code ;} will follow. */
    private boolean endFollowerRulesOutSemicolon(String token, TokenType type) {
        if (type != TokenType.WORD) {
            return true;
        }
        if (mssqlGoBoundary && "GO".equalsIgnoreCase(token) && isGoLineStart(token)) {
            return true;
        }
        return endDelimiter.equalsIgnoreCase(token)
            || lowerRoot(endDelimiter).startsWith(lowerRoot(mergeAccumulator + token))
            || matchesDelimiterPattern(token);
    }

    private void abandonClosingSemicolon() {
        plsqlClosingSemicolonPending = false;
        exitPlsqlDdlBlock();
    }

    /** The closing {@code ;} ends the block statement and stays part of it. */
    private String keepClosingSemicolon() {
        plsqlClosingSemicolonPending = false;
        exitPlsqlDdlBlock();
        matchedDelimiterLength = 0;
        String emitted = extractStatement();
        trailingCommentSkipPending = owesTrailingCommentScan();
        return emitted;
    }

    /** A trailing scan is owed unless the terminator already ended its line or was consumed. */
    private boolean owesTrailingCommentScan() {
        return trailingCommentSkipEnabled && !terminatorConsumed
            && lastTerminatorChar != '\n' && lastTerminatorChar != '\r';
    }

    /** Resolves pending follower state with this token, then handles block keywords. */
    private void updateBeginEndDepth(String token, TokenType type) {
        boolean partOfLabelName = false;
        if (beginLabelPending) {
            partOfLabelName = resolveBeginLabelPending(token, type);
        }
        if (beginNamePending) {
            resolveBeginNamePending(token, type);
        }
        if (beginPending) {
            resolveBeginPending(token, type);
        }
        if (endConversationPending) {
            partOfLabelName = resolveEndConversationPending(token, type);
        }
        boolean consumedAsCaseCloser = false;
        if (endPending) {
            consumedAsCaseCloser = resolveEndPending(token, type);
        }
        if (declarePending) {
            resolveDeclarePending(token, type);
        } else if (declareTokenTwoCheck) {
            resolveDeclareTokenTwo(token, type);
        }
        if (type == TokenType.WORD && !consumedAsCaseCloser && !partOfLabelName) {
            handleBlockKeyword(token);
        }
    }

    private void handleBlockKeyword(String word) {
        noteHostLanguage(word);
        advanceCreatePrefixScan(word);
        refineTriggerShape(word);
        trackLoopHeader(word);
        if (word.equalsIgnoreCase("BEGIN")) {
            if (inDeclarePrologue) {
                beginEndDepth++;
                inDeclarePrologue = false;
                return;
            }
            beginPending = true;
            return;
        }
        if (word.equalsIgnoreCase("END") && (beginEndDepth > 0 || inPlsqlDdlBlock)) {
            endPending = true;
            return;
        }
        if (word.equalsIgnoreCase("DECLARE") && !inDeclarePrologue && !declarePending && !declareTokenTwoCheck
            && beginEndDepth == 0 && enableOraclePlSqlHeuristics) {
            declarePending = true;
            return;
        }
        if (word.equalsIgnoreCase("CASE") && beginEndDepth > 0) {
            caseDepth++;
        }
    }

    /** Oracle {@code JAVA}/{@code MLE} statements carry host-language source where backslash escapes. */
    private void noteHostLanguage(String word) {
        if (enableOraclePlSqlHeuristics && (word.equalsIgnoreCase("JAVA") || word.equalsIgnoreCase("MLE"))) {
            hostLanguageStatement = true;
        }
    }

    private void trackLoopHeader(String word) {
        if (!enableOraclePlSqlHeuristics) {
            return;
        }
        if (word.equalsIgnoreCase("LOOP")) {
            inLoopHeader = false;
            return;
        }
        if ((word.equalsIgnoreCase("FOR") || word.equalsIgnoreCase("WHILE")) && beginEndDepth > 0) {
            inLoopHeader = true;
            loopHeaderCaseDepth = caseDepth;
        }
    }

    /** {@code END LOOP} where the END closes a CASE opened in the loop header. */
    private boolean closesLoopBoundCase(String follower) {
        return enableOraclePlSqlHeuristics && follower.equalsIgnoreCase("LOOP") && inLoopHeader
            && caseDepth > loopHeaderCaseDepth;
    }

    /** Recognizes {@code CREATE [OR REPLACE] [EDITIONABLE|NONEDITIONABLE] <PL/SQL object>} at top level. */
    private void advanceCreatePrefixScan(String word) {
        if (!enableOraclePlSqlHeuristics) {
            return;
        }
        if (inPlsqlDdlBlock || beginEndDepth > 0 || inDeclarePrologue) {
            createPrefixScan = -1;
            return;
        }
        if (createPrefixScan < 0) {
            if (word.equalsIgnoreCase("CREATE")) {
                createPrefixScan = 0;
            }
            return;
        }
        String upper = word.toUpperCase(Locale.ROOT);
        if (typeBodyPending) {
            typeBodyPending = false;
            if ("BODY".equals(upper)) {
                enterPlsqlDdlBlock("TYPE");
                return;
            }
            createPrefixScan = -1;
            return;
        }
        if ("TYPE".equals(upper)) {
            typeBodyPending = true;
            return;
        }
        if (PLSQL_DDL_TARGETS.contains(upper)) {
            enterPlsqlDdlBlock(upper);
            return;
        }
        if (createPrefixScan < MAX_CREATE_PREFIX_SCAN && PLSQL_DDL_PREFIX_WORDS.contains(upper)) {
            createPrefixScan++;
            return;
        }
        createPrefixScan = -1;
    }

    private void exitPlsqlDdlBlock() {
        inPlsqlDdlBlock = false;
        plsqlDdlBlockNeedsOuterEnd = false;
        plsqlDdlTarget = null;
        compoundPending = false;
    }

    private void awaitClosingSemicolon() {
        plsqlClosingSemicolonPending = true;
    }

    private void enterPlsqlDdlBlock(String target) {
        inPlsqlDdlBlock = true;
        plsqlDdlTarget = target;
        plsqlDdlBlockNeedsOuterEnd = "PACKAGE".equals(target) || "TYPE".equals(target);
        createPrefixScan = -1;
    }

    /** {@code COMPOUND TRIGGER} in a trigger needs its own outer END. */
    private void refineTriggerShape(String word) {
        if (compoundPending) {
            compoundPending = false;
            if (word.equalsIgnoreCase("TRIGGER")) {
                plsqlDdlBlockNeedsOuterEnd = true;
            }
            return;
        }
        if (inPlsqlDdlBlock && "TRIGGER".equals(plsqlDdlTarget) && beginEndDepth == 0
            && word.equalsIgnoreCase("COMPOUND")) {
            compoundPending = true;
        }
    }

    private static final Set<String> PLSQL_DDL_TARGETS = unmodifiableUpper("FUNCTION", "PROCEDURE", "PACKAGE",
        "TRIGGER");
    private static final Set<String> PLSQL_DDL_PREFIX_WORDS = unmodifiableUpper("OR", "REPLACE", "EDITIONABLE",
        "NONEDITIONABLE");
    /** Longest whitespace-only pattern window fed to the delimiter matcher. */
    private static final int MAX_BLANK_WINDOW = 256;

    private static Set<String> unmodifiableUpper(String... values) {
        Set<String> set = new HashSet<>();
        for (String v : values) {
            set.add(v.toUpperCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(set);
    }

    private void resolveBeginPending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        if (type == TokenType.WORD && isBeginTransactionFollower(token)) {
            beginPending = false;
            beginNamePending = enableOraclePlSqlHeuristics;
            beginLabelPending = tsqlEndSemantics;
            return;
        }
        beginEndDepth++;
        beginPending = false;
    }

    /** Returns true when the END closed a CASE ({@code END CASE}). */
    private boolean resolveEndPending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return false;
        }
        if (type == TokenType.WORD && token.equalsIgnoreCase("CASE")) {
            caseDepth = Math.max(0, caseDepth - 1);
            endPending = false;
            return true;
        }
        if (isTsqlEndConversation(token, type)) {
            endPending = false;
            endConversationPending = true;
            return false;
        }
        if (type != TokenType.WORD || tsqlEndSemantics || !isEndInnerConstructFollower(token)
            || closesLoopBoundCase(token)) {
            countEndAsCloser();
        }
        endPending = false;
        return false;
    }

    private void countEndAsCloser() {
        if (caseDepth > 0) {
            caseDepth--;
            return;
        }
        if (beginEndDepth > 0) {
            beginEndDepth--;
            if (beginEndDepth == 0 && inPlsqlDdlBlock && !plsqlDdlBlockNeedsOuterEnd) {
                awaitClosingSemicolon();
                return;
            }
            if (beginEndDepth == 0 && !inPlsqlDdlBlock && enableOraclePlSqlHeuristics) {
                awaitClosingSemicolon();
            }
        } else if (inPlsqlDdlBlock) {
            awaitClosingSemicolon();
        }
    }

    private boolean isTsqlEndConversation(String token, TokenType type) {
        return tsqlEndSemantics && caseDepth == 0 && type == TokenType.WORD && token.equalsIgnoreCase("CONVERSATION");
    }

    /** Returns true while the token still belongs to the conversation handle / label name. */
    private boolean resolveEndConversationPending(String token, TokenType type) {
        if (type == TokenType.WORD || mayContinueTsqlIdentifier(token, type)) {
            return true;
        }
        endConversationPending = false;
        if (type == TokenType.PUNCTUATION && ":".equals(token)) {
            countEndAsCloser();
        }
        return false;
    }

    private void resolveBeginNamePending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        beginNamePending = false;
        if (type == TokenType.PUNCTUATION && token.length() == 1 && ":(.".indexOf(token.charAt(0)) >= 0) {
            beginEndDepth++;
        }
    }

    /** Returns true while the token still belongs to the label name. */
    private boolean resolveBeginLabelPending(String token, TokenType type) {
        if (type == TokenType.WORD || mayContinueTsqlIdentifier(token, type)) {
            return true;
        }
        beginLabelPending = false;
        if (type == TokenType.PUNCTUATION && ":".equals(token)) {
            beginEndDepth++;
        }
        return false;
    }

    private static boolean mayContinueTsqlIdentifier(String token, TokenType type) {
        return type == TokenType.PUNCTUATION && token.length() == 1
            && SqlScanSupport.isTsqlIdentifierExtension(token.charAt(0));
    }

    private void resolveDeclarePending(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        declarePending = false;
        if (type == TokenType.PUNCTUATION && "@".equals(token)) {
            return;
        }
        if (type == TokenType.WORD && token.equalsIgnoreCase("BEGIN")) {
            inDeclarePrologue = true;
            return;
        }
        if (type == TokenType.WORD) {
            declareTokenTwoCheck = true;
        }
    }

    private void resolveDeclareTokenTwo(String token, TokenType type) {
        if (type == TokenType.WHITESPACE) {
            return;
        }
        declareTokenTwoCheck = false;
        if (type == TokenType.WORD && !token.equalsIgnoreCase("CURSOR")) {
            inDeclarePrologue = true;
        }
    }

    private static boolean isBeginTransactionFollower(String word) {
        return word.equalsIgnoreCase("transaction") || word.equalsIgnoreCase("trans")
            || word.equalsIgnoreCase("tran") || word.equalsIgnoreCase("dialog")
            || word.equalsIgnoreCase("conversation") || word.equalsIgnoreCase("distributed");
    }

    private static boolean isEndInnerConstructFollower(String word) {
        return word.equalsIgnoreCase("LOOP") || word.equalsIgnoreCase("IF") || word.equalsIgnoreCase("WHILE");
    }

    private boolean matchesDelimiter(String piece) throws IOException {
        int tailAppended;
        if (mssqlGoBoundary && "GO".equalsIgnoreCase(piece) && isGoLineStart(piece)
            && (tailAppended = resolveGoBoundary()) >= 0) {
            matchedDelimiterLength = piece.length() + tailAppended;
            if (lastTerminatorChar != -1) {
                terminatorConsumed = true;
            }
            mergeAccumulator.setLength(0);
            batchBoundaryPending = true;
            return true;
        }
        if (endDelimiter.length() == 1) {
            return matchesSingleCharDelimiter(piece);
        }
        return matchesMultiCharDelimiter(piece);
    }

    /** Whether GO starts its line (or is preceded only by blanks, unless {@link #goAtLineStartOnly}). */
    private boolean isGoLineStart(String piece) {
        if (!goAtLineStartOnly) {
            return isLineCleanPrefix(piece);
        }
        int start = current.length() - piece.length();
        int before = start > 0 ? current.charAt(start - 1) : charBeforeCurrent;
        return before == -1 || isLineEnd(before);
    }

    /** Whether only spaces and tabs precede {@code piece} on its line. */
    private boolean isLineCleanPrefix(String piece) {
        for (int i = current.length() - piece.length(); i > 0; i--) {
            char c = current.charAt(i - 1);
            if (c == '\n' || c == '\r') {
                return true;
            }
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether the rest of the GO line makes it a boundary. Returns the number of chars
     * appended to {@link #current} as part of the delimiter, or {@code -1} when it is no boundary.
     */
    private int resolveGoBoundary() throws IOException {
        if (lastTerminatorChar == -1) {
            return 0;
        }
        if (isLineEnd(lastTerminatorChar)) {
            current.append((char) lastTerminatorChar);
            return 1;
        }
        if (handBackSemicolonAfterGo(lastTerminatorChar)) {
            return 0;
        }
        if (lastTerminatorChar != ' ' && lastTerminatorChar != '\t' && !startsGoLineComment(lastTerminatorChar)) {
            return -1;
        }
        String tail = peekGoBoundaryTail((char) lastTerminatorChar);
        if (tail == null) {
            return -1;
        }
        return appendGoLine(tail);
    }

    /** Appends the GO line's tail, or hands a trailing comment back to the next statement. */
    private int appendGoLine(String tail) {
        boolean keepComment = goLineCommentPending;
        goLineCommentPending = false;
        if (!keepComment) {
            current.append((char) lastTerminatorChar).append(tail);
            return 1 + tail.length();
        }
        if (startsGoLineComment(lastTerminatorChar)) {
            pushbackString((char) lastTerminatorChar + tail);
            return 0;
        }
        int kept = Math.max(goCountEnd, 0);
        pushbackString(tail.substring(kept));
        current.append((char) lastTerminatorChar).append(tail, 0, kept);
        return 1 + kept;
    }

    private static boolean startsGoLineComment(int ch) {
        return ch == '-' || ch == '/';
    }

    /** Reads the rest of a GO line into {@link #peekTail}; returns {@code null} (and pushes back) when it is no GO line. */
    private String peekGoBoundaryTail(char terminator) throws IOException {
        peekTail.setLength(0);
        goCountStart = -1;
        goCountEnd = -1;
        GoLineTail tail = startsGoLineComment(terminator) ? commentTail(terminator) : scanGoLineTail();
        if (tail == GoLineTail.NOT_A_GO_LINE) {
            pushbackString(peekTail);
            return null;
        }
        goLineCommentPending = tail == GoLineTail.COMMENT && keepsGoLineCommentForNextStatement();
        reportRepeatCount();
        return peekTail.toString();
    }

    private void reportRepeatCount() {
        if (goRepeatCountListener != null && goCountStart >= 0) {
            goRepeatCountListener.accept(peekTail.substring(goCountStart, goCountEnd), batchIndex);
        }
    }

    private enum GoLineTail {
        NOT_A_GO_LINE,
        BLANK,
        COMMENT
    }

    /** Scans the rest of a GO line: blanks, an optional repeat count, and an optional comment. */
    private GoLineTail scanGoLineTail() throws IOException {
        boolean inCount = false;
        boolean afterCount = false;
        for (int ch = readNextChar(); ch != -1; ch = readNextChar()) {
            if (handBackSemicolonAfterGo(ch)) {
                return GoLineTail.BLANK;
            }
            if (isLineEnd(ch)) {
                appendLineEnd(peekTail, ch);
                return GoLineTail.BLANK;
            }
            peekTail.append((char) ch);
            if (ch == ' ' || ch == '\t') {
                afterCount |= inCount;
                continue;
            }
            if (ch < '0' || ch > '9' || afterCount || goAtLineStartOnly) {
                if (startsGoLineComment(ch)) {
                    return commentTail((char) ch);
                }
                return GoLineTail.NOT_A_GO_LINE;
            }
            recordCountDigit();
            inCount = true;
        }
        return GoLineTail.BLANK;
    }

    private void recordCountDigit() {
        if (goCountStart < 0) {
            goCountStart = peekTail.length() - 1;
        }
        goCountEnd = peekTail.length();
    }

    private GoLineTail commentTail(char opener) throws IOException {
        return goLineEndsInComments(opener) ? GoLineTail.COMMENT : GoLineTail.NOT_A_GO_LINE;
    }

    private boolean keepsGoLineCommentForNextStatement() {
        return !trailingCommentSkipEnabled;
    }

    private boolean acceptsBlockCommentOnGoLine() {
        return goAtLineStartOnly;
    }

    /** Whether the GO line continues only with comments up to its end. */
    private boolean goLineEndsInComments(char opener) throws IOException {
        for (int ch = opener; ch != -1 && !isLineEnd(ch); ch = readAfterBlockComment()) {
            int second = mayOpenGoLineComment(ch) ? readNextChar() : -1;
            if (second == -1) {
                return false;
            }
            peekTail.append((char) second);
            if (ch == '-' && second == '-') {
                appendRestOfLine(peekTail);
                return true;
            }
            if (ch != '/' || second != '*' || !consumeBlockCommentBody(peekTail)) {
                return false;
            }
        }
        return true;
    }

    private boolean mayOpenGoLineComment(int ch) {
        return ch == '-' || ch == '/' && acceptsBlockCommentOnGoLine();
    }

    /** Reads past blanks after a block comment, keeping everything read in {@link #peekTail}. */
    private int readAfterBlockComment() throws IOException {
        int ch;
        for (ch = readNextChar(); ch == ' ' || ch == '\t'; ch = readNextChar()) {
            peekTail.append((char) ch);
        }
        if (isLineEnd(ch)) {
            appendLineEnd(peekTail, ch);
        } else if (ch != -1) {
            peekTail.append((char) ch);
        }
        return ch;
    }

    private void appendRestOfLine(StringBuilder buffer) throws IOException {
        for (int ch = readNextChar(); ch != -1; ch = readNextChar()) {
            if (isLineEnd(ch)) {
                appendLineEnd(buffer, ch);
                return;
            }
            buffer.append((char) ch);
        }
    }

    /** Appends a line end, taking the {@code \n} of a CRLF pair along. */
    private void appendLineEnd(StringBuilder buffer, int lineEnd) throws IOException {
        buffer.append((char) lineEnd);
        if (lineEnd != '\r') {
            return;
        }
        int following = readNextChar();
        if (following == '\n') {
            buffer.append('\n');
            return;
        }
        if (following != -1) {
            pushbackString(String.valueOf((char) following));
        }
    }

    /** With {@link #goAtLineStartOnly}, a {@code ;} after GO is handed back to the stream. */
    private boolean handBackSemicolonAfterGo(int ch) {
        if (ch == ';' && goAtLineStartOnly) {
            pushbackString(";");
            return true;
        }
        return false;
    }

    /** A {@code /} punctuation token with only blanks before it on its line (Oracle). */
    private boolean isOracleSlashCandidate(String token, TokenType type) {
        return enableOraclePlSqlHeuristics && type == TokenType.PUNCTUATION && "/".equals(token)
            && isLineCleanPrefix(token);
    }

    private String consumeSlashTerminator(String token, String tail) {
        current.append(tail);
        matchedDelimiterLength = token.length() + tail.length();
        resetPlsqlBlockState();
        return extractStatement();
    }

    /**
     * Peeks the rest of the {@code /} line: returns it when it holds only blanks up to a line
     * end or the end of input, else pushes it back and returns {@code null}.
     */
    private String peekSlashTerminatorTail() throws IOException {
        peekTail.setLength(0);
        int c;
        while ((c = readNextChar()) != -1) {
            char ch = (char) c;
            peekTail.append(ch);
            if (ch == '\n') {
                return peekTail.toString();
            }
            if (ch == ' ' || ch == '\t' || ch == '\r') {
                continue;
            }
            pushbackString(peekTail);
            return null;
        }
        return peekTail.toString();
    }

    private void resetPlsqlBlockState() {
        exitPlsqlDdlBlock();
        plsqlClosingSemicolonPending = false;
        inDeclarePrologue = false;
        beginEndDepth = 0;
        caseDepth = 0;
        beginPending = false;
        endPending = false;
        endConversationPending = false;
        beginLabelPending = false;
        beginNamePending = false;
        inLoopHeader = false;
        declarePending = false;
        declareTokenTwoCheck = false;
        typeBodyPending = false;
        createPrefixScan = -1;
        mergeAccumulator.setLength(0);
    }

    /**
     * Common case: compare only the current token against a single-char endDelimiter. A {@code /}
     * delimiter only counts after a token ending in a newline.
     */
    private boolean matchesSingleCharDelimiter(String token) {
        if ("/".equals(endDelimiter) && previousToken != null && !previousToken.endsWith("\n")) {
            return false;
        }
        if (endDelimiter.equalsIgnoreCase(token)) {
            matchedDelimiterLength = endDelimiter.length();
            return true;
        }
        return false;
    }

    /**
     * Accumulates successive tokens, in case the endDelimiter spans more than one token.
     */
    private boolean matchesMultiCharDelimiter(String token) {
        if (endDelimiter.equalsIgnoreCase(token)) {
            matchedDelimiterLength = token.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        String candidate = mergeAccumulator.toString() + token;
        if (endDelimiter.equalsIgnoreCase(candidate)) {
            matchedDelimiterLength = candidate.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        if (lowerRoot(endDelimiter).startsWith(lowerRoot(candidate))) {
            mergeAccumulator.append(token);
            return false;
        }

        // The run is neither the full delimiter nor a prefix of it: start a fresh run at this token.
        mergeAccumulator.setLength(0);
        if (lowerRoot(endDelimiter).startsWith(lowerRoot(token))) {
            mergeAccumulator.append(token);
        }

        if (matchesDelimiterPattern(token)) {
            matchedDelimiterLength = patternWindowToken.length() + token.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        // Join the previous token with this one: whitespace followed by the delimiter.
        if (previousToken != null && whitespacePrefixedDelimiterMatch(previousToken + token)) {
            matchedDelimiterLength = previousToken.length() + token.length();
            mergeAccumulator.setLength(0);
            return true;
        }

        return false;
    }

    private static String lowerRoot(String value) {
        return value.toLowerCase(Locale.ROOT);
    }

    /** Regex delimiter: the pattern window plus this token must match the delimiter pattern. */
    private boolean matchesDelimiterPattern(String token) {
        return delimiterMatcher != null && patternWindowAdjoins(token)
            && !continuesOssIdentifier(token) && !leftToSlashRule(token)
            && delimiterMatcher.reset(boundedWindow() + token).matches();
    }

    /** A word token ended by {@code .}, {@code $}, {@code @} or {@code #} is part of a longer identifier. */
    private boolean continuesOssIdentifier(String piece) {
        return isWordChar(piece.charAt(piece.length() - 1)) && lastTerminatorChar != -1
            && ".$@#".indexOf(lastTerminatorChar) >= 0;
    }

    /** Under Oracle heuristics a {@code /} is decided by the slash-terminator rule. */
    private boolean leftToSlashRule(String token) {
        return enableOraclePlSqlHeuristics && "/".equals(token);
    }

    /** The pattern window, with a long whitespace-only window cut to its last {@link #MAX_BLANK_WINDOW} chars. */
    private String boundedWindow() {
        int length = patternWindowToken.length();
        if (length <= MAX_BLANK_WINDOW || !isRegexWhitespace(patternWindowToken)) {
            return patternWindowToken;
        }
        return patternWindowToken.substring(length - MAX_BLANK_WINDOW);
    }

    private static boolean isRegexWhitespace(String value) {
        for (int i = 0; i < value.length(); i++) {
            if (" \t\n\u000b\f\r".indexOf(value.charAt(i)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Whether the pattern window ends exactly where {@code piece} starts in {@link #current}. */
    private boolean patternWindowAdjoins(String piece) {
        return patternWindowToken != null
            && patternWindowEnd == current.length() - piece.length()
            && patternWindowEnd >= patternWindowToken.length();
    }

    /** Whether {@code combined} is whitespace followed by the endDelimiter, ignoring case. */
    private boolean whitespacePrefixedDelimiterMatch(String combined) {
        if (combined.length() < endDelimiter.length()) {
            return false;
        }
        int delimStart = combined.length() - endDelimiter.length();
        if (!combined.regionMatches(true, delimStart, endDelimiter, 0, endDelimiter.length())) {
            return false;
        }
        for (int i = 0; i < delimStart; i++) {
            if (!Character.isWhitespace(combined.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public int getLastDelimiterLineEnds() {
        return lastDelimiterLineEnds;
    }

    private String extractStatement() {
        emissionBatchIndex = batchIndex;
        captureRawRegion();
        int delimiterStart = current.length() - matchedDelimiterLength;
        int contentEnd = contentEndBefore(delimiterStart);
        lastDelimiterLineEnds = countLineEnds(contentEnd, current.length());
        return trimAndExtract(delimiterStart);
    }

    /** End of the statement content before {@code contentEnd}, skipping chars {@code <= ' '}. */
    private int contentEndBefore(int contentEnd) {
        while (contentEnd > 0 && current.charAt(contentEnd - 1) <= ' ') {
            contentEnd--;
        }
        return contentEnd;
    }

    private int countLineEnds(int from, int toExclusive) {
        int count = 0;
        for (int i = from; i < toExclusive; i++) {
            if (current.charAt(i) == '\n') {
                count++;
            }
        }
        return count;
    }

    /** Records the raw statement text; a GO delimiter is left out. */
    private void captureRawRegion() {
        if (!trackBatches) {
            return;
        }
        int end = batchBoundaryPending ? current.length() - matchedDelimiterLength : current.length();
        pendingRawText = (end > 0) ? current.substring(0, end) : null;
    }

    /** Returns the trimmed text before {@code to} ({@code null} when blank) and clears {@link #current}. */
    private String trimAndExtract(int to) {
        int start = 0;
        while (start < to && isTrimmable(current.charAt(start))) {
            start++;
        }
        while (to > start && isTrimmable(current.charAt(to - 1))) {
            to--;
        }
        String stmt = (to > start) ? current.substring(start, to) : null;
        hostLanguageStatement = false;
        if (current.length() > 0) {
            charBeforeCurrent = current.charAt(current.length() - 1);
        }
        current.setLength(0);
        return stmt;
    }

    private boolean isTrimmable(char c) {
        return c <= ' ' || bomTrimEnabled && c == BYTE_ORDER_MARK;
    }

    /** True when not nested inside quotes, comments, or a dialect block. */
    private boolean atTopLevel() {
        return !inSingleQuote && !inDoubleQuote && !inLineComment && !inBlockComment
            && !inBracketedIdentifier && !qQuoteOpenerPending && !inQQuote && !inDollarQuote
            && beginEndDepth == 0 && !inDeclarePrologue && !inPlsqlDdlBlock
            && !plsqlClosingSemicolonPending;
    }

    private char previousChar() {
        return current.length() > 0 ? current.charAt(current.length() - 1) : 0;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
