package ellatix.ultragrid;

import ellatix.core.Core;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;

import java.io.Serializable;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One stats line of an application, published to all nodes by the node the application runs on.
 */
public class StatsRecord implements Serializable {

    /** Content: [StatsRecord]. */
    public static final MessageType STATS_MESSAGE = MessageType.createCustomMessageType("Stats", "StatsRecord");

    /** The application that printed the line. */
    public final UUID appUuid;
    /** SEND: the application sent to; null for RECV. */
    public final UUID targetUuid;
    /** SEND: the port sent to; RECV: the port received on. */
    public final int port;
    /** The raw "stats SEND ..." or "stats RECV ..." line. */
    public final String line;

    /**
     * Package-private, so records are created only within this package.
     */
    StatsRecord(UUID appUuid, UUID targetUuid, int port, String line) {
        this.appUuid = appUuid;
        this.targetUuid = targetUuid;
        this.port = port;
        this.line = line;
    }

    /**
     * Returns the last listener of an application's "port:TYPE:line" chain: it publishes each
     * stats line on the core's connector. A SEND line names its "host:port" target, whose
     * application is looked up in the latest plan (lines to targets not yet in it are left out);
     * a RECV line gets the port of the last "command receiver-port" line. The listener follows
     * the plans until the application stops.
     */
    static LineListener newPublishingListener(final Core core, final UltraGridApplication app) {
        // Until the first NEW_PLAN_MESSAGE arrives, target lookups use Plan.EMPTY_PLAN.
        final AtomicReference<Plan> plan = new AtomicReference<>(Plan.EMPTY_PLAN);
        final MessageListener planListener = new MessageListener() {
            @Override
            public void onMessageArrived(EllaTixMessage message) {
                plan.set((Plan) message.content[0]);
            }
        };
        // One plan listener is attached per call; it is detached only when the application's stop
        // line passes through.
        core.getConnector().attachMessageListener(planListener, MessageType.NEW_PLAN_MESSAGE);
        return new LineListener() {
            // Stays -1 until a "command receiver-port" line arrives; RECV stats seen earlier are
            // published with port -1.
            private volatile int receivingPort = -1;

            @Override
            public void receiveLine(String line) {
                // Example: "5004:COM:stats RECV ..." splits into "5004", "COM" and the text; the
                // limit of 3 keeps any colons in the text intact.
                String[] chunks = line == null ? new String[0] : line.split(":", 3);
                // Null lines and lines of any type other than COM are ignored.
                if (chunks.length < 3 || !"COM".equals(chunks[1])) {
                    return;
                }
                String[] tokens = chunks[2].split(" ");
                if (chunks[2].startsWith("command receiver-port ")) {
                    // In "command receiver-port 5004", tokens[2] is the port; a value that is not
                    // a number throws NumberFormatException out of receiveLine.
                    receivingPort = Integer.parseInt(tokens[2]);
                } else if (chunks[2].equals(UltraGridController.APPLICATION_STOP_EVENT_STRING)) {
                    core.getConnector().detachMessageListener(planListener);
                } else if (chunks[2].startsWith("stats RECV ")) {
                    publish(null, receivingPort, chunks[2]);
                } else if (chunks[2].startsWith("stats SEND ")) {
                    // tokens[2] is the "host:port" after "stats SEND", and only its port is used
                    // to find the target.
                    int port = Constants.getTargetPort(tokens[2]);
                    UUID target = null;
                    for (PlanElement pe : plan.get().get(app.uuid)) {
                        for (PlanElement.Target t : pe.getTargets()) {
                            // Targets are matched by port alone across all of the app's elements;
                            // if several share that port, the last one found wins.
                            if (t.port == port) {
                                target = t.uuid;
                            }
                        }
                    }
                    // Lines whose port matches no target in the current plan are not published.
                    if (target != null) {
                        publish(target, port, chunks[2]);
                    }
                }
            }

            private void publish(UUID target, int port, String stats) {
                StatsRecord record = new StatsRecord(app.uuid, target, port, stats);
                // Sent to all nodes, so each node's StatsLogger receives every record.
                core.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(STATS_MESSAGE, record), GroupConnectorID.ALL_NODES);
            }

            @Override
            public String toString() {
                return "Stats publishing LineListener for " + app.name;
            }
        };
    }
}
