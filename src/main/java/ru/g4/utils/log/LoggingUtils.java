/*
 * Static, non-instantiable helper that turns a throwable's printed stack trace, causes included,
 * into a string for logging.
 */
package ru.g4.utils.log;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LoggingUtils {

    private LoggingUtils() {
    }

    /**
     * @return стек вызовов исключения в виде строки
     */
    public static String dumpThrowable(Throwable e) {
        final StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
