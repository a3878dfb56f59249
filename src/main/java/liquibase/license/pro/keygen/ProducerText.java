package liquibase.license.pro.keygen;

import java.util.regex.Pattern;

/**
 * Cleans text supplied by a licence producer before it is printed.
 */
public final class ProducerText {

    /**
     * ANSI escape sequences: control sequences, operating system commands and two-character escapes.
     */
    private static final Pattern ANSI_ESCAPE = Pattern.compile(
            "\\u001B\\[[0-?]*[ -/]*[@-~]|\\u001B\\][^\\u0007\\u001B]*(?:\\u0007|\\u001B\\\\)?|\\u001B[@-_]?");

    private ProducerText() {
    }

    /**
     * Drops ANSI escape sequences and turns every other control character, line breaks and tabs included, into a
     * space, so that one value stays on one line. Null gives null; the result may be blank.
     */
    public static String safe(String text) {
        if (text == null) {
            return null;
        }
        String plain = ANSI_ESCAPE.matcher(text).replaceAll("");
        StringBuilder out = new StringBuilder(plain.length());
        plain.codePoints().forEach(c -> out.appendCodePoint(Character.isISOControl(c) ? ' ' : c));
        return out.toString();
    }
}
