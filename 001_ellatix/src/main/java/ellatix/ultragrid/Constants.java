/*
 * Shared property names, literal process-output lines, regular expressions for output lines,
 * timing and tolerance numbers, and helpers that build and split "host:port" target strings,
 * bracketing any address that contains ':' so the port is still the text after the last colon.
 */
package ellatix.ultragrid;

public class Constants {
    public static final String VIDEO_COMPRESSION_PROPERTY_NAME = "video-compress";
    public static final String VIDEO_FEC_PROPERTY_NAME = "video-fec";
    public static final String AUDIO_COMPRESSION_PROPERTY_NAME = "audio-compress";
    public static final String AUDIO_FEC_PROPERTY_NAME = "audio-fec";
    public static final String RESET_SSRC_PROPERTY_NAME = "reset";
    public static final String MANDATORY_ANCESTOR_PROPERTY_NAME = "ancestor";

    public static final String BLENDER_DESIGNATION_PROPERTY_NAME = "blending";
    public static final String FIXATED_DELIVERY_PATH_PROPERTY_NAME = "fixated_path";


    public static final String APPLICATION_START_LINE = "event application started";
    public static final String PROCESS_START_LINE = "event process started";
    public static final String PROCESS_STOP_LINE = "event process stopped";

    public static final String STAT_RECV_IDENTIFIER_REGEX = "stats RECV .*";
    public static final String STAT_SEND_IDENTIFIER_REGEX = "stats SEND .*";

    public static final String STREAM_SEND_START_REGEX = "event SEND .* play";
    public static final String STREAM_SEND_STOP_REGEX = "command (pause|exit)";
    public static final String STREAM_RECV_START_REGEX = "event RECV received video changed - .*";
    public static final String STREAM_RECV_STOP_REGEX = "event RECV stream ended";

    public static final long TRANSMISSION_WARMUP_TIME = 1000;
    public static final long TRANSMISSION_IDLE_TIMEOUT = 5000;
    public static final long LOST_FRAMES_TOLERANCE = 3;



    /**
     * An address containing ':' is bracketed, so "::1" with 5008 gives "[::1]:5008", while
     * "localhost" with 5008 gives "localhost:5008".
     */
    public static final String targetToString(String address, int port) {
        return address.contains(":") ? ("[" + address + "]:" + port) : (address + ":" + port);
    }

    public static final String getTargetAddress(String targetString) {
        // Expects the bracketed form made by targetToString: "[::1]:5008" yields "::1"; without a
        // bracket the text before the first ':' is returned.
        if (targetString.contains("]")) {
            return targetString.substring(1, targetString.indexOf(']'));
        }
        return targetString.split(":")[0];
    }

    public static final int getTargetPort(String targetString) {
        // The port is always the text after the last ':', which works for both forms; a
        // non-numeric tail throws NumberFormatException.
        String[] chunks = targetString.split(":");
        return Integer.parseInt(chunks[chunks.length - 1]);
    }
}
