/*
 * Watches the UDP links from the local node to every other known node and reports their state. It
 * runs only when the local node's "monitoring" property is Boolean.TRUE. start registers a
 * presence listener with the TopologyAggregator, so nodes arrive through addNode and leave through
 * removeNode. For each remote interface whose subnet name matches a local interface, a
 * UdpLinkMonitor runs on the shared scheduler. Its reporter sends every state change to the
 * NETWORK_MONITOR_NODES group. getStates gathers the current states and is published as the
 * "connectivity" node property. All calls that change the node set or the monitor map synchronize
 * on the monitor instance, and stop undoes each registration made by start.
 */
package ellatix.monitoring;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.Stopable;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.NetworkConnector;
import ellatix.tools.RemoteApplicationControl;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class ConnectivityMonitor implements Stopable {
    private static final Logger logger = Logger.getLogger(ConnectivityMonitor.class);
    
    public static final String SERVICE_NAME = "monitoring";
    /**
     * The three content slots are filled in this order by the reporter in addNode, and receivers
     * read the state holder from index 2.
     */
    public static final MessageType CONNECTION_STATE_MESSAGE = MessageType.createCustomMessageType("Connection state message", "Local node UUID", "RemoteNodeUUID", "State holder");
    public static final String PROPERTY_NAME = "connectivity";
    
    private final Core core;
    private final NetworkNode localNode;
    private final TopologyAggregator nodesAggregator;
    private final NodePresenceListener nodeListener;
    private final ScheduledExecutorService executor;
    private final NetworkConnector connector;
    private final UdpPingResponder responder;
    
    /**
     * Used when the monitor creates its own scheduler. stop first stops every link monitor through
     * super.stop, and only then shuts the scheduler down. This field holds the same reference as
     * the outer private executor.
     */
    private static class BuiltinExecutorConnectivityMonitor extends ConnectivityMonitor {
        private final ScheduledExecutorService executor;

        public BuiltinExecutorConnectivityMonitor(Core core, ScheduledExecutorService executor, TopologyAggregator nodesMonitor) {
            super(core, executor, nodesMonitor);
            this.executor = executor;
        }
        
        @Override
        public void stop() {
            super.stop();
            executor.shutdown();
        }
    }
    
    public interface ConnectionListener {
        void onStateChange(NodeInterface iface, ConnectionStateHolder state);
    }
    
    /**
     * Boolean.TRUE.equals means only a Boolean true property enables monitoring. A String "true"
     * or a missing property makes this log and return null, so callers must handle null.
     */
    public static ConnectivityMonitor newInstance(Core core) {
        if (!Boolean.TRUE.equals(core.getLocalNode().getProperty(ConnectivityMonitor.SERVICE_NAME))) {
            logger.info("Monitoring not enabled on this node. Set node property \"monitoring\" to true to enable monitoring. Current value: " + core.getLocalNode().getProperty(ConnectivityMonitor.SERVICE_NAME));
            return null;
        }
        logger.info("Starting connectivity monitor");
        // A one-thread pool runs every link monitor's scheduled work. It is shut down by
        // BuiltinExecutorConnectivityMonitor.stop.
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        final ConnectivityMonitor monitor = new BuiltinExecutorConnectivityMonitor(core, executor, TopologyAggregator.getInstance(core));
        monitor.start();
        return monitor;
    }
    
    /**
     * The caller owns this executor, and stop leaves it running. The same Boolean.TRUE check
     * applies, and null is returned when monitoring is off.
     */
    public static ConnectivityMonitor newInstance(Core core, ScheduledExecutorService executor) {
        if (!Boolean.TRUE.equals(core.getLocalNode().getProperty(ConnectivityMonitor.SERVICE_NAME))) {
            logger.info("Monitoring not enabled on this node. Set node property \"monitoring\" to true to enable monitoring");
            return null;
        }
        logger.info("Starting connectivity monitor");
        final ConnectivityMonitor monitor = new ConnectivityMonitor(core, executor, TopologyAggregator.getInstance(core));
        monitor.start();
        return monitor;
    }
    
    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Remote nodes seen by addNode. The local node is never added.
     */
    private final HashSet<NetworkNode> nodes = new HashSet<>();
    /**
     * Keyed by the remote interface, so each remote interface has at most one monitor. addNode
     * relies on this to refuse a node with an interface that is already monitored.
     */
    private final HashMap<NodeInterface,UdpLinkMonitor> ifaceToMonitorMap = new HashMap<>();
    private final Runnable coreShutdownHook;
    private final Callable<Serializable> propertyUpdater;
    
    private ConnectivityMonitor(Core core, ScheduledExecutorService executor, TopologyAggregator nodesAggregator) {
        this.core = core;
        this.localNode = core.getLocalNode();
        this.executor = executor;
        this.nodesAggregator = nodesAggregator;
        this.responder = new UdpPingResponder();
        this.connector = core.getConnector();
        // onNodeChanged does nothing, so a known node whose interfaces change keeps the monitors
        // created when it first appeared.
        this.nodeListener = new NodePresenceListener() {
            @Override
            public void onNewNodeAppeared(NetworkNode node) {
                logger.trace("Adding new node: " + node.getName());
                addNode(node);
            }

            @Override
            public void onNodeChanged(NetworkNode node) {
                /*nothing to do*/
            }

            @Override
            public void onNodeLeft(NetworkNode node) {
                logger.trace("Removing node: " + node.getName());
                removeNode(node);
            }

            @Override
            public void init(Set<NetworkNode> nodes) {
                for (NetworkNode node : nodes) {
                    logger.debug("Init: Adding node " +node+ " to set of monitored nodes");
                    addNode(node);
                }
            }
        };
        // Lets the core stop the monitor at shutdown. stop removes this hook again, so the hook
        // and a direct stop do not conflict, and the terminated flag makes a second call a no-op.
        this.coreShutdownHook = new Runnable() {
            @Override
            public void run() {
                ConnectivityMonitor.this.stop();
            }
        };
        // Called by the core to refresh the "connectivity" property of the local node with the
        // current link states.
        this.propertyUpdater = new Callable<Serializable>() {
            @Override
            public Serializable call() throws Exception {
                return getStates();
            }
        };
    }
    
    /**
     * Called once by newInstance right after construction. Each registration here is reversed in
     * stop.
     */
    private synchronized void start() {
        responder.start();
        nodesAggregator.addListener(nodeListener);
        core.addNodePropertyUpdater(PROPERTY_NAME, propertyUpdater);
        core.addCoreShutdownHook(coreShutdownHook);
    }
    
    private synchronized void addNode(NetworkNode node) {
        logger.debug("Adding new node " + node.getName() + " (" + node.uuid + ')');
        if (node == null) {
            throw new NullPointerException("Cannot add null node");
        }
        if (nodes.contains(node)) {
            logger.trace("Node already known. Ignoring addition of " + node.getName());
            return;
        }
        if (localNode.equals(node)) {
            logger.trace("Node is the local node, ignoring");
            return; //ignore the localNode
        }
        nodes.add(node);
        //refuse nodes with an interface that is already monitored
        for (NodeInterface iface : node.getInterfaces()) {
            if (ifaceToMonitorMap.containsKey(iface)) {
                logger.warn("New node registered with an interface already known! Ignoring node "+node.getName()+" because of interface "+iface);
                return;
            }
        }
        for (NodeInterface targetIface : node.getInterfaces()) {
            logger.trace("  Starting remote interface monitor for "+targetIface);
            //find matching local interface
            NodeInterface localIface = null;
            for (NodeInterface iface : localNode.getInterfaces()) {
                if (targetIface.getSubnetName().equals(iface.getSubnetName())) {
                    localIface = iface;
                    break;
                }
            }
            if (localIface == null) {
                logger.trace("No matching local interface for target interface " + targetIface);
                continue;
            }
            // The reporter captures this node, so every message carries the local UUID, this
            // remote node's UUID and the new state, in the order CONNECTION_STATE_MESSAGE
            // declares.
            ifaceToMonitorMap.put(targetIface, UdpLinkMonitorImpl.newLinkMonitor(executor, localNode, localIface, targetIface, new UdpLinkMonitor.Reporter() {
                    @Override
                    public void report(ConnectionStateHolder state) {
                        UUID localUUID = localNode.uuid;
                        UUID remoteUUID = node.uuid;
                        EllaTixMessage message = new EllaTixMessage(CONNECTION_STATE_MESSAGE, new Serializable[]{localUUID, remoteUUID, state});
                        connector.sendMessageToGroup(message, GroupConnectorID.NETWORK_MONITOR_NODES);
                    }
            }));
        }
    }
    
    /**
     * The node's own interface set drives the removal. Each monitor is stopped before its map
     * entry is dropped, so no monitor is left running unreferenced.
     */
    private synchronized void removeNode(NetworkNode node) {
        logger.debug("Removing node " + node.getName() + " (" + node.uuid + ')');
        if (node == null) {
            throw new NullPointerException("Cannot remove null node!");
        }
        if (localNode.equals(node)) {
            logger.error("Attempting to remove the local node form remote node monitoring! Ignoring the call");
            return;
        }
        if (!nodes.contains(node)) {
            logger.trace("Node not known! Ignoring removal of node " + node.getName());
            return;
        }
        //for each interface remove monitor tied to the interface
        for (NodeInterface iface : node.getInterfaces()) {
            UdpLinkMonitor linkMonitor = ifaceToMonitorMap.get(iface);
            // An interface that never got a monitor, for example one with no matching local
            // subnet, lands here and is skipped so the node's other interfaces are still cleaned
            // up.
            if (linkMonitor == null) {
                logger.warn("Cannot find monitor for remote interface " + iface + " of node " + node.getName() + "! Removing other interfaces from monitor");
                continue;
            }
            //stop the monitor
            linkMonitor.stop();
            //remove the monitor
            ifaceToMonitorMap.remove(iface);
        }
        //finally remove node
        nodes.remove(node);
    }
    
    @Override
    public synchronized void stop() {
        // getAndSet makes stop idempotent, which matters because both the shutdown hook and the
        // owner may call it. The maps are not cleared, but getStates and setConfiguration check
        // the flag.
        if (!terminated.getAndSet(true)) {
            logger.debug("Stopping ConnectivityMonitor");
            //notify all UdpLinkmonitors to stop
            for (UdpLinkMonitor linkMonitor : ifaceToMonitorMap.values()) {
                linkMonitor.stop();
            }
            logger.trace("Removing node presence listener from Core");
            nodesAggregator.removeListener(nodeListener);
            logger.trace("Stopping UdpPingResponder");
            responder.terminate();
            core.removeNodePropertuyUpdater(PROPERTY_NAME);
            core.removeCoreShutdownHook(coreShutdownHook);
        }
    }

    /**
     * Sets configuration for the remote interface.
     * If the remote interface is not known to the system,
     * the call is ignored.
     * @param remoteInterface
     * @param config
     * @throws java.lang.IllegalStateException if the method is called after ConnectivityMonitor has been shut down.
     */
    public synchronized void setConfiguration(NodeInterface remoteInterface, UdpLinkMonitor.MonitorConfiguration config) {
        if (terminated.get()) {
            throw new IllegalStateException("Cannot set configuration for monitor of " + remoteInterface + " connection: ConnectivityMoniotor already shut down");
        }
        logger.trace("Setting configuration of "+remoteInterface+" to "+config);
        // The lookup uses the remote interface key of ifaceToMonitorMap. A local interface, or a
        // remote one without a matching subnet, finds nothing and the call is ignored.
        UdpLinkMonitor monitor = ifaceToMonitorMap.get(remoteInterface);
        if (monitor == null) {
            logger.trace("  Remote interface not registered");
            return;
        }
        monitor.configure(config);
    }
    
    /**
     * Each monitor is asked for its state with get(0,0). A monitor that throws TimeoutException or
     * InterruptedException is logged and left out, so the set can be smaller than the number of
     * monitors. The normal result is a ConnectionSet. After stop, a plain HashSet is returned
     * instead, which ConnectivityUpdaterExtension.addNode does not accept as a ConnectionSet and
     * treats as no connections.
     */
    public synchronized HashSet<ConnectionStateHolder> getStates()  {
        if (terminated.get()) {
            logger.warn("Retreiving connection states form a shut down ConnectivityMonitor! Returning empty map of connections");
            return new HashSet<>();
        }
        HashSet<ConnectionStateHolder> ret = new ConnectionSet();
        for (Map.Entry<NodeInterface, UdpLinkMonitor> entry : ifaceToMonitorMap.entrySet()) {
            try {
                ret.add(entry.getValue().get(0,0));
            } catch (TimeoutException | InterruptedException ex) {
                logger.trace("getStates: Failed to retreive connection state for remote interface "+entry.getKey().address);
            }
        }
        return ret;
    }
    
    /**
     * Starts a core and the control windows, then runs the monitor. The node still needs the
     * "monitoring" property set to Boolean.TRUE, otherwise newInstance returns null and only the
     * windows and listeners run.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        //start EllaTix
        final Core core = ellatix.Main.startEllaTix();
        logger.info("Core started");
        //get EllaTix connector
        NetworkConnector connector = core.getConnector();
        // Joining the group lets this node receive the CONNECTION_STATE_MESSAGEs that the link
        // monitors, including its own, send to it.
        connector.startReceivingFromGroup(GroupConnectorID.NETWORK_MONITOR_NODES);
        final TopologyAggregator nodesAggregator = TopologyAggregator.getInstance(core);
        //start control GUI
        ellatix.tools.Main.startControlFrame(core);
        RemoteApplicationControl.enable(core);
        core.getLocalNode();
        //get a ScheduledExecutorService for ping messages
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        //start the ConnectivityMonitor
        newInstance(core, executor);
        logger.info("Connectivity monitor started");
        //Connectivity message listener
        ellatix.tools.Main.startMessageListenerFrame(core, "Connectivity", ConnectivityMonitor.CONNECTION_STATE_MESSAGE);
        //Nodes message listener
        ellatix.tools.Main.startMessageListenerFrame(core, "Nodes", MessageType.NODE_UPDATE_MESSAGE, MessageType.NODE_LEAVING_MESSAGE);
        //accumulator frame
        ellatix.monitoring.TopologyListenerFrame.attachTopologyUpdateListener(core);
        // This listener only logs link changes and newly appearing nodes. Its other callbacks do
        // nothing.
        nodesAggregator.addListener(new ConnectivityListener() {
            @Override
            public void onLinkStateChange(ConnectionStateHolder link) {
                logger.info("Link changed: " + link);
            }

            @Override
            public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> newLinks) {
                logger.info("Node appeared: " + node);
                for (ConnectionStateHolder holder : newLinks) {
                }
            }

            @Override
            public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> changedLinks) {
            }

            @Override
            public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> removedLinks) {
            }

            @Override
            public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> states) {
            }
        });
    }
}
