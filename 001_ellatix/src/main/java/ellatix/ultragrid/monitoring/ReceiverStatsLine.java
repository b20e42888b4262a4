/*
 * Turns one receiver stats line into immutable counters. The StatsLine constructor first finds
 * bufferId and timestamp by label in the raw line. This constructor then drops a leading "stats "
 * and reads the other values by position from the space-split remainder. A missing label, a
 * missing position or a non-numeric token throws, so no partly built object escapes.
 */
package ellatix.ultragrid.monitoring;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

public class ReceiverStatsLine extends StatsLine implements Serializable {
    
    public final long expectedPackets;
    public final long receivedPackets;
    public final long expectedBytes;
    public final long receivedBytes;
    public final long corrupted;
    public final long displayed;
    /**
     * Redeclared here, so it hides StatsLine.timestamp; code holding a StatsLine reference reads
     * the base value instead of this one.
     */
    public final long timestamp;
    public final long nanoPerFrameDeompress;
    public final long nanoPerFrameExpected;
    public final long reportedFrames;
    public final UUID senderUuid;
    public final int receivingPort;
    
    static ReceiverStatsLine parse(String line, UUID uuid, int receivingPort) {
        return new ReceiverStatsLine(line, uuid, receivingPort);
    }

    private ReceiverStatsLine(String line, UUID uuid, int receivingPort) {
        super(line);
        if (line.startsWith("stats ")) {
            line = line.substring(6);
        }
        Logger.getLogger(ReceiverStatsLine.class).trace(line);
        System.out.println("Received consumer line: " + line);
        // Values sit at odd positions 3 to 21, so at least 22 tokens are needed, else
        // ArrayIndexOutOfBoundsException; a doubled space adds an empty token and shifts every
        // later position.
        String[] chunks = line.split(" ");
        // Long.decode also accepts 0x, # and leading-zero octal forms, so "010" yields 8, not 10.
        expectedPackets = Long.decode(chunks[3]);
        receivedPackets = Long.decode(chunks[5]);
        expectedBytes = Long.decode(chunks[7]);
        receivedBytes = Long.decode(chunks[9]);
        corrupted = Long.decode(chunks[11]);
        displayed = Long.decode(chunks[13]);
        timestamp = Long.decode(chunks[15]);
        nanoPerFrameDeompress = Long.decode(chunks[17]);
        nanoPerFrameExpected = Long.decode(chunks[19]);        
        reportedFrames = Long.decode(chunks[21]);
        this.senderUuid = uuid;
        this.receivingPort = receivingPort;
    }

    @Override
    public String toString() {
        // Here timestamp is this class's own field, not the inherited one.
        return "stats bufferId " + bufferId + " expectedPackets " + expectedPackets + " receivedPackets " + receivedPackets + " expectedBytes " + expectedBytes + " receivedBytes " + receivedBytes + " corruptedFrames " + corrupted + " displayedFrames " + displayed + " nanoPerFrameCompress " + nanoPerFrameDeompress + " nanoPerFrameExpected " + nanoPerFrameExpected + " reportedFrames " + reportedFrames + " timestamp " + timestamp;
    }
    
}
