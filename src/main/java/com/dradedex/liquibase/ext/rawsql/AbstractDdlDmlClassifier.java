package com.dradedex.liquibase.ext.rawsql;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Classifies a statement by its leading words, with an optional dialect hook first, and derives
 * repeatable-object ids. Subclasses supply the upper-cased keyword sets.
 */
public abstract class AbstractDdlDmlClassifier implements DdlDmlClassifier {

  // Words that, directly after BEGIN, mark a transaction (or dialog/conversation) opener rather
  // than a block.
  private static final Set<String> BEGIN_TRANSACTION_FOLLOWERS =
      unmodifiableUpper("TRANSACTION", "TRAN", "TRANS", "DIALOG", "CONVERSATION", "DISTRIBUTED");

  // Number of leading words read when classifying a statement.
  private static final int MAX_LOOKAHEAD_TOKENS = 6;

  // Clauses that may follow a package or type name. A BODY followed by one of these is the
  // object's name rather than the body marker.
  private static final Set<String> CLAUSES_AFTER_NAME =
      unmodifiableUpper("AS", "IS", "UNDER", "AUTHID", "FORCE", "OID", "ACCESSIBLE", "SHARING",
          "DEFAULT");

  // Length of the hex fingerprint appended to an id when any name part contained a character
  // outside the a-z 0-9 _ $ # charset.
  private static final int REPLACED_NAME_FINGERPRINT_LENGTH = 8;

  // Maximum length of a generated changeSet id.
  static final int MAX_CHANGESET_ID_LENGTH = 255;

  // Length of the hex fingerprint ending a capped id.
  private static final int ID_FINGERPRINT_LENGTH = 12;

  /**
   * Lazily built union. A racing first call only builds an equal set twice, and volatile makes the
   * published set visible. The keyword sets are read once, so they must not change afterwards.
   */
  private volatile Set<String> statementStartKeywords;

  @Override
  public StatementType classify(String sql) {
    if (sql == null) {
      return StatementType.UNRECOGNIZED;
    }
    String[] head = firstTokens(sql, MAX_LOOKAHEAD_TOKENS, nestsBlockComments());
    // Empty input, or input with only comments, punctuation or numbers, has no words.
    if (head.length == 0) {
      return StatementType.UNRECOGNIZED;
    }
    // Order matters: the dialect hook, then the BEGIN/SET lookahead, then the first-word lookup.
    StatementType special = dialectSpecificClassification(head);
    if (special != null) {
      return special;
    }
    StatementType disambiguated = classifyByLookahead(sql, head);
    if (disambiguated != null) {
      return disambiguated;
    }
    return classifyByFirstToken(head[0]);
  }

  /**
   * Dialect-specific classification hook, consulted before the generic path. Returns the
   * classification, or {@code null} for the generic path. The default recognizes nothing.
   *
   * @param head the leading words of the SQL, upper-cased; never empty
   * @return a {@link StatementType}, or {@code null}
   */
  protected StatementType dialectSpecificClassification(String[] head) {
    return null;
  }

  private StatementType classifyByLookahead(String sql, String[] head) {
    String first = head[0];
    String second = head.length > 1 ? head[1] : null;
    // BEGIN is decided entirely here and never reaches classifyByFirstToken. It is a transaction
    // opener only when the follower is a whole word not used as a name; otherwise it is a block.
    if ("BEGIN".equals(first)) {
      if (second != null
          && BEGIN_TRANSACTION_FOLLOWERS.contains(second)
          && !followerRunsOn(sql)
          && !beginFollowerIsName(sql)) {
        return StatementType.TRANSACTION_CONTROL;
      }
      return StatementType.PLSQL_BLOCK;
    }
    // SET TRANSACTION needs two words; SET alone falls through to the first-token lookup.
    if ("SET".equals(first) && "TRANSACTION".equals(second)) {
      return StatementType.TRANSACTION_CONTROL;
    }
    return null;
  }

  private StatementType classifyByFirstToken(String first) {
    // When a keyword is in several sets, the first check wins: DDL, then DML, then transaction
    // control, then block.
    if (ddlKeywords().contains(first)) {
      return StatementType.DDL;
    }
    if (dmlKeywords().contains(first)) {
      return StatementType.DML;
    }
    if (transactionControlKeywords().contains(first)) {
      return StatementType.TRANSACTION_CONTROL;
    }
    if (plsqlBlockStartKeywords().contains(first)) {
      return StatementType.PLSQL_BLOCK;
    }
    return StatementType.UNRECOGNIZED;
  }

  /**
   * True when the transaction word after {@code BEGIN} is used as a name, so the statement is a
   * block rather than a transaction open. Defaults to false.
   *
   * @param sql the full statement
   * @return whether the follower word is a name, not a transaction keyword
   */
  protected boolean beginFollowerIsName(String sql) {
    return false;
  }

  // True when the word after BEGIN is directly followed by a letter or digit, so it is only the
  // start of a longer word.
  private boolean followerRunsOn(String sql) {
    SqlTokenScanner.Token after = followerWord(new SqlTokenScanner(sql, nestsBlockComments()));
    // This catches the case where the scanner ends the word before a letter or digit, so "BEGIN"
    // plus a longer word is treated as a block.
    if (after == null || after.end() >= sql.length()) {
      return false;
    }
    return Character.isLetterOrDigit(sql.codePointAt(after.end()));
  }

  // True when the follower word is used as a name: an Oracle identifier character continues it,
  // something other than whitespace separates it from BEGIN, or it is followed by ':', '(' or '.'.
  protected static boolean followerUsedAsName(String sql) {
    // The scan always uses non-nesting block comments, whatever the dialect.
    SqlTokenScanner scanner = new SqlTokenScanner(sql, /* nestsBlockComments= */ false);
    SqlTokenScanner.Token follower = followerWord(scanner);
    if (follower == null) {
      return false;
    }
    if (continuesOracleIdentifier(sql, follower.end())) {
      return true;
    }
    if (commentBefore(sql, follower)) {
      return true;
    }
    SqlTokenScanner.Token afterFollower = scanner.next();
    if (afterFollower == null) {
      return false;
    }
    if (afterFollower.kind() == SqlTokenScanner.Kind.PUNCTUATION
        && ":(.".indexOf(afterFollower.text().charAt(0)) >= 0) {
      return true;
    }
    return false;
  }

  // True when the follower word, extended by any T-SQL identifier characters, is directly followed
  // by ':', i.e. it is a label.
  protected static boolean followerStartsLabel(String sql, boolean nestsBlockComments) {
    SqlTokenScanner scanner = new SqlTokenScanner(sql, nestsBlockComments);
    SqlTokenScanner.Token follower = followerWord(scanner);
    if (follower == null) {
      return false;
    }
    int pos = follower.end();
    while (pos < sql.length() && continuesTsqlIdentifier(sql.charAt(pos))) {
      pos++;
    }
    // ':' must follow immediately; any whitespace before it means the word is not a label.
    return pos < sql.length() && sql.charAt(pos) == ':';
  }

  // The BEGIN opener's transaction-keyword token (TRANSACTION, TRAN, DISTRIBUTED, ...), or null
  // for any other BEGIN form.
  private static SqlTokenScanner.Token followerWord(SqlTokenScanner scanner) {
    SqlTokenScanner.Token begin = scanner.next();
    // Both tokens are read before checking, so on success the scanner sits just after the
    // follower. followerUsedAsName relies on this when it reads the next token.
    SqlTokenScanner.Token after = scanner.next();
    if (begin == null || !begin.isWord("BEGIN")) {
      return null;
    }
    if (after == null
        || after.kind() != SqlTokenScanner.Kind.WORD
        || !BEGIN_TRANSACTION_FOLLOWERS.contains(after.text().toUpperCase(Locale.ROOT))) {
      return null;
    }
    return after;
  }

  // True when anything other than whitespace (a comment) lies between the BEGIN opener and the
  // follower token.
  private static boolean commentBefore(String sql, SqlTokenScanner.Token follower) {
    // begin is non-null here because a non-null follower means the first token was BEGIN.
    SqlTokenScanner.Token begin = new SqlTokenScanner(sql, /* nestsBlockComments= */ false).next();
    int pos = begin.end();
    while (pos < follower.start()) {
      if (!Character.isWhitespace(sql.charAt(pos))) {
        return true;
      }
      pos++;
    }
    return false;
  }

  // True when an Oracle identifier extension character directly follows the given position.
  private static boolean continuesOracleIdentifier(String sql, int end) {
    return end < sql.length() && SqlScanSupport.isOracleIdentifierExtension(sql.charAt(end));
  }

  // True when the character can continue a T-SQL identifier.
  private static boolean continuesTsqlIdentifier(char c) {
    return SqlScanSupport.isWordChar(c)
        || Character.isLetterOrDigit(c)
        || SqlScanSupport.isTsqlIdentifierExtension(c);
  }

  /**
   * The object kind keywords (e.g. {@code "procedure"}, {@code "view"}) this dialect treats as
   * repeatable named objects; {@link #repeatableObjectId(String)} matches a statement's words
   * against this set case-insensitively. The default is empty.
   */
  protected Set<String> repeatableObjectKinds() {
    return Collections.emptySet();
  }

  @Override
  public String repeatableObjectId(String sql) {
    if (!isRepeatable(sql)) {
      return null;
    }
    Set<String> kinds = repeatableObjectKinds();
    // Fails loudly rather than returning null, so a dialect that accepts repeatable statements but
    // names no kinds cannot silently produce no ids.
    if (kinds.isEmpty()) {
      throw new IllegalStateException(
          getClass().getName()
              + " accepts repeatable statements but names no repeatable object kinds;"
              + " override repeatableObjectKinds()");
    }
    return objectIdAfterKind(sql, kinds, nestsBlockComments());
  }

  /**
   * The {@code <kind>.<parts>} id of the object {@code sql} names: the first word matching
   * {@code kinds} gives the kind (package/type may become {@code _body}), followed by the
   * lowercased qualified-name parts, each reduced to a-z 0-9 {@code _ $ #}. When any part had
   * other characters, the first {@value #REPLACED_NAME_FINGERPRINT_LENGTH} SHA-256 hex chars of
   * the joined parts are appended as an extra segment. Null when no kind or no name is found.
   */
  protected static String objectIdAfterKind(String sql, Set<String> kinds, boolean nestedComments) {
    if (sql == null) {
      return null;
    }
    SqlTokenScanner scanner = new SqlTokenScanner(sql, nestedComments);
    SqlTokenScanner.Token keyword = nextKind(scanner, kinds);
    if (keyword == null) {
      return null;
    }
    // objectKind must run first: it leaves the scanner where the name starts.
    String kind = objectKind(sql, keyword, scanner);
    List<String> parts = qualifiedNameParts(sql, scanner);
    if (parts.isEmpty()) {
      return null;
    }
    return capChangeSetId(joinIdParts(kind, parts));
  }

  // Walks the scanner to the first word that is one of the given kinds, or null.
  private static SqlTokenScanner.Token nextKind(SqlTokenScanner scanner, Set<String> kinds) {
    SqlTokenScanner.Token word = scanner.next();
    while (word != null
        && (word.kind() != SqlTokenScanner.Kind.WORD
            || !kinds.contains(word.text().toUpperCase(Locale.ROOT)))) {
      word = scanner.next();
    }
    return word;
  }

  // The id base: `<kind>.<safe.part.names>`, plus one `.<fingerprint>` segment unless every part
  // was already a-z 0-9 _ $ #.
  private static String joinIdParts(String kind, List<String> parts) {
    StringBuilder id = new StringBuilder(kind);
    boolean replaced = false;
    for (String p : parts) {
      String safe = asciiIdPart(p);
      replaced |= !safe.equals(p);
      id.append('.').append(safe);
    }
    if (replaced) {
      // The fingerprint hashes the parts as lowercased but before replacement, so names that
      // collapse to the same safe text still differ: ["hr","my table"] and ["hr","my-table"] both
      // give "view.hr.my_table", each followed by its own 8 hex chars.
      id.append('.').append(sha256Hex(String.join(".", parts)), 0, REPLACED_NAME_FINGERPRINT_LENGTH);
    }
    return id.toString();
  }

  // The lowercased kind; a package or type followed by BODY and then a name becomes
  // `<kind>_body`, leaving the scanner after BODY. Otherwise the scanner is left after the kind.
  private static String objectKind(
      String sql, SqlTokenScanner.Token keyword, SqlTokenScanner scanner) {
    String kind = keyword.text().toLowerCase(Locale.ROOT);
    if (!kind.equals("package") && !kind.equals("type")) {
      return kind;
    }
    int checkpoint = scanner.position();
    SqlTokenScanner.Token body = scanner.next();
    if (body != null && body.isWord("BODY") && startsName(sql, scanner.next())) {
      // On success the scanner is rewound to just after BODY, so that qualifiedNameParts re-reads
      // the name that startsName consumed. On failure, as in "PACKAGE body AS", BODY itself is
      // read as the name, giving "package.body".
      scanner.reset(body.end());
      return kind + "_body";
    }
    scanner.reset(checkpoint);
    return kind;
  }

  // Whether the token starts a name rather than a following clause. Delimited identifiers always
  // name; bare words listed in CLAUSES_AFTER_NAME do not.
  private static boolean startsName(String sql, SqlTokenScanner.Token token) {
    if (token == null) {
      return false;
    }
    if (token.kind() == SqlTokenScanner.Kind.DELIMITED_IDENTIFIER) {
      return true;
    }
    if (!startsUndelimitedName(sql, token.start())) {
      return false; // a bare number or symbol begins no name
    }
    // Non-word tokens that start a name, such as a substitution variable, are names even if their
    // text resembles a clause.
    return token.kind() != SqlTokenScanner.Kind.WORD
        || !CLAUSES_AFTER_NAME.contains(token.text().toUpperCase(Locale.ROOT));
  }

  // The dot-separated name parts at the scanner, lowercased with quotes stripped; the scanner is
  // left just after the last part.
  private static List<String> qualifiedNameParts(String sql, SqlTokenScanner scanner) {
    List<String> parts = new ArrayList<>();
    String part = namePart(sql, scanner);
    while (part != null) {
      parts.add(part.toLowerCase(Locale.ROOT));
      int checkpoint = scanner.position();
      SqlTokenScanner.Token dot = scanner.next();
      if (dot == null || !dot.isPunctuation('.')) {
        scanner.reset(checkpoint);
        break;
      }
      part = namePart(sql, scanner);
    }
    return parts;
  }

  // One name part as written (quotes stripped), or null when no name starts here.
  private static String namePart(String sql, SqlTokenScanner scanner) {
    int checkpoint = scanner.position();
    SqlTokenScanner.Token token = scanner.next();
    if (token != null && token.kind() == SqlTokenScanner.Kind.DELIMITED_IDENTIFIER) {
      // Unterminated/malformed delimiters may be shorter than two characters.
      return token.text().length() >= 2 ? token.text().substring(1, token.text().length() - 1) : "";
    }
    if (token != null && startsUndelimitedName(sql, token.start())) {
      // The end comes from the raw text rather than the token, so substitution variables and T-SQL
      // extension characters join one part. For example, "${env}_tab" is one part, made safe as
      // "$_env__tab".
      int end = undelimitedNameEnd(sql, token.start());
      scanner.reset(end);
      return sql.substring(token.start(), end);
    }
    scanner.reset(checkpoint);
    return null;
  }

  // An undelimited name starts with a letter, '_', '#' or a substitution variable.
  private static boolean startsUndelimitedName(String sql, int start) {
    int cp = sql.codePointAt(start);
    return Character.isLetter(cp)
        || cp == '_'
        || cp == '#'
        || substitutionVariableEnd(sql, start) > start;
  }

  private static int undelimitedNameEnd(String sql, int pos) {
    while (pos < sql.length()) {
      int substitutionEnd = substitutionVariableEnd(sql, pos);
      if (substitutionEnd > pos) {
        pos = substitutionEnd;
        continue;
      }
      int cp = sql.codePointAt(pos);
      if (Character.isLetterOrDigit(cp) || cp == '_') {
        pos += Character.charCount(cp);
        continue;
      }
      // T-SQL identifier extension characters also continue the name.
      if (Character.isBmpCodePoint(cp) && SqlScanSupport.isTsqlIdentifierExtension((char) cp)) {
        // Only BMP code points are tested, because the extension check takes a char.
        pos += 1;
        continue;
      }
      break;
    }
    return pos;
  }

  /**
   * The position just past any substitution variable starting at {@code pos}, or {@code pos} when
   * none starts there. {@code ${..}} and {@code $(..)} end at their closing bracket (or are not
   * variables when unclosed); {@code &v} and {@code &&v} end after their word characters and an
   * optional trailing dot.
   */
  private static int substitutionVariableEnd(String sql, int pos) {
    if (sql.startsWith("${", pos) || sql.startsWith("$(", pos)) {
      int close = sql.indexOf(sql.charAt(pos + 1) == '{' ? '}' : ')', pos + 2);
      // An unclosed "${" or "$(" is not a variable, so a name cannot run to the end of the input.
      return close < 0 ? pos : close + 1;
    }
    if (sql.charAt(pos) != '&') {
      return pos;
    }
    // The trailing dot is eaten as part of the variable, so "&&own.emp" stays one name part
    // instead of splitting into qualifier "&&own" and "emp". A lone '&' also counts as a
    // one-character variable.
    int i = sql.startsWith("&&", pos) ? pos + 2 : pos + 1;
    while (i < sql.length() && SqlScanSupport.isWordChar(sql.charAt(i))) {
      i++;
    }
    if (i < sql.length() && sql.charAt(i) == '.') {
      return i + 1;
    }
    return i;
  }

  // Each a-z 0-9 _ $ # character as itself, the rest as '_'.
  private static String asciiIdPart(String part) {
    StringBuilder sb = new StringBuilder(part.length());
    part.codePoints()
        .forEach(
            c -> {
              boolean keep =
                  (c >= 'a' && c <= 'z')
                      || (c >= '0' && c <= '9')
                      || c == '_'
                      || c == '$'
                      || c == '#';
              // Only ASCII that is kept is cast. Any other code point, including a supplementary
              // one, becomes a single '_'.
              sb.append(keep ? (char) c : '_');
            });
    return sb.toString();
  }

  // Shortens a too-long generated id to 242 chars + '.' + 12 hex = 255 chars, deterministic.
  static String capChangeSetId(String id) {
    if (id.length() <= MAX_CHANGESET_ID_LENGTH) {
      return id;
    }
    String hash = sha256Hex(id).substring(0, ID_FINGERPRINT_LENGTH);
    // 255 - 12 - 1 = 242. A 300-char id keeps its first 242 chars, then '.', then 12 hex chars of
    // the full id's hash, so ids that share a long prefix still differ.
    int max = MAX_CHANGESET_ID_LENGTH - ID_FINGERPRINT_LENGTH - 1;
    return id.substring(0, max) + "." + hash;
  }

  // 64 lowercase hex chars of the SHA-256 digest of the UTF-8 text.
  private static String sha256Hex(String id) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8));
      // HexFormat.of() gives lowercase hex, 64 chars for the 32-byte digest.
      return HexFormat.of().formatHex(digest);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 is unavailable", e);
    }
  }

  @Override
  public Set<String> statementStartKeywords() {
    Set<String> result = statementStartKeywords;
    if (result == null) {
      Set<String> all = new HashSet<>();
      all.addAll(ddlKeywords());
      all.addAll(dmlKeywords());
      all.addAll(transactionControlKeywords());
      all.addAll(plsqlBlockStartKeywords());
      all.addAll(nonClassifyingStatementStartKeywords());
      // BEGIN is resolved by lookahead, so it may be absent from every keyword set; it is still a
      // statement start.
      all.add("BEGIN");
      result = Collections.unmodifiableSet(all);
      statementStartKeywords = result;
    }
    return result;
  }

  /**
   * Keywords that start a statement but are not used by {@link #classify}. The default is empty.
   */
  protected Set<String> nonClassifyingStatementStartKeywords() {
    return Collections.emptySet();
  }

  /** DDL statement-starting keywords for this dialect, upper-cased. */
  protected abstract Set<String> ddlKeywords();

  /** DML / query statement-starting keywords for this dialect, upper-cased. */
  protected abstract Set<String> dmlKeywords();

  /** Transaction-control statement-starting keywords for this dialect, upper-cased. */
  protected abstract Set<String> transactionControlKeywords();

  /**
   * PL/SQL block-starting keywords for this dialect, upper-cased. {@code BEGIN} is handled by the
   * lookahead in {@link #classify}.
   */
  protected abstract Set<String> plsqlBlockStartKeywords();

  /**
   * The first two words of {@code statement}, in order, stopping after two or end-of-input -- a
   * lightweight lookahead peek. For a CTE this yields {@code [WITH, ...]}.
   *
   * @param statement the SQL statement, never null
   * @return the first one or two tokens, upper-cased, in order
   */
  static String[] firstTwoTokens(String statement) {
    return firstTokens(statement, 2);
  }

  /**
   * The first {@code limit} words of {@code statement}, upper-cased -- the shared scanner is the
   * single source of comment- and string-stripping, so a keyword hidden inside one never
   * masquerades.
   */
  protected static String[] firstTokens(String statement, int limit) {
    return firstTokens(statement, limit, false);
  }

  protected static String[] firstTokens(String statement, int limit, boolean nestsBlockComments) {
    List<String> words = new ArrayList<>(limit);
    SqlTokenScanner scanner = new SqlTokenScanner(statement, nestsBlockComments);
    // Punctuation and numbers do not count toward the limit; at most limit words are collected.
    for (SqlTokenScanner.Token token = scanner.next();
        token != null && words.size() < limit;
        token = scanner.next()) {
      if (token.kind() == SqlTokenScanner.Kind.PUNCTUATION) {
        continue;
      }
      // Numbers are skipped like punctuation.
      if (token.kind() == SqlTokenScanner.Kind.NUMBER) {
        continue;
      }
      // Other tokens keep their scanned text, so a delimited identifier keeps its quotes and
      // matches no keyword.
      words.add(token.text().toUpperCase(Locale.ROOT));
    }
    return words.toArray(new String[0]);
  }

  /** Builds an immutable, upper-cased set from literal keywords, so the sets match regardless of source case. */
  protected static Set<String> unmodifiableUpper(String... keywords) {
    Set<String> set = new HashSet<>();
    for (String keyword : keywords) {
      // Locale.ROOT keeps the casing independent of the default locale, such as Turkish dotted and
      // dotless i.
      set.add(keyword.toUpperCase(Locale.ROOT));
    }
    return Collections.unmodifiableSet(set);
  }
}
