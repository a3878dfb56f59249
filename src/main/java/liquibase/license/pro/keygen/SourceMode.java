package liquibase.license.pro.keygen;

/**
 * Where a licence came from: a key, a local licence file, or a licence endpoint.
 */
public enum SourceMode {
    KEY,
    LOCAL_FILE,
    ENDPOINT
}
