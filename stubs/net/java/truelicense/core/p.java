// Stand-in for a class of the licence library the first commit was compiled against; it refuses every licence
package net.java.truelicense.core;

/**
 * The licence consumer manager for one subject. No licence can be verified here, so installing
 * refuses, nothing is ever installed, and loading and verifying fail.
 */
public class p {

    private final String subject;

    public p(String subject) {
        this.subject = subject;
    }

    /** Installs a licence from the source: always refused. */
    public void a(Object source) throws t {
        throw new z("The licence for '" + subject + "' cannot be verified: this build holds no licence verifier");
    }

    /** Loads the installed licence: there is none. */
    public k g() throws t {
        throw new t("No licence installed for '" + subject + "'");
    }

    /** Verifies the installed licence: there is none. */
    public void h() throws t {
        throw new t("No licence installed for '" + subject + "'");
    }

    /** Uninstalls the licence: there is none to remove. */
    public void i() throws t {
    }
}
