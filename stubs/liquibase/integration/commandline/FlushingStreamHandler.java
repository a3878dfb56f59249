// Stand-in for a type of a newer host version that liquibase-core 4.33.0 lacks
package liquibase.integration.commandline;

import java.io.OutputStream;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

/**
 * A {@link StreamHandler} that flushes after every record, so each line reaches its stream at once.
 */
public class FlushingStreamHandler extends StreamHandler {

    public FlushingStreamHandler(OutputStream out, Formatter formatter) {
        super(out, formatter);
    }

    @Override
    public synchronized void publish(LogRecord record) {
        super.publish(record);
        flush();
    }
}
