package ellatix.monitoring;

import ellatix.core.NetworkNode;

import java.util.Set;

/**
 * This abstract class implements the TopologyListener interface by implementing the update(TopologyUpdate) method
 * as a void method and redirecting notifications of init(Topology), onNewNodeAppeared(NetworkNode, TopologyUpdate),
 * onNodeChanged(NetworkNode, TopologyUpdate) and onNodeLeft(NetworkNode, TopologyUpdate) to init(Set),
 * onNewNodeAppeared(NetworkNode), onNodeChanged(NetworkNode) and onNodeLeft(NetworkNode) respectively.
 * Extends can only receive these latter calls, basically allowing them to be notified only when a node appears, changes somethings or leaves.
 */
public abstract class NodePresenceListener implements TopologyListener
{
	/**
	 * Subclasses implement only these four. The variants taking a TopologyUpdate are final and
	 * drop the update, and update(TopologyUpdate) does nothing, so object-level changes never
	 * reach subclasses.
	 */
	public abstract void init(Set<NetworkNode> nodes);
	public abstract void onNewNodeAppeared(NetworkNode node);
	public abstract void onNodeChanged(NetworkNode node);
	public abstract void onNodeLeft(NetworkNode node);

	/**
	 * Not final, unlike the other bridges. The set passed on is a copy made by getNodes.
	 */
	public void init(Topology topology)
	{
		init(topology.getNodes());
	}

	public final void onNewNodeAppeared(NetworkNode node, TopologyUpdate update)
	{
		onNewNodeAppeared(node);
	}

	@Override
	public final void onNodeChanged(NetworkNode node, TopologyUpdate update)
	{
		onNodeChanged(node);
	}

	@Override
	public final void onNodeLeft(NetworkNode node, TopologyUpdate update)
	{
		onNodeLeft(node);
	}

	public final void update(TopologyUpdate topologyUpdate)
	{
		//empty
	}
}
