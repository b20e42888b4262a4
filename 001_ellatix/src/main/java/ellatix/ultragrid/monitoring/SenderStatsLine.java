/*
 * Turns one sender stats line into immutable counters. The StatsLine constructor finds bufferId
 * and timestamp by label, then this constructor reads the remaining values by position from the
 * space-split text.
 */
package ellatix.ultragrid.monitoring;

import java.io.Serializable;
import java.util.UUID;

public class SenderStatsLine extends StatsLine implements Serializable {
    
    public final long droppedFrames;
    public final long nanoPerFrameNetwork;
    public final long nanoPerFrameExpected;
    public final long sentBytes;
    public final long sentBytesTotal;
    /**
     * Redeclared here, hiding StatsLine.timestamp for code that holds a StatsLine reference.
     */
    public final long timestamp;
    public final long nanoPerFrameCompress;
    public final UUID targetUuid;
    public final int targetPort;    
    
    public SenderStatsLine(String line, UUID targetUuid, int targetPort) {
        super(line);
        // Only "stats" is tested, yet six characters are dropped, which also removes the following
        // space; a line that is exactly "stats" makes substring throw.
        if (line.startsWith("stats")) {
            line = line.substring(6);
        }
        // Values sit at odd positions 3 to 15, so at least 16 tokens are needed.
        String[] chunks = line.split(" ");
        this.droppedFrames = Long.decode(chunks[3]);
        this.nanoPerFrameNetwork = Long.decode(chunks[5]);
        this.nanoPerFrameExpected = Long.decode(chunks[7]);
        this.sentBytes = Long.decode(chunks[9]);
        this.sentBytesTotal = Long.decode(chunks[11]);
        this.timestamp = Long.decode(chunks[13]);
        // For example, a token of 25 becomes 25000000.
        this.nanoPerFrameCompress = Long.decode(chunks[15]) * 1000000; //UltraGrid output is in millisecond, therefore convert to nanosecond
        this.targetUuid = targetUuid;
        this.targetPort = targetPort;
    }

    @Override
    public String toString() {
        return "stats bufferId " + bufferId + " droppedFrames " + droppedFrames + " nanoPerFrameCompress " + nanoPerFrameCompress + " nanoPerFrameNetwork " + nanoPerFrameNetwork + " nanoPerFrameExpected " + nanoPerFrameExpected + " sentBytes " + sentBytes + " sentBytesTotal " + sentBytesTotal + " timestamp " + timestamp;
    }
    
}
