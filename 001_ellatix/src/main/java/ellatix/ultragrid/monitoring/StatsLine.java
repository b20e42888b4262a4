/*
 * Base for parsed stats lines. The constructor finds the first occurrence of each label and parses
 * the token after it as a long. It throws IllegalArgumentException when a label is absent.
 */
package ellatix.ultragrid.monitoring;

public abstract class StatsLine {

    public final long bufferId;
    public final long timestamp;

    public StatsLine(String line) {
        int pos;
        pos = line.indexOf("bufferId");
        if (pos < 0) {
            throw new IllegalArgumentException("Line does not contain bufferId");
        }
        // For "bufferId 42 x", the split gives ["bufferId","42","x"], so 42 is stored.
        this.bufferId = Long.parseLong(line.substring(pos).split(" ")[1]);
        pos = line.indexOf("timestamp");
        if (pos < 0) {
            throw new IllegalArgumentException("Line does not contain timestamp");
        }
        this.timestamp = Long.parseLong(line.substring(pos).split(" ")[1]);
    }
}
