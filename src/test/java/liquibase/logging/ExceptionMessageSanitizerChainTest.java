package liquibase.logging;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/** Credential masking through the scope's chain and the sanitizer the host's service locator finds. */
class ExceptionMessageSanitizerChainTest {

    private static final String[][] ROWS = {
            {"CREATE USER bob IDENTIFIED BY 'secret1'", "CREATE USER bob IDENTIFIED BY '*****'"},
            {"CREATE USER bob IDENTIFIED WITH mysql_native_password BY 'pw2'",
                    "CREATE USER bob IDENTIFIED WITH mysql_native_password BY '*****'"},
            {"CREATE LOGIN x IDENTIFIED BY N'pw6'", "CREATE LOGIN x IDENTIFIED BY N'*****'"},
            {"ALTER USER bob PASSWORD = abc123 ;", "ALTER USER bob PASSWORD = ***** ;"},
            {"ALTER ROLE r WITH PASSWORD 'pw3'", "ALTER ROLE r WITH PASSWORD '*****'"},
            {"ALTER USER u PASSWORD $q$dollar$q$", "ALTER USER u PASSWORD $q$*****$q$"},
            {"SET PASSWORD FOR 'u'@'h' = 'pw4'", "SET PASSWORD FOR 'u'@'h' = '*****'"},
            {"conn DB_PASSWORD=xyz next", "conn DB_PASSWORD=***** next"},
            {"x api_token=tok123, y", "x api_token=*****, y"},
            {"Server=h;PWD=s3cr3t;db=x", "Server=h;PWD=*****;db=x"},
            {"CREDENTIALS = (AWS_SECRET_KEY 'sk')", "CREDENTIALS = (AWS_SECRET_KEY '*****')"},
            {"WITH MASTER_KEY = mk1", "WITH MASTER_KEY = *****"},
            {"{\"password\": \"pw5\", \"user\": \"u\"}", "{\"password\": \"*****\", \"user\": \"u\"}"},
            {"IDENTIFIED BY 'unterminated rest\nnext line", "IDENTIFIED BY '*****'\nnext line"},
            {"select 'password' from t", "select 'password' from t"},
            {"jdbc:postgresql://user:pass@host:5432/db", "jdbc:postgresql://*****:*****@host:5432/db"},
            {"https://a@b.c/x", "https://a@b.c/x"},
            // doubled quotes or backslashes make the close uncertain: masked to the end of the line
            {"IDENTIFIED BY 'a''b' rest\nnext", "IDENTIFIED BY '*****'\nnext"},
            {"IDENTIFIED BY 'a\\'b' rest\nnext", "IDENTIFIED BY '*****'\nnext"},
            // an escaped quote moves the close to a later line, which is masked to its end
            {"IDENTIFIED BY 'a\\'\nb' tail\nnext", "IDENTIFIED BY '*****'\nnext"},
    };

    @Test
    void masksCredentialsInStackTraceText() {
        for (String[] row : ROWS) {
            assertEquals(row[1], ExceptionMessageSanitizerChain.sanitize(row[0]), row[0]);
        }
        assertNull(ExceptionMessageSanitizerChain.sanitize((String) null));
    }
}
