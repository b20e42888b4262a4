package ellatix.monitoring;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The <i>TopologyThread</i> of a {@link TopologyAggregator}: it alone keeps the {@link Topology}.
 * Pills are processed in queue order: node messages add, update and remove nodes, every pill runs
 * through the extensions, and the results go to each listener's own {@link ListenerThread}.
 * <p>
 * The node components and plan extensions are always on; the connectivity extension is switched on
 * by the first {@link ConnectivityListener}. A snapshot requested after the thread has terminated
 * is never answered; the requester gets null once the thread has ended.
 */
class UpdaterThread extends Thread {
    private static final Logger logger = Logger.getLogger(UpdaterThread.class);

    /**
     * Unbounded, so addPill never blocks the calling thread.
     */
    private final BlockingQueue<UpdaterPill> queue = new LinkedBlockingQueue<>();
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    private final Core core;
    private final Topology topology = new Topology();
    /**
     * Insertion order decides the order in which listener threads receive each pill. Only this
     * thread touches the map, so no lock is used.
     */
    private final Map<TopologyListener, ListenerThread> listeners = new LinkedHashMap<>();
    /**
     * Results are merged in this order: node components, plans, then connectivity once switched
     * on.
     */
    private final List<UpdaterExtension> extensions = new ArrayList<>();
    private boolean connectivityOn = false;
    /**
     * Feeds the messages the extensions consume; node messages come through the aggregator.
     */
    private final MessageListener messageListener = new MessageListener() {
        @Override
        public void onMessageArrived(EllaTixMessage message) {
            addPill(new UpdaterPill.ReceivedMessagePill(message));
        }
    };

    private enum Call { ADD, UPDATE, REMOVE, PROCESS }

    UpdaterThread(Core core) {
        super("TopologyThread");
        this.core = core;
        extensions.add(new NodeComponentUpdater());
        extensions.add(new PlanUpdaterExtension());
    }

    @Override
    public void run() {
        logger.debug("Starting " + getName());
        core.getConnector().attachMessageListener(messageListener, ConnectivityMonitor.CONNECTION_STATE_MESSAGE, MessageType.NEW_PLAN_MESSAGE);
        for (UpdaterExtension ext : extensions) {
            // These results are stored but not sent, since no listener can be registered before
            // the loop runs.
            topology.addUpdate(ext.init(topology.getNodes()));
        }
        while (!terminated.get()) {
            UpdaterPill pill;
            try {
                pill = queue.take();
            } catch (InterruptedException ex) {
                // If terminate set the flag first, the interrupt was requested. Otherwise the flag
                // is set now, so addPill refuses further pills.
                if (!terminated.getAndSet(true)) {
                    logger.error(getName() + " interrupted unexpectedly! Terminating", ex);
                }
                break;
            }
            logger.trace("Processing pill " + pill);
            try {
                process(pill);
            } catch (RuntimeException ex) {
                logger.error("Failed to process pill " + pill, ex);
            }
        }
        core.getConnector().detachMessageListener(messageListener);
        for (ListenerThread thread : listeners.values()) {
            thread.terminate();
        }
        listeners.clear();
        // Release the threads still waiting for a snapshot; they get null.
        for (UpdaterPill pill : queue) {
            if (pill instanceof UpdaterPill.SnapshotRequestPill) {
                // notifyAll requires holding the pill's monitor. The requester waits on the same
                // object.
                synchronized (pill) {
                    pill.notifyAll();
                }
            }
        }
        logger.debug(getName() + " terminated");
    }

    private void process(UpdaterPill pill) {
        if (pill instanceof UpdaterPill.SnapshotRequestPill) {
            synchronized (pill) {
                ((UpdaterPill.SnapshotRequestPill) pill).topology = topology.getSnapshot();
                pill.notifyAll();
            }
        } else if (pill instanceof UpdaterPill.NewListenerPill) {
            addListener(((UpdaterPill.NewListenerPill) pill).listener);
        } else if (pill instanceof UpdaterPill.RemoveListenerPill) {
            ListenerThread thread = listeners.remove(((UpdaterPill.RemoveListenerPill) pill).listener);
            if (thread != null) {
                thread.terminate();
            }
        } else if (pill instanceof UpdaterPill.ReceivedMessagePill) {
            EllaTixMessage message = ((UpdaterPill.ReceivedMessagePill) pill).message;
            if (MessageType.NODE_UPDATE_MESSAGE.equals(message.type)) {
                // The node is expected as the first content element; any other type fails the cast
                // and the pill is logged as failed.
                nodeUpdated((NetworkNode) message.content[0]);
            } else if (MessageType.NODE_LEAVING_MESSAGE.equals(message.type)) {
                nodeLeft((NetworkNode) message.content[0]);
            }
        }
        // Every pill, snapshot and listener pills included, then reaches the extensions. Node
        // messages thus reach them twice: once as add, update or remove, and once here.
        TopologyUpdate u = callExtensions(Call.PROCESS, null, pill);
        if (!u.isEmpty()) {
            topology.addUpdate(u);
            sendToListeners(new ListenerPill(u));
        }
    }

    /**
     * A new node is announced with all its objects; a known one only if it or its objects changed,
     * since every node repeats its announcement periodically.
     */
    private void nodeUpdated(NetworkNode node) {
        NetworkNode stored = topology.getCurrentView(node);
        if (stored == null) {
            // The node is stored before the extensions run, so they see it. On leaving, the order
            // is reversed.
            topology.addNode(node);
            TopologyUpdate u = callExtensions(Call.ADD, node, null);
            topology.addUpdate(u);
            sendToListeners(new ListenerPill.NewNodePill(node, u));
        } else {
            topology.updateNode(node);
            TopologyUpdate u = callExtensions(Call.UPDATE, node, null);
            topology.addUpdate(u);
            // stored was read before updateNode, so the comparison is against the previous view.
            if (!u.isEmpty() || node.hasChanged(stored)) {
                sendToListeners(new ListenerPill.NodeUpdatePill(node, u));
            }
        }
    }

    private void nodeLeft(NetworkNode node) {
        NetworkNode stored = topology.getCurrentView(node);
        if (stored == null) {
            // Nothing is sent for an unknown node, but the pill still reaches the extensions
            // through process.
            logger.debug("Ignoring leaving of unknown node " + node.uuid);
            return;
        }
        // Extensions run while the node is still in the topology, so they can find its objects.
        TopologyUpdate u = callExtensions(Call.REMOVE, stored, null);
        topology.removeNode(stored.uuid);
        topology.addUpdate(u);
        sendToListeners(new ListenerPill.NodeLeftPill(stored, u));
    }

    /**
     * Merges the results of all extensions; an extension that fails is logged and skipped.
     */
    private TopologyUpdate callExtensions(Call call, NetworkNode node, UpdaterPill pill) {
        // With no extension, or all of them failing, the result stays EMPTY_UPDATE.
        TopologyUpdate ret = TopologyUpdate.EMPTY_UPDATE;
        for (UpdaterExtension ext : extensions) {
            try {
                switch (call) {
                    case ADD:
                        ret = new TopologyUpdate(ret, ext.addNode(node));
                        break;
                    case UPDATE:
                        ret = new TopologyUpdate(ret, ext.updateNode(node));
                        break;
                    case REMOVE:
                        ret = new TopologyUpdate(ret, ext.removeNode(node));
                        break;
                    default:
                        ret = new TopologyUpdate(ret, ext.process(pill));
                }
            } catch (RuntimeException ex) {
                // A failing extension contributes nothing. The results of the others are still
                // merged.
                logger.error("Extension " + ext.getClass().getSimpleName() + " failed on " + call + " of " + (node != null ? node.getName() : pill), ex);
            }
        }
        return ret;
    }

    /**
     * The first {@link ConnectivityListener} switches the connectivity extension on before it gets
     * its init, which reads the connections from the snapshot.
     */
    private void addListener(TopologyListener listener) {
        // A second registration would start a second thread and a second init for the same
        // listener.
        if (listeners.containsKey(listener)) {
            logger.warn("Listener " + listener + " already registered; ignored");
            return;
        }
        if (listener instanceof ConnectivityListener && !connectivityOn) {
            logger.debug("Switching connectivity extension on");
            UpdaterExtension connectivity = new ConnectivityUpdaterExtension();
            // If init throws, the extension is never added and the flag stays false, so the next
            // connectivity listener tries again.
            TopologyUpdate u = connectivity.init(topology.getNodes());
            extensions.add(connectivity);
            connectivityOn = true;
            topology.addUpdate(u);
            if (!u.isEmpty()) {
                // Sent only to the listeners already registered. The new one sees these objects in
                // its init snapshot.
                sendToListeners(new ListenerPill(u));
            }
        }
        ListenerThread thread = new ListenerThread(listener);
        listeners.put(listener, thread);
        thread.start();
        // Only this thread adds pills to listener threads, so the init pill is always the first in
        // the new queue.
        thread.addPill(new ListenerPill.InitListenerPill(topology.getSnapshot()));
    }

    private void sendToListeners(ListenerPill pill) {
        for (ListenerThread thread : listeners.values()) {
            thread.addPill(pill);
        }
    }

    public void addPill(UpdaterPill pill) {
        if (pill == null) {
            // LinkedBlockingQueue rejects null anyway. Throwing here gives the failure a message.
            throw new NullPointerException("Cannot insert null pill to updater queue!");
        }
        if (!terminated.get()) {
            queue.add(pill);
        } else if (pill instanceof UpdaterPill.SnapshotRequestPill) {
            logger.warn("Snapshot requested from the terminated " + getName() + "; it will not be answered, the requester gets null");
        } else {
            // Expected while the core shuts down: its other hooks still remove their listeners.
            logger.debug("Ignoring pill for the terminated " + getName() + ": " + pill);
        }
    }

    /**
     * The flag is set before interrupting, so run logs a requested stop instead of an error.
     */
    public void terminate() {
        logger.debug("Issuing terminate command to " + getName());
        terminated.set(true);
        // The interrupt releases a thread blocked in take.
        interrupt();
    }
}
