// Stand-in for a class of the licence library the first commit was compiled against; it refuses every licence
package net.java.truelicense.core;

import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * An installed licence. Nothing creates one, because {@link p} installs none.
 */
public abstract class k {

    public abstract X500Principal getHolder();

    public abstract Date getNotAfter();

    public abstract String getSubject();

    public abstract String getInfo();

    public abstract Date getIssued();
}
