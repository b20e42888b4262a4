package ellatix.core.utils;

import java.io.IOException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Sets up log4j: INFO and above to the console. Calling it again does nothing.
 */
public class MyLogger {

    private static boolean configured = false;

    public static synchronized void setup() throws IOException {
        // Another run would add a second appender and print every line twice.
        if (configured) {
            return;
        }
        configured = true;
        Logger root = Logger.getRootLogger();
        root.setLevel(Level.INFO);
        // Time of day with milliseconds, level padded to 5, thread, and the last segment of the
        // logger name.
        root.addAppender(new ConsoleAppender(new PatternLayout("%d{HH:mm:ss,SSS} %-5p [%t] %c{1} - %m%n")));
    }
}
