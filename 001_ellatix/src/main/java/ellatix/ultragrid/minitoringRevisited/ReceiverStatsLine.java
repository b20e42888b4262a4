package ellatix.ultragrid.minitoringRevisited;

/**
 * Representation of a STATS RECV line
 *
 */
public class ReceiverStatsLine extends StatsLine {

    public static final String STAT_PATTERN = "stats RECV bufferId [0-9][0-9]* expectedPackets [0-9][0-9]* receivedPackets [0-9][0-9]* expectedBytes [0-9][0-9]* receivedBytes [0-9][0-9]* isCorrupted [0-9][0-9]* isDisplayed [0-9][0-9]* timestamp [0-9][0-9]* nanoPerFrameDecompress [0-9][0-9]* nanoPerFrameExpected [0-9][0-9]* reportedFrames [0-9][0-9]*";
    /**
     * Number of expected packets.
     */
    public final long packetsExpected;
    /**
     * Number of received packets.
     */
    public final long packetsReceived;
    /**
     * Number of expected bytes.
     */
    public final long bytesExpected;
    /**
     * Number of received bytes.
     */
    public final long bytesReceived;
    /**
     * Number of corrupted frames.
     */
    public final long framesCorrupted;
    /**
     * Number of displayed frames.
     */
    public final long framesDisplayed;
    /**
     * Decompress time in nanoseconds per frame.
     */
    public final long nanoPerFrameDecompress;
    /**
     * The expected time in nanoseconds per frame.
     */
    public final long nanoPerFrameExpected;
    /**
     * Number of reported frames.
     */
    public final long framesReported;

    public ReceiverStatsLine(String line) {
        super(line);
        // This check runs only when assertions are enabled. Otherwise a line in another format
        // fails later in Long.decode or with an index error.
        assert (line.matches(STAT_PATTERN)) : "Line does match the expected format: \"" + line + "\", expected \"" + STAT_PATTERN + "\"";
        // After the "stats RECV " prefix is removed, names sit at even indexes and values at odd
        // ones. For example, chunks[3] is the value after "expectedPackets".
        String[] chunks = line.substring("stats RECV ".length()).split(" ");
        // all values must be available, lines not containing these values returned by ultragrid
        // applications must be dropped
        packetsExpected = Long.decode(chunks[3]);
        packetsReceived = Long.decode(chunks[5]);
        bytesExpected = Long.decode(chunks[7]);
        bytesReceived = Long.decode(chunks[9]);
        framesCorrupted = Long.decode(chunks[11]);
        framesDisplayed = Long.decode(chunks[13]);
        // Index 15 is the timestamp value, which StatsLine already reads, and index 1 is bufferId.
        nanoPerFrameDecompress = Long.decode(chunks[17]);
        nanoPerFrameExpected = Long.decode(chunks[19]);
        framesReported = Long.decode(chunks[21]);
    }

    @Override
    public String toString() {
        String base = super.toString();
        // The closing brace of the base string is dropped so the receiver fields are appended
        // inside the same braces.
        return base.substring(0, base.length() - 1)
                + ", RECV: lost packets=" + (packetsExpected - packetsReceived)
                + ", lost bytes=" + (bytesExpected-bytesReceived)
                + ", frames corrupted=" + framesCorrupted
                + ", frames displayed=" + framesDisplayed
                + '}';
    }
}
