package ellatix.monitoring;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;

import java.util.HashMap;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Listens on the EllaTix network to know the state of the network. To
 * use the live view of the topology:
 * <ul>
 * <li> {@linkplain #getInstance(Core) Get an instance}
 * <li> {@linkplain #addListener(TopologyListener) Attach lsteners}
 *      to the TopologyAggregator
 * <li> Listeners will be invoked from the state
 * <li> Listeners are invoked syncronously in the <i>TopologyThread</i> thread
 * <li> TopologyListener event callbacks are supposed to process the event
 *      and return immediately
 * </ul>
 * To get a single snapshot of the topology, use the same procedure as above,
 * then call the blocking method {@link #getSnapshot() TopologyAggregator.getSnapshot()}.
 * 
  * <h3>Thread model</h3>
 * The TopologyAggregator inernally works in the following threads (threads
 * might be nonexistent if no resources are enqueued):
 * <ul>
 *  <li> <i>TopologyThread</i> (single): A single thread that reads messages
 *  from the {@link PeerConnector} and sequentially notifies attached listeners.
 *  One listener will always complete processing an event before the next is
 *  attached. Listeners must complete processing an event quickly or a
 *  long queue of listeners with not-being-processed events will be built up.
 *  <li> <i>External thread</i>: External threads request access to the topology
 *  at specific times using the {@link #getSnapshot()} method. Those threads
 *  are suspended until the internal thread can retrieve snapshats.
 * </ul>
 * 
 */
public final class TopologyAggregator implements MessageListener {
    private static final Logger logger = Logger.getLogger(TopologyAggregator.class);
    /**
     * Maps logical core instances to their respective singleton monitors
     */
    private static final HashMap<Core, TopologyAggregator> instanceMap = new HashMap<Core, TopologyAggregator>();

    /**
     * Retuns the single instance of TopologyAggregator related with the given
     * Core instance. The first call to getInstance will start the monitor and attach
     * listeners to the underlying {@link PeerConnector}.
     *
     * @param core A {@link Core} instance
     * @return The single TopologyAggregator instance associated with core
     */
    public static TopologyAggregator getInstance(Core core) {
        // The whole lookup, create and register sequence holds the map lock, so two threads asking
        // for the same Core get one aggregator and only one updater thread is started. Cores are
        // matched by their equals and hashCode.
        synchronized (instanceMap) {
            TopologyAggregator aggregator = instanceMap.get(core);
            if (aggregator == null) {
                aggregator = new TopologyAggregator(core);
                // The updater thread is started before the connector listeners are attached, so it
                // is already running when the first message pill is queued.
                aggregator.start();
                // Only node update and node leaving messages are subscribed here; no other message
                // type feeds the topology through this aggregator.
                core.getConnector().attachMessageListener(aggregator, MessageType.NODE_UPDATE_MESSAGE);
                core.getConnector().attachMessageListener(aggregator, MessageType.NODE_LEAVING_MESSAGE);

                final TopologyAggregator aggregatorForHook = aggregator;
                // Shutting down the core stops the updater thread through this hook.
                core.addCoreShutdownHook(new Runnable() {

                    @Override
                    public void run() {
                        aggregatorForHook.stop();
                    }
                });
                instanceMap.put(core, aggregator);
            }
            return aggregator;
        }
    }

    /**
     * Attaches a topology-logging listeners to the universe. Whenever the
     * topology changes, a new update is written to the log. This method
     * is equivalent to:
     * <pre>
     * TopologyAggregator aggregator = TopologyAggregator.getInstance(coreInstance);
     * TopologyAggregator.attachTopologyLogger(aggregator);
     * </pre>
     * 
     * @param core the core whose aggregator gets the logger
     */
    public static void attachTopologyLogger(Core core) {
        attachTopologyLogger(getInstance(core));
    }

    /**
     * Creates a {@link TopologyListener} and attaches it to the supplied
     * TopologyAggregator instance. Whenever the topology changes, this listener
     * will write a trace to the log.
     *
     * @param aggregator the aggregator the logging listener is attached to
     */
    public static void attachTopologyLogger(TopologyAggregator aggregator) {
        // In init, nodes are logged at info, object counts at debug and each object only at trace.
        // The four change callbacks follow the same split, so full object listings need trace
        // level enabled.
        aggregator.addListener(new TopologyListener() {

            @Override
            public void init(Topology topology) {
                logger.info("Initializing topology");
                logger.info("  Nodes (" + topology.getNodes().size() + "):");
                for (NetworkNode node : topology.getNodes()) {
                    logger.info("    " + node);
                }
                logger.debug("  Objects (" + topology.getTopologyObjects().size() + "):");
                for (TopologyObject o : topology.getTopologyObjects()) {
                    logger.trace("    " + o);
                }
            }

            @Override
            public void onNewNodeAppeared(NetworkNode node, TopologyUpdate update) {
                logger.info("New node: " + node);
                logger.debug("  New objects (" + update.newObjects.size() + "):");
                for (TopologyObject o : update.newObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Updated objects (" + update.updatedObjects.size() + "):");
                for (TopologyObject o : update.updatedObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Removed objects (" + update.removedObjects.size() + "):");
                for (TopologyObject o : update.removedObjects) {
                    logger.trace("    " + o);
                }
            }

            @Override
            public void onNodeChanged(NetworkNode node, TopologyUpdate update) {
                logger.info("Node changed: " + node);
                logger.debug("  New objects (" + update.newObjects.size() + "):");
                for (TopologyObject o : update.newObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Updated objects (" + update.updatedObjects.size() + "):");
                for (TopologyObject o : update.updatedObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Removed objects (" + update.removedObjects.size() + "):");
                for (TopologyObject o : update.removedObjects) {
                    logger.trace("    " + o);
                }
            }

            @Override
            public void onNodeLeft(NetworkNode node, TopologyUpdate update) {
                logger.info("Node removed: " + node);
                logger.debug("  New objects (" + update.newObjects.size() + "):");
                for (TopologyObject o : update.newObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Updated objects (" + update.updatedObjects.size() + "):");
                for (TopologyObject o : update.updatedObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Removed objects (" + update.removedObjects.size() + "):");
                for (TopologyObject o : update.removedObjects) {
                    logger.trace("    " + o);
                }
            }

            @Override
            public void update(TopologyUpdate update) {
                logger.info("Topology updated");
                logger.debug("  New objects (" + update.newObjects.size() + "):");
                for (TopologyObject o : update.newObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Updated objects (" + update.updatedObjects.size() + "):");
                for (TopologyObject o : update.updatedObjects) {
                    logger.trace("    " + o);
                }
                logger.debug("  Removed objects (" + update.removedObjects.size() + "):");
                for (TopologyObject o : update.removedObjects) {
                    logger.trace("    " + o);
                }
            }
        });
    }
    private final Core core;
    private final UpdaterThread updater;

    private TopologyAggregator(Core core) {
        this.core = core;
        this.updater = new UpdaterThread(core);
    }

    /**
     * Returns this only for chaining; getInstance calls it once, right after construction.
     */
    private TopologyAggregator start() {
        updater.start();
        return this;
    }

    public Set<NetworkNode> getPresentNodes() {
        // A null snapshot, which getSnapshot can return after an interrupt, gives null here rather
        // than an empty set.
        Topology snapshot = getSnapshot();
        return snapshot == null ? null : snapshot.getNodes();
    }

    // does not honour extensions
    public Topology getSnapshot() {
        // A snapshot request from the updater thread itself is refused: that thread would sit in
        // wait() on a pill it is itself meant to answer.
        if (Thread.currentThread().equals(updater)) {
            throw new IllegalStateException("Cannot enqueue pills from the updater thread");
        }
        logger.trace("Suspending thread " + Thread.currentThread().getName() + " waiting for topology snapshot");
        UpdaterPill.SnapshotRequestPill pill = new UpdaterPill.SnapshotRequestPill();
        Topology topology;
        // The pill lock is taken before the pill is queued and released only by wait(). A notify
        // needs that same lock, so the updater cannot signal before this thread is waiting, and
        // the reply is not lost.
        synchronized (pill) {
            updater.addPill(pill);
            try {
                // Waits until the pill is answered, or the updater thread has ended without
                // answering it; a spurious wakeup waits on.
                while (pill.topology == null && updater.isAlive()) {
                    pill.wait(1000);
                }
                logger.trace("Awakened thread " + Thread.currentThread().getName() + " with new topology snapshot");
            } catch (InterruptedException ex) {
                logger.warn("Thread " + Thread.currentThread().getName() +
                        " interrupted while waiting for UpdaterThread reply for topology snapshot. Aborting wait for snapshot and returning immediately");
                Thread.currentThread().interrupt();
            }
            topology = pill.topology;
        }
        return topology;
    }

    public void addListener(TopologyListener listener) {
        // Listener changes are only queued here; they take effect when the updater thread
        // processes the pill, and callbacks then arrive on that thread.
        updater.addPill(new UpdaterPill.NewListenerPill(listener));
    }

    public void removeListener(TopologyListener listener) {
        updater.addPill(new UpdaterPill.RemoveListenerPill(listener));
    }

    public NetworkNode getCurrentView(NetworkNode node) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    public TopologyObject getCurrentView(TopologyObject object) {
        throw new UnsupportedOperationException("Not supported yet");
    }

    public void ensureExtension(TopologyExtension extension) {
        if (extension == TopologyExtension.CONNECTIVITY) {
            TopologyListener listener = new ConnectivityListener() {

                @Override
                public void onLinkStateChange(ConnectionStateHolder connection) {
                }

                @Override
                public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> newConnections) {
                }

                @Override
                public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> changedConnections) {
                }

                @Override
                public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> removedConnections) {
                }

                @Override
                public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections) {
                }
            };
            updater.addPill(new UpdaterPill.NewListenerPill(listener));
            updater.addPill(new UpdaterPill.RemoveListenerPill(listener));
        }
    }

    @Override
    public void onMessageArrived(EllaTixMessage message) {
        // Runs on the connector's delivery thread and only queues the message, so listeners are
        // never called from here and cannot hold up the connector.
        UpdaterPill pill = new UpdaterPill.ReceivedMessagePill(message);
        updater.addPill(pill);
    }

    private void stop() {
        // Called only by the core shutdown hook registered in getInstance.
        updater.terminate();
    }
}
