/*
 * Turns UltraGrid output lines into transmission events: each listener takes a port and a line and
 * returns the events that line caused. PathModule holds the shared state machine: stats lines
 * whose buffer ids follow closely are accepted, and once the warm-up time has passed since the
 * last reset a TransmissionListener is created and fed each later stats line. Stop lines,
 * state-changing lines, idle timeouts and id gaps reset the module, emitting TransmissionStopped
 * with the module's token if a transmission was open. ConsumerModule and ProducerModule supply
 * line patterns and tokens for the receiving and sending sides; the factory methods create them,
 * plus a listener that returns no events.
 */
package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.ReceiverToken;
import ellatix.monitoring.transmissions.SenderToken;
import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.monitoring.transmissions.TransmissionToken;
import ellatix.ultragrid.Constants;
import ellatix.ultragrid.UltraGridApplication;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Parser listening for stats on given module (Sender, Receiver, Distributor,
 * ...). It also detects a transmission and generates events for Patch
 * reporting about ongoing transmission.
 */
public abstract class ModuleListener {

    private static final Logger logger = Logger.getLogger(ModuleListener.class);

    /**
     * Reports an established/finished transmission on given module. The
     * transmission is established when statistics are recorded in sequence
     * for at least 1 second without pause, mute or other event having occurred.
     *
     * @param <T> Type of statistics line parsed {@link StatsLine}
     */
    private abstract static class PathModule<T extends StatsLine> extends ModuleListener {

        /**
         * Latest listener of the transmission. null if no transmission is currently ongoing.
         */
        private TransmissionListener<T> transmission = null;

        /**
         * Starts at 0, so the first stats line is accepted only if its id is at least 1 and within
         * the loss tolerance.
         */
        private long lastBufferId = 0;  // last seqId of parsed statistics
        /**
         * Set at construction, so the warm-up period also counts from creation until the first
         * reset.
         */
        private long lastChangeTimestamp = System.currentTimeMillis();  // timestamp of last transmission reset
        /**
         * Starts at 0, so any non-stats line before the first stats counts as idle and resets,
         * restarting the warm-up clock.
         */
        private long lastStatTimestamp = 0;  // timestamp of parsing of the last statistics line

        public PathModule(UltraGridApplication app) {
            super(app);
        }

        abstract boolean isStats(String line);

        abstract boolean isStateChanging(String line);

        abstract T parseStats(String line);

        abstract TransmissionListener<T> newTransmissionListener(T initialStats);

        /**
         * Non-null only while receiveLine or resetExternal runs; reset appends to it, so reset may
         * only be called in those windows.
         */
        List<TransmissionEvent> events = null;

        void reset() {
            // Every reset restarts the warm-up clock, even when no transmission was open.
            lastChangeTimestamp = System.currentTimeMillis();
            if (transmission != null) {
                logger.debug("Reporting ending transmission");
                events.add(new TransmissionStopped(getTransmissionToken()));
                transmission = null;
            }
        }

        List<TransmissionEvent> resetExternal() {
            // Installs a temporary list so an outside caller, such as a distributor, gets just the
            // events of this reset, then restores the list of any receiveLine in progress.
            List<TransmissionEvent> store = events;
            events = new LinkedList<>();
            reset();
            List<TransmissionEvent> ret = events;
            events = store;
            return ret;
        }

        @Override
        List<TransmissionEvent> receiveLine(Integer receivingPort, String line) {
            long now = System.currentTimeMillis();
            events = new LinkedList<>();
            logger.trace("Receiver module parsing line \"" + line + "\"");
            // A null line stands for application stop and closes any open transmission.
            if (line == null) { // application stop
                logger.trace("Application stopping. Reseting transmission");
                reset();
            } else if (!isStats(line)) { // not stats line, check if transmission state is changing
                if (isStateChanging(line)) {
                    logger.trace("Transmission start/stop report found; Resetting transmission. " + line);
                    reset();
                } else if (lastStatTimestamp + Constants.TRANSMISSION_IDLE_TIMEOUT < now) {  // no stats for more than 5 seconds
                    logger.trace("Transmission idle for too long. Resetting transmission");
                    reset();
                } // other messages are of no interest from transmission point of view
            } else {
                // process stats
                T stats = parseStats(line);
                // Example with tolerance T: after id 10, ids 11 to 10+T continue the transmission,
                // while 10 or lower, or above 10+T, reset it.
                if (stats.bufferId <= lastBufferId || stats.bufferId > lastBufferId + Constants.LOST_FRAMES_TOLERANCE) {
                    // buffer IDs out of sequence (going back or skipping more than 3)
                    logger.trace("Buffer IDs do not match, resetting transmission; lastRecordedId=" + lastBufferId
                                    + ", receivedId=" + stats.bufferId);
                    // The new id is kept even on reset, so the following line is judged against it
                    // and the sequence can resume at once.
                    lastBufferId = stats.bufferId;
                    reset();
                } else {
                    lastBufferId = stats.bufferId;
                    lastStatTimestamp = now;
                    // After any reset stats must keep flowing for the warm-up time before a new
                    // listener is created; the line that creates it is not forwarded to it.
                    if (lastChangeTimestamp + Constants.TRANSMISSION_WARMUP_TIME <= now) {  // change mature
                        if (transmission == null) {
                            logger.trace("Transmission matured, reporting transmission start");
                            transmission = newTransmissionListener(stats);
                        } else {
                            events.addAll(transmission.receiveLine(stats));
                        }
                    }
                }
            }

            List<TransmissionEvent> ret = events;
            // Cleared so stray resets outside receiveLine cannot add to a list already returned.
            events = null;
            if (logger.isTraceEnabled()) {
                logger.trace(app.name+" events: "+ret);
            }
            return ret;
        }

        abstract TransmissionToken getTransmissionToken();
    }

    /**
     * Parser listening for receiver stats.
     */
    static class ConsumerModule extends PathModule<ReceiverStatsLine> {

        /**
         * Stays null for the one-argument constructor until a "command receiver-port N" line sets
         * it.
         */
        private Integer receivingPort;
        private String codec;

        public ConsumerModule(UltraGridApplication app) {
            super(app);
        }

        ConsumerModule(UltraGridApplication app, int receivingPort) {
            super(app);
            this.receivingPort = receivingPort;
        }

        @Override
        boolean isStats(String line) {
            return line.matches("stats RECV .*");
        }

        @Override
        boolean isStateChanging(String line) {
            String receivingPortRegex = "command receiver-port [0-9]*";
            if (line.matches(receivingPortRegex)) {
                // Reset before the port changes so the stop event carries the old port; the caller
                // resets again, finding no transmission, so no second event is added.
                reset();
                receivingPort = Integer.decode(line.split(" ")[2]);
                logger.debug(app.name + " port changed: \"" + receivingPort + "\"");
                return true;
            }
            String codecRegex = "event RECV received video changed - .*";
            if (line.matches(codecRegex)) {
                // A codec change returns true without resetting here; the caller performs the
                // reset.
                codec = line.split(" - ")[1];
                logger.debug(app.name + " codec changed: \"" + codec + "\"");
                return true;
            }
            // Besides codec changes, an ended stream also counts as a state change.
            return line.matches("event RECV received video changed - .*")
                            || line.matches("event RECV stream ended");
        }

        @Override
        ReceiverStatsLine parseStats(String line) {
            return new ReceiverStatsLine(line);
        }

        @Override
        TransmissionListener<ReceiverStatsLine> newTransmissionListener(ReceiverStatsLine initialStats) {
            // A receiver transmission cannot be reported without the port it listens on.
            if (receivingPort == null) {
                RuntimeException ex = new NullPointerException("Cannot create receiver listener: no receiving port set");
                logger.error(ex);
                throw ex;
            }
            return TransmissionListener.newListener(app, receivingPort.intValue(), initialStats);
        }

        @Override
        TransmissionToken getTransmissionToken() {
            if (receivingPort == null) throw new NullPointerException("No active transmission");
            return new ReceiverToken.ReceiverTokenImpl(receivingPort, app.uuid);
        }
    }

    /**
     * Parser listening for sender stats.
     */
    static class ProducerModule extends PathModule<SenderStatsLine> {

        /**
         * Filled by the three-argument constructor or later by sender-port and receiver command
         * lines.
         */
        private String targetAddress;
        private Integer targetPort;
        private String codec;

        public ProducerModule(UltraGridApplication app) {
            super(app);
        }

        ProducerModule(UltraGridApplication app, String targetAddress, int targetPort) {
            super(app);
            this.targetAddress = targetAddress;
            this.targetPort = targetPort;
        }

        @Override
        boolean isStats(String line) {
            return line.matches("stats SEND .*");
        }

        @Override
        boolean isStateChanging(String line) {
            String targetPortRegex = "command sender-port [0-9]*";
            if (line.matches(targetPortRegex)) {
                // Reset before updating so the stop event still names the previous target.
                reset();
                targetPort = Integer.decode(line.split(" ")[2]);
                logger.debug(app.name + " port changed: \"" + targetPort + "\"");
                return true;
            }
            String targetAddressRegex = "command receiver .*";
            if (line.matches(targetAddressRegex)) {
                reset();
                // For "command receiver X" the new address X is the third token.
                targetAddress = line.split(" ")[2];
                logger.debug(app.name + " target changed: \"" + targetAddress + "\"");
                return true;
            }
            String codecRegex = "event .* captured video changed - .*";
            if (line.matches(codecRegex)) {
                codec = line.split(" - ")[1];
                logger.debug(app.name + " codec changed: \"" + codec + "\"");
                return true;
            }
            // A play event or a pause or exit command resets the sender as well.
            return line.matches("event SEND .* play")
                            || line.matches("command (pause|exit)");
        }

        @Override
        SenderStatsLine parseStats(String line) {
            return new SenderStatsLine(line);
        }

        @Override
        TransmissionListener<SenderStatsLine> newTransmissionListener(SenderStatsLine initialStats) {
            // Both address and port are needed to identify a sender transmission.
            if (targetAddress == null || targetPort == null) {
                NullPointerException ex = new NullPointerException("Cannot create sender listener: address=" + targetAddress
                                + ", port=" + targetPort);
                logger.error(ex);
                throw ex;
            }
            return TransmissionListener.newListener(app, targetAddress, targetPort.intValue(), initialStats);
        }

        @Override
        TransmissionToken getTransmissionToken() {
            if (targetPort == null)
                throw new NullPointerException("No active transmission (addr=" + targetAddress
                                + ", port=" + targetPort + ')');
            return new SenderToken.SenderTokenImpl(app.uuid, targetAddress, targetPort);
        }
    }

    /**
     * Consumer and producer listeners start without port or target and must learn them from
     * command lines before a transmission can be reported.
     */
    public static ModuleListener newConsumerListener(UltraGridApplication app) {
        return new ConsumerModule(app);
    }

    public static ModuleListener newProducerListener(UltraGridApplication app) {
        return new ProducerModule(app);
    }

    public static ModuleListener newVoidListener() {
        // Has no application and returns the shared immutable empty list for every line.
        return new ModuleListener(null) {
            @Override
            List<TransmissionEvent> receiveLine(Integer port, String line) {
                return Collections.EMPTY_LIST;
            }
        };
    }

    final UltraGridApplication app;

    public ModuleListener(UltraGridApplication app) {
        this.app = app;
    }

    /**
     * Returns the events caused by one line; PathModule ignores the port, which only the
     * distributor needs.
     */
    abstract List<TransmissionEvent> receiveLine(Integer port, String line);

}
