package ellatix.ultragrid.monitoring;

/**
 * A monitor analyzes a-single type-information parsed from the log (e.g., corrupted frames),
 * potentially using a history of parsed lines to validate current one.
 * If an anomalous behavior is detected, then the {@see #parseNext(T)} method
 * returns a {@code TrafficReport} for it.
 *
 */
interface ListenerModule<T extends StatsLine> {
    
    /**
     * @param parsedLine parses a new line and sends a report if there's
     * something wrong
     * @return null if the monitor does not detect any problem report w.r.t. the previous behavior or a
     * line that misbehaves
     */
    TrafficReport<T> parseNext(T parsedLine) throws StreamChangedException;
    
}
