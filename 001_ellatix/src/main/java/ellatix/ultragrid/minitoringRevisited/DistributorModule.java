/*
 * Tracks a distributor's ports and targets from its output lines and turns their changes into
 * transmission events. Each receiving port owns one ConsumerModule plus a map of ProducerModules
 * keyed by target string: "Starting distributor" opens a port, create-port and recompress commands
 * add targets, delete-port and sock commands remove them, and "event application stopped" resets
 * and closes the port. Events produced by those resets are gathered into a fresh list per line and
 * returned. Stats lines are only traced here and are not passed on to the modules.
 */
package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.ultragrid.Constants;
import ellatix.ultragrid.UltraGridApplication;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Parser listening for stats on distributor agent.
 */
class DistributorModule extends ModuleListener {

    private static final Logger logger = Logger.getLogger(DistributorModule.class);

    /**
     * Compared with equals, so the whole line must be exactly this text.
     */
    public static final String PORT_START_STRING = "Starting distributor";
    public static final String PORT_STOP_REGEX = "event application stopped";

    /**
     * For "command root create-port p T" the target T is the fifth token; for "command port T
     * recompress" it is the third, matching the split indices in receiveLine.
     */
    public static final String SENDER_START_REGEX
                    = "(command root create-port [^ ]* [^ ]+)|(command port [^ ]* recompress)";
    /**
     * For "command root delete-port T" the target is the fourth token; for "command port T sock"
     * it is the third.
     */
    public static final String SENDER_STOP_REGEX = "(command root delete-port [^ ]+)|(command port [^ ]* sock)";

    /**
     * Keyed first by receiving port, then by target string; a port key exists here exactly when it
     * exists in receiverModules.
     */
    Map<Integer, Map<String, ProducerModule>> senderModules = new HashMap<>();
    Map<Integer, ConsumerModule> receiverModules = new HashMap<>();

    /**
     * Replaced with a new list at the start of each receiveLine; the helpers below append to it,
     * so they may only run inside receiveLine.
     */
    private LinkedList<TransmissionEvent> events;

    public DistributorModule(UltraGridApplication app) {
        super(app);
    }

    private void startPort(int receivingPort) {
        // Opening a port twice is rejected, and each opened port gets an empty target map
        // alongside its receiver module.
        if (receiverModules.get(receivingPort) != null)
            throw new IllegalArgumentException("Port " + receivingPort + " already used");
        receiverModules.put(receivingPort, new ConsumerModule(app, receivingPort));
        senderModules.put(receivingPort, new HashMap<>());
    }

    private void stopPort(int receivingPort) {
        // Stopping an unknown port throws; otherwise both the receiver and all its targets are
        // dropped.
        if (receiverModules.remove(receivingPort) == null)
            throw new NullPointerException("Cannot stop port " + receivingPort
                            + ": no listener present");
        senderModules.remove(receivingPort);
    }

    private boolean isPortOpened(int receivingPort) {
        return receiverModules.containsKey(receivingPort);
    }

    private void startSend(int receivingPort, String target) {
        Map<String, ProducerModule> senderMap = senderModules.get(receivingPort);
        if (senderMap == null) {
            RuntimeException ex = new NullPointerException("No receiver at port " + receivingPort
                            + "; Cannot create target " + target);
            logger.error(ex);
            throw ex;
        }
        if (senderMap.get(target) != null) { // sender target already exists
            RuntimeException ex = new IllegalStateException("Sender path \"" + target + "\" already exists for port "
                            + receivingPort);
            logger.error(ex);
            throw ex;
        }
        // The target string is split by Constants into the address and port that the new sender
        // module reports.
        ProducerModule sendModule = new ProducerModule(app, Constants.getTargetAddress(target),
                        Constants.getTargetPort(target));
        senderMap.put(target, sendModule);
    }

    private void stopSend(int receivingPort, String target) {
        Map<String, ProducerModule> senderMap = senderModules.get(receivingPort);
        if (senderMap == null) {
            RuntimeException ex = new NullPointerException("No receiver at port " + receivingPort
                            + "; Cannot remove target " + target);
            logger.error(ex);
            throw ex;
        }
        ProducerModule module = senderMap.remove(target);
        if (module == null) {
            RuntimeException ex = new IllegalStateException("Sender path \"" + target + "\" does not exist");
            logger.error(ex);
            throw ex;
        }
        // A removed sender that still had a live transmission yields its TransmissionStopped event
        // here.
        events.addAll(module.resetExternal());
    }

    private void reset(int receivingPort) {
        // Gathers stop events from the receiver and every sender of the port; must run before
        // stopPort, which discards these modules.
        events.addAll(receiverModules.get(receivingPort).resetExternal());
        for (ProducerModule m : senderModules.get(receivingPort).values())
            events.addAll(m.resetExternal());
    }

    @Override
    List<TransmissionEvent> receiveLine(Integer receivingPort, String line) {
        events = new LinkedList<>();
        // Distributor lines must carry the port they came from; a null port cannot be routed.
        if (receivingPort == null) throw new NullPointerException("Distributor message with null port: " + line);
        int port = receivingPort;
        if (line.equals(PORT_START_STRING)) {
            startPort(port);
        } else if (!isPortOpened(port)) {
            // Lines for unopened ports are dropped; the warning is skipped when the port two below
            // is open, e.g. a line on 5006 is silently ignored while 5004 is open.
            if (!isPortOpened(port - 2))
                logger.warn("Received mesage on unrecognized port " + port + ": "+line);
            return events;
        } else if (line.matches("stats SEND .*")) {
            String target = line.split(" ")[3];
            logger.trace(port+":{"+target+"}:"+line);
        } else if (line.matches("stats RECV .*")) {
            logger.trace(port+":RECV:"+line);
        } else if (line.matches(SENDER_START_REGEX)) {
            // The boxed port is unboxed for startSend; the index picks the target token according
            // to which command form matched.
            startSend(receivingPort, line.split(" ")[line.contains("create-port") ? 4 : 2]);
        } else if (line.matches(SENDER_STOP_REGEX)) {
            stopSend(receivingPort, line.split(" ")[line.contains("delete-port") ? 3 : 2]);
        } else if (line.matches(PORT_STOP_REGEX)) {
            // Reset first so stop events are collected while the modules still exist.
            reset(port);
            stopPort(port);
        }
        return events;
    }
}
