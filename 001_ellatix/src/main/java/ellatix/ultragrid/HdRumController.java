package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.controllers.ControllerHandle;
import ellatix.core.controllers.ControllerSkelet;
import ellatix.core.plan.PlanElement;
import ellatix.ultragrid.monitoring.events.HdRumProcessStarted;
import ellatix.ultragrid.monitoring.events.HdRumProcessStopped;
import ellatix.ultragrid.monitoring.events.UltraGridStartEvent;
import ellatix.ultragrid.monitoring.events.UltraGridStopEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Runs the distributor: one hd-rum-transcode process per receiving port of the application's plan
 * elements, started as {@code path --verbose --control-port P:1 <arguments> <port>}. Each process
 * forwards what it receives to the targets of its element, set over the control connection:
 * <pre>
 *   root create-port &lt;codec&gt; &lt;host:port&gt;   start sending to a target
 *   root delete-port &lt;host:port&gt;           stop sending to a target
 *   port &lt;host:port&gt; recompress &lt;codec&gt;    change the codec sent to a target
 *   port &lt;host:port&gt; sock                  reopen the socket of a target (its "reset" property)
 * </pre>
 * A crashed process is restarted with its targets while its CrashMonitor allows it.
 */
public class HdRumController extends ControllerSkelet {

    private static final Logger logger = Logger.getLogger(HdRumController.class);

    /** The process receiving on one port, and the targets it has been told to send to. */
    private static class PortProcess {
        final int port;
        /**
         * One monitor per port, kept across restarts, so repeated crashes on that port add up.
         */
        final CrashMonitor crashMonitor = new CrashMonitor();
        ProcessHandler handler = null;
        /**
         * Starts empty, so the first patch sends a create-port for every target of the element.
         */
        Map<String, PlanElement.Target> targets = Collections.emptyMap();

        PortProcess(int port) {
            this.port = port;
        }
    }

    private final String path;
    private final String arguments;
    private final LineListener lineListener;
    /**
     * Keyed by receiving port; it is touched only in synchronized methods of this controller.
     */
    private final Map<Integer, PortProcess> processes = new HashMap<>();
    /**
     * Volatile because getStatus reads it without taking the lock.
     */
    private volatile boolean isStarted = false;

    /**
     * Starts nothing; the processes start with the patches.
     *
     * @throws IOException if the configuration names no program ("path")
     */
    public HdRumController(HdRumDistributorApplication application, ObjectNode config, LineListener lineListener) throws IOException {
        super(application);
        // A missing key and an explicit JSON null are both rejected.
        if (config.get("path") == null || config.get("path").isNull()) {
            throw new IOException("No distributor program configured (key \"path\")");
        }
        path = config.get("path").asText();
        // asText("") also gives "" for a JSON null, so no extra arguments are added in that case.
        arguments = config.get("arguments") == null ? "" : config.get("arguments").asText("");
        this.lineListener = lineListener;
    }

    @Override
    public synchronized void runApplication(AppEventListener listener) throws IOException {
        super.runApplication(listener);
        // The start event fires only once, even if runApplication is called again.
        if (!isStarted) {
            isStarted = true;
            fireEvent(new UltraGridStartEvent((UltraGridApplication) application));
        }
    }

    /**
     * Stops the processes whose port left the patch, starts one for each new port, and sends each
     * process the commands that turn its targets into those of its element.
     */
    @Override
    public synchronized void applyPatch(List<PlanElement> patch) throws IOException {
        // Once stopped, patches are ignored, so no process is ever started again.
        if (isStopped.get()) {
            return;
        }
        Map<Integer, PlanElement> elements = new HashMap<>();
        for (PlanElement pe : patch) {
            // Elements without a receiving port have nothing to run; if two elements share a port,
            // the later one in the patch wins.
            if (pe != null && pe.receivingPort != null) {
                elements.put(pe.receivingPort, pe);
            }
        }
        // Iterates over a copy because entries are removed from processes inside the loop.
        for (Integer port : new ArrayList<>(processes.keySet())) {
            if (!elements.containsKey(port)) {
                // stopProcess clears the handler, so the stop callback that follows sees an
                // intended stop and does not restart.
                stopProcess(processes.remove(port));
            }
        }
        for (PlanElement pe : elements.values()) {
            PortProcess process = processes.get(pe.receivingPort);
            if (process == null) {
                process = new PortProcess(pe.receivingPort);
                startProcess(process);
                // Put into the map only after a successful start; if startProcess throws, no entry
                // is left for the port.
                processes.put(process.port, process);
            }
            Map<String, PlanElement.Target> targets = byAddress(pe.getTargets());
            List<String> commands = diffTargets(process.targets, targets);
            // Targets are recorded before the commands are sent, so a restart replays the intended
            // targets even if a command below fails.
            process.targets = targets;
            // A failed command throws IOException out of applyPatch, and the remaining elements of
            // this patch are not handled.
            sendCommands(process, commands);
        }
    }

    static Map<String, PlanElement.Target> byAddress(Collection<PlanElement.Target> targets) {
        Map<String, PlanElement.Target> ret = new HashMap<>();
        for (PlanElement.Target t : targets) {
            // Targets with the same "host:port" collapse to one; the last one iterated is kept.
            ret.put(Constants.targetToString(t.ip, t.port), t);
        }
        return ret;
    }

    private static String codec(PlanElement.Target t) {
        String codec = t.properties.get(Constants.VIDEO_COMPRESSION_PROPERTY_NAME);
        // A target without a compression property is sent uncompressed, as "none".
        return codec == null ? "none" : codec;
    }

    /**
     * @param current the targets sent to, keyed by "host:port"
     * @param next the targets to send to, keyed the same way
     * @return the commands turning current into next; a target's socket is reopened when its
     * "reset" property appears or changes
     */
    static List<String> diffTargets(Map<String, PlanElement.Target> current, Map<String, PlanElement.Target> next) {
        // Example: current {h:5004 with codec none}, next {h:5004 with codec c, h:5006 with codec
        // none} yields "port h:5004 recompress c" and "root create-port none h:5006", in the map's
        // iteration order.
        List<String> commands = new LinkedList<>();
        // All deletions come before any create or change command.
        for (String address : current.keySet()) {
            if (!next.containsKey(address)) {
                commands.add("root delete-port " + address);
            }
        }
        for (Map.Entry<String, PlanElement.Target> e : next.entrySet()) {
            PlanElement.Target old = current.get(e.getKey());
            if (old == null) {
                // A new target gets no sock command, even if it carries a reset property.
                commands.add("root create-port " + codec(e.getValue()) + " " + e.getKey());
                continue;
            }
            if (!codec(old).equals(codec(e.getValue()))) {
                commands.add("port " + e.getKey() + " recompress " + codec(e.getValue()));
            }
            String reset = e.getValue().properties.get(Constants.RESET_SSRC_PROPERTY_NAME);
            // Removing the reset property sends nothing; only a new or changed non-null value
            // reopens the socket.
            if (reset != null && !reset.equals(old.properties.get(Constants.RESET_SSRC_PROPERTY_NAME))) {
                commands.add("port " + e.getKey() + " sock");
            }
        }
        return commands;
    }

    private void startProcess(final PortProcess process) throws IOException {
        List<String> after = UltraGridController.parseArgs(arguments);
        // The receiving port is always the last argument, after the configured ones.
        after.add("" + process.port);
        process.handler = new ProcessHandler(new ProcessBuilder(), Collections.singletonList(path), after,
                application.getName() + " port " + process.port, new Runnable() {
            @Override
            public void run() {
                receiveHandlerStopped(process);
            }
        }, new DistributorLineListener(lineListener, process.port));
        process.handler.start();
        fireEvent(new HdRumProcessStarted((UltraGridApplication) application, "Distributor receiving at " + process.port + " started", process.port));
    }

    private void stopProcess(PortProcess process) {
        ProcessHandler handler = process.handler;
        // Cleared first, so the stop callback sees a stop on purpose rather than a crash.
        process.handler = null;
        if (handler != null) {
            handler.stopProcess();
        }
    }

    private void sendCommands(PortProcess process, List<String> commands) throws IOException {
        for (String command : commands) {
            // A null handler means the process is stopped or did not restart, and is reported the
            // same as a missing answer.
            ProcessHandler handler = process.handler;
            try {
                if (handler == null || handler.sendCommandBlocking(command) == null) {
                    throw new IOException("Distributor at " + process.port + " did not answer \"" + command + "\"");
                }
            } catch (InterruptedException | TimeoutException ex) {
                // Interruption and timeout are wrapped, so callers only ever see IOException.
                throw new IOException("Distributor at " + process.port + " failed on \"" + command + "\"", ex);
            }
        }
    }

    /**
     * Synchronized with applyPatch, so a restart never interleaves with a patch's commands.
     */
    private synchronized void receiveHandlerStopped(PortProcess process) {
        // The stopped event fires on every end of the process, including intended stops.
        fireEvent(new HdRumProcessStopped((UltraGridApplication) application, "Distributor receiving at " + process.port + " stopped", process.port));
        // A null handler here means stopProcess ran first, so the stop was intended and there is
        // no restart.
        if (process.handler == null) {
            return;
        }
        // Cleared before the restart, so if the start below fails the handler stays null and the
        // port is dropped.
        process.handler = null;
        if (isStopped.get()) {
            return;
        }
        // Once CrashMonitor refuses, the port is forgotten; a later patch naming it creates a new
        // PortProcess with a fresh monitor.
        if (!process.crashMonitor.shouldRestart()) {
            logger.warn(application.getName() + ": distributor at " + process.port + " crashed repeatedly, not restarting");
            processes.remove(process.port);
            return;
        }
        logger.debug(application.getName() + ": restarting distributor at " + process.port);
        try {
            startProcess(process);
            // Diffing against an empty map gives one create-port per recorded target, rebuilding
            // the new process's targets.
            sendCommands(process, diffTargets(Collections.<String, PlanElement.Target>emptyMap(), process.targets));
        } catch (IOException | RuntimeException ex) {
            logger.warn(application.getName() + ": failed to restart distributor at " + process.port, ex);
            // If the process started but a command failed, it stays in the map with its recorded
            // targets.
            if (process.handler == null) {
                processes.remove(process.port);
            }
        }
    }

    @Override
    protected synchronized void stopApplicationInternal() {
        // stopProcess clears each handler before stopping it, so the callbacks that follow do not
        // restart anything.
        for (PortProcess process : processes.values()) {
            stopProcess(process);
        }
        processes.clear();
        // A stop event fires only if a start event was fired before.
        if (isStarted) {
            fireEvent(new UltraGridStopEvent((UltraGridApplication) application, null));
        }
    }

    @Override
    public Controller.Status getStatus() {
        return isStopped.get() ? Controller.Status.TERMINATED : isStarted ? Controller.Status.RUNNING : Controller.Status.IDLE;
    }

    @Override
    public String getControllerName() {
        return application.getName();
    }

    @Override
    public ControllerHandle getControllerHandle() {
        throw new UnsupportedOperationException("A distributor has no handle");
    }
}
