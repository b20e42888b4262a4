/*
 * Adapts the general TopologyListener callbacks into connection-level ones. Each final topology
 * callback filters the objects of a TopologyUpdate down to ConnectionStateHolder instances and
 * passes them to the matching abstract method, so subclasses see only connections. Node events
 * pass on the new, updated or removed objects as one set, while update reports each updated
 * connection separately.
 */
package ellatix.monitoring;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public abstract class ConnectivityListener implements TopologyListener {
    public abstract void onLinkStateChange(ConnectionStateHolder connection);
    public abstract void onNewNode(NetworkNode node, Set<ConnectionStateHolder> connections);
    public abstract void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> connections);
    public abstract void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> connections);
    public abstract void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections);
    /**
     * Optional hook with an empty default, so subclasses override it only if they need it.
     */
    public void onTransmissionUpdate(ConnectionStateHolder connection, Object stats) { }
    
    private final Set<UUID> knownConnections = new HashSet<>();

    @Override
    public final void onNewNodeAppeared(NetworkNode node, TopologyUpdate update) {
        Set<ConnectionStateHolder> connections = new HashSet<>();
        for (TopologyObject obj : update.newObjects)
            if (obj instanceof ConnectionStateHolder)
                connections.add((ConnectionStateHolder) obj);
        onNewNode(node, connections);
    }

    /**
     * Only updatedObjects are read; new or removed objects in the same update are not passed on.
     */
    @Override
    public final void onNodeChanged(NetworkNode node, TopologyUpdate update) {
        Set<ConnectionStateHolder> connections = new HashSet<>();
        for (TopologyObject obj : update.updatedObjects)
            if (obj instanceof ConnectionStateHolder)
                connections.add((ConnectionStateHolder) obj);
        onNodeChange(node, connections);
    }

    @Override
    public final void onNodeLeft(NetworkNode node, TopologyUpdate update) {
        Set<ConnectionStateHolder> connections = new HashSet<>();
        for (TopologyObject obj : update.removedObjects)
            if (obj instanceof ConnectionStateHolder)
                connections.add((ConnectionStateHolder) obj);
        onNodeLeft(node, connections);
    }

    /**
     * Unlike onNodeChanged, each updated connection triggers its own onLinkStateChange call, with
     * no node given.
     */
    @Override
    public final void update(TopologyUpdate update) {
        for (TopologyObject obj : update.updatedObjects)
            if (obj instanceof ConnectionStateHolder)
                onLinkStateChange((ConnectionStateHolder) obj);
    }

    /**
     * Passes on all nodes and every ConnectionStateHolder the topology holds.
     */
    @Override
    public final void init(Topology topology) {
        init(topology.getNodes(), topology.getTopologyObjects(ConnectionStateHolder.class));
    }
}
