package liquibase.license.pro.tracking;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import liquibase.exception.UnexpectedLiquibaseException;

/**
 * SHA-256 digests as lower-case hex.
 */
final class Sha256 {

    private Sha256() {
    }

    /**
     * The 64-character lower-case hex SHA-256 of the UTF-8 bytes of the value.
     */
    static String hex(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new UnexpectedLiquibaseException("This JVM has no SHA-256 message digest", e);
        }
    }
}
