// Stand-in for a class of the licence library the first commit was compiled against; it refuses every licence
package net.java.truelicense.core;

/**
 * Failure of a licence manager operation.
 */
public class t extends Exception {

    public t(String message) {
        super(message);
    }
}
