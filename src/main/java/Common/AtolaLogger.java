/*
 * Logs a throwable's text and stack trace at WARNING level to one shared java.util.logging logger.
 */
package Common;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The service's log.
 */
public class AtolaLogger {
    private static final Logger __Logger = Logger.getLogger("ralmeLor");

    public static void Write(Throwable throwable) {
        __Logger.log(Level.WARNING, throwable.toString(), throwable);
    }
}
