/*
 * Keeps the set of connection states between known nodes, and turns node arrivals, node updates,
 * node departures and state messages into TopologyUpdates. The class is itself a ConnectionSet, so
 * this set holds every link state known so far. It starts from the "connectivity" property each
 * node publishes. Later changes come from updateNode, and from CONNECTION_STATE_MESSAGEs passed to
 * process as received-message pills. Only links already in this set and whose state differs are
 * updated by messages, so addNode or init must run for a pair of nodes before their links can
 * change.
 */
package ellatix.monitoring;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.p2p.EllaTixMessage;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Updater extension that keeps the set of connection states between the known nodes.
 */
class ConnectivityUpdaterExtension extends ConnectionSet implements UpdaterExtension {
    private static final Logger logger = Logger.getLogger(ConnectivityUpdaterExtension.class);
    
    /**
     * Maps each known node to itself, so a later call with an equal node replaces the stored
     * instance with the newer one.
     */
    private final HashMap<NetworkNode, NetworkNode> nodes = new HashMap<>();
    private final HashMap<UUID, HashMap<UUID, ConnectionStateHolder>> connectivityMap = new HashMap<>();
    
    /**
     * In-links are states whose remoteInterface belongs to the node, meaning they were measured
     * toward it by another node.
     */
    private ConnectionSet getInLinks(NetworkNode node) {
        ConnectionSet ret = new ConnectionSet();
        final Set<NodeInterface> ifaces = node.getInterfaces();
        
        for (ConnectionStateHolder c : this) {
            if (ifaces.contains(c.remoteInterface)) {
                ret.add(c);
            }
        }
        return ret;
    }
    
    /**
     * Out-links are states whose localInterface belongs to the node, meaning they were measured by
     * the node itself.
     */
    private ConnectionSet getOutLinks(NetworkNode node) {
        ConnectionSet ret = new ConnectionSet();
        final Set<NodeInterface> ifaces = node.getInterfaces();
        
        for (ConnectionStateHolder c : this) {
            if (ifaces.contains(c.localInterface)) {
                ret.add(c);
            }
        }
        return ret;
    }
    
    /**
     * Calls addNode for each node in turn. Each node is therefore paired only with the nodes added
     * before it, and every pair is covered once. With nodes A, B and C, A pairs with none, B pairs
     * with A, and C pairs with A and B.
     */
    @Override
    public TopologyUpdate init(Set<NetworkNode> nodes) {
        logger.debug("Initializing with " + nodes);
        //add all connection states
        HashSet<TopologyObject> newConnections = new HashSet<>();
        for (NetworkNode node : nodes) {
            newConnections.addAll(addNode(node).newObjects);
        }
        //finish the update
        return new TopologyUpdate(newConnections, Collections.EMPTY_SET, Collections.EMPTY_SET);
    }
    
    /**
     * For each already known node, and each interface of the new node whose subnet name also
     * exists on that node, this collects two states. The out-state comes from the new node's
     * published set, and the in-state comes from the other node's set. A property that is not a
     * ConnectionSet counts as an empty set. The node is stored only after the loop, so it is never
     * paired with itself.
     */
    @Override
    public TopologyUpdate addNode(NetworkNode node) {
        logger.debug("Adding "+node);
        Set<ConnectionStateHolder> ret = new HashSet<>();
        ConnectionSet nodeConnections = new ConnectionSet();
        Serializable o = node.getProperty(ConnectivityMonitor.PROPERTY_NAME);
        if (o instanceof ConnectionSet) {
            nodeConnections = (ConnectionSet) o;
        }
        //find connectivity between this node and other nodes!
        for (NetworkNode thatNode : this.nodes.values()) {
            logger.trace("  Checking connections to node "+thatNode.getName());
            o = thatNode.getProperty(ConnectivityMonitor.PROPERTY_NAME);
            ConnectionSet thatConnections = (o instanceof ConnectionSet)
                    ? (ConnectionSet) o : new ConnectionSet();
            for (NodeInterface nodeIface : node.getInterfaces()) {
                NodeInterface thatIface = thatNode.getInterface(nodeIface.subnetName);
                //skip interfaces that do not match
                if (thatIface == null) {
                    logger.trace("    No matching interface for " + nodeIface);
                    continue;
                }
                ConnectionStateHolder cOut = nodeConnections.getConnection(nodeIface, thatIface);
                ConnectionStateHolder cIn = thatConnections.getConnection(thatIface, nodeIface);
                logger.trace("    Iface "+nodeIface+" connected with:  "+cOut+"  and  "+cIn);
                ret.add(cIn);
                ret.add(cOut);
            }
        }
        logger.debug("Added node "+node);
        if (logger.isDebugEnabled()) {
            for (ConnectionStateHolder c : ret) {
                logger.debug("  "+c);
            }
        }
        // The collected states join this set only here, after the scan, and the whole set is
        // returned as new objects.
        nodes.put(node, node);
        addAll(ret);
        return new TopologyUpdate(ret, Collections.<ConnectionStateHolder>emptySet(), Collections.<ConnectionStateHolder>emptySet());
    }
    
    /**
     * Builds a candidate set from the conectionDownClone of the node's current out-links, then
     * adds the node's freshly published connectivity on top. Only candidates already in this set
     * whose state differs from the stored one, per getState and hasChanged, are kept. They are
     * added back and returned as changed objects.
     */
    @Override
    public TopologyUpdate updateNode(NetworkNode node) {
        logger.debug("Updating " + node);
        //get node connections after update
        final ConnectionSet nodeConnections = ConnectionSet.getConnectivity(node);
        //get current local connectivity
        final ConnectionSet currentStates = ConnectionSet.conectionDownClone(getOutLinks(node));
        //update current states by new values
        currentStates.addAll(nodeConnections); //overrides all non-fresh copies
        //remove all values which found no match
        for (Iterator<ConnectionStateHolder> it = nodeConnections.iterator(); it.hasNext();) {
            ConnectionStateHolder c = it.next();
            if (!currentStates.containsLink(c)) {
                it.remove();
            }
        }
        //find all really changed links among the known ones!
        ConnectionSet ret = new ConnectionSet();
        for (ConnectionStateHolder c : currentStates) {
            if (containsLink(c) && c.hasChanged(getState(c))) {
                ret.add(c);
            }
        }
        nodes.put(node, node);
        addAll(ret);
        return new TopologyUpdate(Collections.<ConnectionStateHolder>emptySet(), ret, Collections.<ConnectionStateHolder>emptySet());
    }
    
    /**
     * Collects both in-links and out-links of the node, forgets the node, and drops those states.
     * The same set is returned as removed objects.
     */
    @Override
    public TopologyUpdate removeNode(NetworkNode node) {
        logger.debug("Updating "+node);
        //find all connections that involve this node
        ConnectionSet ret = new ConnectionSet();
        ret.addAll(getInLinks(node));
        ret.addAll(getOutLinks(node));
        //remove node from records
        nodes.remove(node);
        //remove connection states
        removeAll(ret);
        //finish the update
        return new TopologyUpdate(Collections.<ConnectionStateHolder>emptySet(), Collections.<ConnectionStateHolder>emptySet(), ret);
    }
    
    @Override
    public TopologyUpdate process(UpdaterPill pill) {
        logger.debug("Processing pill "+pill);
        TopologyUpdate ret = TopologyUpdate.EMPTY_UPDATE;
        if (pill instanceof UpdaterPill.ReceivedMessagePill) {
            //if this is a EllaTix message and conaints remote connecivity, process it
            EllaTixMessage message = ((UpdaterPill.ReceivedMessagePill) pill).message;
            if (ConnectivityMonitor.CONNECTION_STATE_MESSAGE.equals(message.type)) {
                logger.trace("Received connection state update "+message.content[2]);
                // Index 2 holds the state, matching the array the ConnectivityMonitor reporter
                // builds as local UUID, remote UUID, state.
                final ConnectionStateHolder c = (ConnectionStateHolder) message.content[2];
                //we need the remote interfaces to be added to the network first
                if (containsLink(c) && c.hasChanged(getState(c))) {
                    add(c);
                    ret = new TopologyUpdate(Collections.<ConnectionStateHolder>emptySet(), Collections.singleton(c), Collections.<ConnectionStateHolder>emptySet());
                }
            } else {
                logger.trace("Ignoring unrelated message "+message.type);
            }
        }
        logger.trace("Issuing update "+ret);
        return ret;
    }
}
