/*
 * Turns node add, update and remove events into TopologyUpdate deltas of interfaces, media
 * applications and AGC objects. It keeps what was last reported in three maps keyed by node UUID.
 * Applications and AGC state are diffed on each update, while interfaces are stored only on add
 * and reported only on removal. updateNode and removeNode look up these maps, so addNode must have
 * run for that UUID first.
 */
package ellatix.monitoring;

import ellatix.agc.AgcState;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Generates a topology that consists only of network nodes (including interfaces) and media applications,
 * together with AGC objects where applicable.
 */
class NodeComponentUpdater implements UpdaterExtension
{
	private static final Logger logger = Logger.getLogger(NodeComponentUpdater.class);

	HashMap<UUID, Set<NodeInterface>> nodeToIfaceMap = new HashMap<UUID, Set<NodeInterface>>();
	HashMap<UUID, Set<MediaApplication>> nodeToAppMap = new HashMap<UUID, Set<MediaApplication>>();
	HashMap<UUID, AgcObject> nodeToAgcMap = new HashMap<UUID, AgcObject>();

	public TopologyUpdate init(Set<NetworkNode> nodes)
	{
		TopologyUpdate ret = new TopologyUpdate();
		for(NetworkNode node : nodes)
		{
			// Each node's addNode result is folded into the accumulated update, which also fills
			// the maps.
			ret = new TopologyUpdate(ret, addNode(node));
		}
		return ret;
	}

	public TopologyUpdate addNode(NetworkNode node)
	{
		// The maps hold new HashSet copies, so later changes to the node's own collections do not
		// alter the stored state.
		nodeToIfaceMap.put(node.uuid, new HashSet<NodeInterface>(node.getInterfaces()));
		nodeToAppMap.put(node.uuid, new HashSet<MediaApplication>(node.getApplications()));
		HashSet<TopologyObject> news = new HashSet<TopologyObject>(node.getInterfaces());
		news.addAll(node.getApplications());
		// An AGC object is created only when the "agc" property is an AgcState.
		if(node.getProperty("agc")!=null && node.getProperty("agc") instanceof AgcState) {
			AgcObject agc = new AgcObject((AgcState) node.getProperty("agc"), node.uuid);
			news.add(agc);
			nodeToAgcMap.put(node.uuid, agc);
		}
		return new TopologyUpdate(news, Collections.EMPTY_SET, Collections.EMPTY_SET);
	}

	public TopologyUpdate updateNode(NetworkNode node)
	{
		Set<MediaApplication> newApps = new HashSet<MediaApplication>(node.getApplications());
		Set<MediaApplication> remApps = new HashSet<MediaApplication>(nodeToAppMap.get(node.uuid));
		// Diff of the two sets: with stored {A,B} and current {B,C}, newApps becomes {C} and
		// remApps becomes {A}.
		newApps.removeAll(remApps);
		remApps.removeAll(node.getApplications());

		// The stored set is changed in place so the next diff starts from the current
		// applications.
		nodeToAppMap.get(node.uuid).removeAll(remApps);
		nodeToAppMap.get(node.uuid).addAll(newApps);

		Set<TopologyObject> newObjects = new HashSet<TopologyObject>();
		Set<TopologyObject> remObjects = new HashSet<TopologyObject>();
		Set<TopologyObject> modObjects = new HashSet<TopologyObject>();

		newObjects.addAll(newApps);
		remObjects.addAll(remApps);
		if(node.getProperty("agc")!=null && node.getProperty("agc") instanceof AgcState) {
			AgcObject agc = new AgcObject((AgcState) node.getProperty("agc"), node.uuid);
			// The first AgcState for a node is reported as new. After that, a fresh object
			// replaces the stored one only when hasChanged says it differs, so an unchanged state
			// emits nothing.
			if(nodeToAgcMap.get(node.uuid)==null) {
				nodeToAgcMap.put(node.uuid, agc);
				newObjects.add(agc);
			} else if(nodeToAgcMap.get(node.uuid).hasChanged(agc)) {
				modObjects.add(agc);
				nodeToAgcMap.put(node.uuid, agc);
			}
		} else {
			// When the AGC property has gone, the stored AgcObject is reported as removed.
			if(nodeToAgcMap.containsKey(node.uuid)) {
				remObjects.add(nodeToAgcMap.get(node.uuid));
				nodeToAgcMap.remove(node.uuid);
			}
		}

		return new TopologyUpdate(newObjects, modObjects, remObjects);
	}

	public TopologyUpdate removeNode(NetworkNode node)
	{
		Set<TopologyObject> remObjects = new HashSet<TopologyObject>();
		remObjects.addAll(nodeToIfaceMap.get(node.uuid));
		remObjects.addAll(nodeToAppMap.get(node.uuid));
		nodeToAppMap.remove(node.uuid);
		nodeToIfaceMap.remove(node.uuid);
		// The removed AGC entry is built from the node's current property, so it is reported only
		// if the node still carries an AgcState.
		if(node.getProperty("agc") instanceof AgcState)remObjects.add(new AgcObject((AgcState) node.getProperty("agc"), node.uuid));
		nodeToAgcMap.remove(node.uuid);
		return new TopologyUpdate(Collections.EMPTY_SET, Collections.EMPTY_SET, remObjects);
	}

	public TopologyUpdate process(UpdaterPill pill)
	{
		return TopologyUpdate.EMPTY_UPDATE;
	}
}
