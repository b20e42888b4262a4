package ellatix.monitoring;

import ellatix.core.NetworkNode;

/**
 * A listener to topology updates.
 */
public interface TopologyListener {

    public void init(Topology topology);

    /**
     * Node callbacks name the node concerned and carry the objects that changed with it; update
     * below carries changes not tied to a present node.
     */
    public void onNewNodeAppeared(NetworkNode node, TopologyUpdate update);

    public void onNodeChanged(NetworkNode node, TopologyUpdate update);

    public void onNodeLeft(NetworkNode node, TopologyUpdate update);

    /**
     * Informs about new State(s) of EllaTix objects. These objects are not
     * necesarily attached to any of the present {@link NetworkNode}s, but
     * to those that have left, such as Trash
     * <p>
     *
     * @param update the new, updated and removed objects.
     */
    public void update(TopologyUpdate update);

}
