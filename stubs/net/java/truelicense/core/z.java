// Stand-in for a class of the licence library the first commit was compiled against; it refuses every licence
package net.java.truelicense.core;

/**
 * A licence that failed validation.
 */
public class z extends t {

    public z(String message) {
        super(message);
    }
}
