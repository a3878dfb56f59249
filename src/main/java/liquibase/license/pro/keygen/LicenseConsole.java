package liquibase.license.pro.keygen;

import liquibase.Scope;

/**
 * Licence messages meant for the user.
 */
final class LicenseConsole {

    /**
     * Set once the command line has applied its decorators.
     */
    private static volatile boolean commandLine;

    private LicenseConsole() {
    }

    /**
     * Shows the text to the user (the console under the command line, the log elsewhere) and logs it as a warning.
     */
    static void warn(String message) {
        Scope.getCurrentScope().getUI().sendMessage(message);
        Scope.getCurrentScope().getLog(LicenseConsole.class).warning(message);
    }

    /**
     * Records that this run was started from the command line.
     */
    static void markCommandLine() {
        commandLine = true;
    }
}
