/*
 * Loads the private key for Snowflake key-pair authentication from the PEM file named in
 * configuration, decrypting it with the configured passphrase when the file holds an encrypted
 * PKCS#8 key. A missing path, file or passphrase and any parse or decryption failure surface as
 * DatabaseException. The setting names in those messages come from authKey, so they match the
 * reference or normal connection flagged in the current scope.
 */
package com.dradedex.liquibase.ext.util;

import com.dradedex.liquibase.ext.config.LiquibaseSnowflakeConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.Security;

import liquibase.Scope;
import liquibase.exception.DatabaseException;

import net.snowflake.client.jdbc.internal.org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.jce.provider.BouncyCastleProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.PEMParser;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import net.snowflake.client.jdbc.internal.org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.InputDecryptorProvider;
import net.snowflake.client.jdbc.internal.org.bouncycastle.operator.OperatorCreationException;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import net.snowflake.client.jdbc.internal.org.bouncycastle.pkcs.PKCSException;

public class SnowflakeProJdbcConnectionUtil {
    private SnowflakeProJdbcConnectionUtil() {
    }

    public static PrivateKey getPrivateKey() throws DatabaseException  {
        String privateKeyFilePath = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PATH.getCurrentValue();
        // Only null counts as absent; throwIfNotPresent lets an empty string through.
        throwIfNotPresent(privateKeyFilePath, "For the PKI authentication type the '" + authKey("private-key-path") + "' configuration is required. Please specify the path to a valid Private Key file.");
        File privateKey = Paths.get(privateKeyFilePath).toFile();
        if (!privateKey.exists()) {
            // Passing null makes throwIfNotPresent throw unconditionally, reporting the missing
            // file.
            throwIfNotPresent(null, String.format("No files found with specified path '%s'. ", privateKeyFilePath) + "Please verify '" + authKey("private-key-path") + "' configuration.");
        }
        PrivateKeyInfo info = null;
        // Registers the Bouncy Castle provider so that the "BC" provider name used by the key
        // converter below can be resolved.
        Security.addProvider(new BouncyCastleProvider());
        try (PEMParser pemParser = new PEMParser(new FileReader(privateKey));) {
            Object object = pemParser.readObject();
            // An encrypted PKCS#8 key requires the passphrase setting, while an unencrypted
            // PrivateKeyInfo is used as read.
            if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
                PKCS8EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (PKCS8EncryptedPrivateKeyInfo) object;
                String passphrase = LiquibaseSnowflakeConfiguration.PRIVATE_KEY_FILE_PASSPHRASE.getCurrentValue();
                throwIfNotPresent(passphrase, "Used Private key is encrypted with a passphrase. Please provide one in the '" + authKey("private-key-passphrase") + "' configuration");
                InputDecryptorProvider pkcs8Prov = new JceOpenSSLPKCS8DecryptorProviderBuilder().build(passphrase.toCharArray());
                throwIfNotPresent(pkcs8Prov, "Wrong passphrase. Please provide correct passphrase in the '" + authKey("private-key-passphrase") + "' configuration");

                // Decryption failures throw PKCSException, which the catch below wraps.
                info = encryptedPrivateKeyInfo.decryptPrivateKeyInfo(pkcs8Prov);
            } else if (object instanceof PrivateKeyInfo) {
                info = (PrivateKeyInfo) (object);
            }

            return new JcaPEMKeyConverter().setProvider("BC").getPrivateKey(info);

        } catch (IOException | OperatorCreationException | PKCSException e) {
            // I/O, operator and PKCS errors are reported with one message that names both the path
            // and the passphrase settings.
            throw new DatabaseException("Unable to process private key with current configuration. Please check '" + authKey("private-key-path") + "', '" + authKey("private-key-passphrase") + "' and Private Key validity", e);
        }

    }

    public static void throwIfNotPresent(Object config, String errorMessage) throws DatabaseException {
        if (config == null) {
            throw new DatabaseException(errorMessage);
        }
    }

    public static String authKey(String suffix) {
        // Reads the scope flag "liquibase.connection.isReference", defaulting to false.
        // "private-key-path" becomes "snowflake-reference-auth-private-key-path" for reference
        // connections and "snowflake-auth-private-key-path" otherwise.
        return (Boolean.TRUE.equals(Scope.getCurrentScope().get("liquibase.connection.isReference", Boolean.FALSE)) ? "snowflake-reference-auth-" : "snowflake-auth-") + suffix;
    }
}
