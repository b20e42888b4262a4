package ellatix.monitoring;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * This class stores topology information that is the result of processing by a TopologyAggregator. We assume
 * that whenever the topology object is returned for use by users of the TopologyAggregator class, it contains
 * a consistent view of the world (i.e. it will never change for the lifetime of the object).
 *
 * The general active region of the class is as follows:
 * (getSnapshot()) <- (addNode|updateNode|removeNode) ( -> addUpdate) -> (getSnapshot())
 */
public class Topology
{
	private static final Logger logger = Logger.getLogger(Topology.class);

	public static final Topology EMPTY = new Topology();

	/**
	 * Nodes and other objects are kept apart by UUID. getCurrentView(UUID) checks nodes first.
	 */
	final ConcurrentHashMap<UUID, NetworkNode> nodes = new ConcurrentHashMap<UUID, NetworkNode>();
	final ConcurrentHashMap<UUID, TopologyObject> objects = new ConcurrentHashMap<UUID, TopologyObject>();

	Topology() {}  //do not want anyone to create topologies out of the TopologyAggregator

	/**
	 * Copies map entries only, so both topologies share the same node and object instances.
	 */
	Topology(Topology that) { nodes.putAll(that.nodes); objects.putAll(that.objects); }

	public NetworkNode getCurrentView(NetworkNode node) { return nodes.get(node.uuid); }
	/**
	 * Unchecked cast. A stored object of another type fails with ClassCastException at the
	 * caller's assignment.
	 */
	public <T extends TopologyObject> T getCurrentView(T object) { return (T)objects.get(object.getUuid()); }

	public TopologyObject getCurrentView(UUID uuid)
	{
		TopologyObject ret = nodes.get(uuid);
		if(ret != null) return ret;
		return objects.get(uuid);
	}

	/**
	 * Returns a copy, so callers may modify it without touching this topology.
	 */
	public Set<NetworkNode> getNodes() { return new HashSet<NetworkNode>(nodes.values()); }

	public<T extends TopologyObject> Set<T> getTopologyObjects(Class<T> c)
	{
		Set<T> ret = new HashSet<T>();
		for(TopologyObject obj : getTopologyObjects()) if(c.isInstance(obj)) ret.add((T)obj);
		return ret;
	}

	public Set<TopologyObject> getTopologyObjects() { return new HashSet<TopologyObject>(objects.values()); }

	//TODO: Store this info in a structure with the aim to make this efficient
	public NetworkNode getParentNode(MediaApplication app)
	{
		for(NetworkNode node : nodes.values())
		{
			if(node.getApplication(app.getUuid())!=null) return node;
		}
		return null;
	}

	void addNode(NetworkNode node)
	{
		// A duplicate is logged but still replaces the stored node. updateNode likewise inserts an
		// unknown node after logging.
		if(nodes.put(node.uuid, node)!=null) logger.error("Adding a node of an already known UUID "+node.uuid);
	}

	void updateNode(NetworkNode node)
	{
		if(nodes.put(node.uuid, node)==null)
			logger.error("Updating node that was not present in the topology! "+
				"Node added: "+node.getName()+":"+node.uuid);
	}

	void removeNode(UUID uuid)
	{
		if(nodes.remove(uuid)==null) logger.error("Attempting to remove unknown node "+uuid);
	}

	void addUpdate(TopologyUpdate update)
	{
		logger.debug("Adding update: "+update.newObjects.size()+" new, "+update.updatedObjects.size()+" updated, "+
			update.removedObjects.size()+" removed");
		// Applied in the order new, updated, removed. An unknown object in the updated set is
		// logged yet still inserted, and an object listed as both updated and removed ends up
		// absent.
		for(TopologyObject obj : update.newObjects)
		{
			if(objects.put(obj.getUuid(), obj)!=null) {
				logger.error("Adding alrerady known topology object " + obj.getClass() + ": " + obj.getUuid());
				logger.debug(this);
			}
		}
		for(TopologyObject obj : update.updatedObjects)
		{
			if(objects.remove(obj.getUuid())==null) {
				logger.error("Updating unknown topology object " + obj.getClass() + ": " + obj.getUuid());
				logger.debug(this);
			}
			objects.put(obj.getUuid(), obj);
		}
		for(TopologyObject obj : update.removedObjects)
		{
			if(objects.remove(obj.getUuid())==null) {
				logger.error("Removing unknown topology object " + obj.getClass() + ": " + obj.getUuid());
				logger.debug(this);
			}
		}
	}

	/**
	 * Callers get a copy, so later mutations of this instance do not change views already handed
	 * out.
	 */
	Topology getSnapshot() { return new Topology(this); }

	@Override
	public String toString() {
		return "Topology of "+nodes.size()+" nodes and "+objects.size()+" other objects {nodes = "+nodes.values()+", "+
			"objects = "+objects.values()+'}';
	}

	/**
	 * Returns the first transmission targeting app, or null. Each call scans all transmissions.
	 */
	public Transmission getInTransmission(MediaApplication app) {
		for(Transmission t : getTopologyObjects(Transmission.class)) {
			if(app.equals(t.targetApp))return t;
		}
		return null;
	}

	public Set<Transmission> getOutTransmissions(MediaApplication app) {
		HashSet<Transmission> ret = new HashSet<Transmission>();
		for(Transmission t : getTopologyObjects(Transmission.class)) {
			if(app.equals(t.sourceApp)) ret.add(t);
		}
		return ret;
	}

	/**
	 * Returns the set of all consumer applications that process, directly or indirectly, the given producer
	 */
	public Set<ConsumerApplication> getReceivers(ProducerApplication producer) {
		HashSet<ConsumerApplication> ret = new HashSet<ConsumerApplication>();
		for(ConsumerApplication app : getTopologyObjects(ConsumerApplication.class)) {
			Transmission t = getInTransmission(app);
			if(t!=null && producer.equals(t.producerApp)) ret.add(app);
		}
		return ret;
	}

	/**
	 * Looks up whatever is stored under the UUID of a holder built with local and remote
	 * interfaces swapped. Returns null when nothing is stored.
	 */
	public ConnectionStateHolder getReverseLink(ConnectionStateHolder llink)
	{
		return getCurrentView(new ConnectionStateHolder(llink.remoteInterface, llink.localInterface));
	}
}
