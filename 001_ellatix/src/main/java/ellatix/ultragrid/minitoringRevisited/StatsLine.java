/*
 * Parses bufferId and timestamp, the two values every stats line carries, each taken as the token
 * after its keyword. Subclasses run this constructor before reading their own fields.
 */
package ellatix.ultragrid.minitoringRevisited;

import java.util.Date;

public abstract class StatsLine {

    public static long getBufferId(String line) {
        int pos = line.indexOf("bufferId");
        if (pos < 0) {
            throw new IllegalArgumentException("Line does not contain bufferId");
        }
        // Only the first occurrence is used, so "bufferId 42 ..." yields 42. A non-numeric token
        // throws NumberFormatException.
        return Long.parseLong(line.substring(pos).split(" ")[1]);
    }

    /**
     * Timestamp as given in the stats line, in milliseconds.
     */
    public final long timestamp;
    public final long bufferId;

    public StatsLine(final String line) {
        this.bufferId = getBufferId(line);
        int pos = line.indexOf("timestamp");
        if (pos < 0) {
            throw new IllegalArgumentException("Line does not contain timestamp");
        }
        this.timestamp = Long.parseLong(line.substring(pos).split(" ")[1]);
    }

    @Override
    public String toString() {
        return "Stats{" + "BufferId=" + bufferId + ", timestamp=" + new Date(timestamp) + '}';
    }

}
