package ellatix.ultragrid.minitoringRevisited;

/**
 * Data class for parsed STATS SEND lines.
 *
 */
public class SenderStatsLine extends StatsLine {

    public static final String STAT_PATTERN = "stats SEND .* bufferId [0-9][0-9]* droppedFrames [0-9][0-9]* nanoPerFrameActual [0-9][0-9]* nanoPerFrameExpected [0-9][0-9]* sendBytesTotal [0-9][0-9]* timestamp [0-9][0-9]* compressMillis [0-9][0-9]*";
    public final long framesDropped;
    public final long nanoPerFrameCompress;
    public final long nanoPerFrameSend;
    public final long nanoPerFrameExprected;
    public final long sentBytes;

    public SenderStatsLine(String line) {
        super(line);
        assert (line.matches(STAT_PATTERN));
        // values are read relative to the bufferId token
        String[] chunks = line.substring(line.indexOf("bufferId")).split(" ");
            framesDropped = Long.decode(chunks[3]);
            // The token named nanoPerFrameActual fills nanoPerFrameSend, and compressMillis at
            // index 13, converted to nanoseconds, fills nanoPerFrameCompress.
            nanoPerFrameSend = Long.decode(chunks[5]);
            nanoPerFrameExprected = Long.decode(chunks[7]);
            sentBytes = Long.decode(chunks[9]);
            nanoPerFrameCompress = Long.decode(chunks[13]) * 1000000;
    }

    @Override
    public String toString() {
        return "SenderStatsLine{" + "framesDropped=" + framesDropped + ", nanoPerFrameCompress=" + nanoPerFrameCompress + ", nanoPerFrameSend=" + nanoPerFrameSend + ", nanoPerFrameExprected=" + nanoPerFrameExprected + ", sentBytes=" + sentBytes + '}';
    }

}
