package liquibase.license.pro;

/**
 * A licence key given as Base64 text, as handed to a licence manager for install.
 */
final class Base64Source {

    private final String key;

    Base64Source(String key) {
        this.key = key;
    }
}
