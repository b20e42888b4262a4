package ellatix.monitoring;

import ellatix.core.NetworkNode;

import java.util.Set;

/**
 * Part of the {@link UpdaterThread} that derives topology objects from the nodes and pills. Each
 * method returns the objects it found new, updated or removed.
 */
interface UpdaterExtension {

    /**
     * Called once when the extension is switched on, with the nodes already known.
     */
    TopologyUpdate init(Set<NetworkNode> nodes);

    /**
     * For removal, the updater calls removeNode with the stored view while the node is still in
     * the topology.
     */
    TopologyUpdate addNode(NetworkNode node);

    TopologyUpdate updateNode(NetworkNode node);

    TopologyUpdate removeNode(NetworkNode node);

    /**
     * Receives every pill of the updater; each extension picks the pills it handles.
     */
    TopologyUpdate process(UpdaterPill pill);
}
