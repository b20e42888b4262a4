package ellatix.monitoring;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

class PlanUpdaterExtension implements UpdaterExtension
{
	private static final Logger logger = Logger.getLogger(PlanUpdaterExtension.class);

	/**
	 * The map is keyed by the transmission itself, so a lookup with an equal instance returns the
	 * stored one for the hasChanged comparison.
	 */
	private final Set<NetworkNode> nodes = new HashSet<NetworkNode>();
	private Plan plan = Plan.EMPTY_PLAN;
	private final HashMap<Transmission, Transmission> transmissions = new HashMap<Transmission, Transmission>();

	public TopologyUpdate init(Set<NetworkNode> nodes)
	{
		this.nodes.addAll(nodes);
		// Only the empty plan is reported at start. Transmissions appear once a plan message
		// arrives and update runs.
		return new TopologyUpdate(Collections.singleton(Plan.EMPTY_PLAN), Collections.EMPTY_SET, Collections.EMPTY_SET);
	}

	public TopologyUpdate addNode(NetworkNode node)
	{
		nodes.add(node);
		return update();
	}

	public TopologyUpdate updateNode(NetworkNode node)
	{
		// Removing first makes the set hold the new instance. A plain add keeps the old element
		// when an equal one is present.
		nodes.remove(node);
		nodes.add(node);
		return update();
	}

	public TopologyUpdate removeNode(NetworkNode node)
	{
		nodes.remove(node);
		return update();
	}

	public TopologyUpdate process(UpdaterPill pill)
	{
		if(!(pill instanceof UpdaterPill.ReceivedMessagePill)) return TopologyUpdate.EMPTY_UPDATE;
		//TODO use standardized implementation of processing messages
		EllaTixMessage message = ((UpdaterPill.ReceivedMessagePill) pill).message;
		// Only NEW_PLAN_MESSAGE is handled. A null plan in content[0] leaves the current plan in
		// place and reports nothing.
		if(!MessageType.NEW_PLAN_MESSAGE.equals(message.type)) return TopologyUpdate.EMPTY_UPDATE;

		Plan plan = (Plan) message.content[0];
		if(plan!=null) //TODO how do we know this is a valid plan?
		{
			this.plan = plan;
			return update();
		}
		return TopologyUpdate.EMPTY_UPDATE;
	}

	private MediaApplication getApplication(UUID uuid)
	{
		// Scans every known node and returns the first application found with this UUID, or null.
		for(NetworkNode node : nodes) if(node.getApplication(uuid)!=null) return node.getApplication(uuid);
		return null;
	}

	private NetworkNode getNode(UUID uuid)
	{
		for(NetworkNode node : nodes) if(uuid.equals(node.uuid)) return node;
		return null;
	}

	/**
	 * Builds the transmission into pe from its predecessor, then recurses into pe's successors,
	 * chaining each child to its parent through inTransmission. When the target application, the
	 * predecessor's Target entry, or either interface cannot be found, the whole branch is
	 * dropped.
	 */
	private Set<Transmission> createSubTree(Transmission inTransmission, PlanElement pe)
	{
		Set<Transmission> ret = new HashSet<Transmission>();

		// Sanity checks
		MediaApplication targetApp = getApplication(pe.uuid);
		if(targetApp==null) {
			logger.debug("Unknown target application for "+pe+"; Ignoring branch");
			return ret;
		}

		PlanElement sourcePe = plan.getPredecessorPlanElement(pe);

		// Locate the Target struct for the pe
		PlanElement.Target target = null;
		for(PlanElement.Target t : sourcePe.targets)if(t.uuid.equals(pe.uuid)) { target = t; break; }
		if(target == null) {
			logger.warn("Failed to locate predecessor's Target for ingoing transmission of "+pe+"; Omitting sub-tree");
			return Collections.EMPTY_SET;
		}

		// Locate the producer application of the stream
		PlanElement producerPe = plan.getStreamSource(pe);
		ProducerApplication producerApp = (ProducerApplication) getApplication(producerPe.uuid);

		// Locate the target and source nodes and interfaces
		MediaApplication sourceApp = getApplication(sourcePe.uuid);
		// Unlike the other checks, a missing source application throws instead of skipping the
		// branch.
		if(sourceApp==null){
			NullPointerException ex = new NullPointerException("Failed to locate application for "+sourcePe+" (should be known!)");
			logger.error("Failed to locate application for "+sourcePe+" (should be known!)", ex);
			throw ex;
		}
		NetworkNode sourceNode = getNode(getApplication(sourcePe.uuid).getParentNodeUuid());
		NetworkNode targetNode = getNode(getApplication(pe.uuid).getParentNodeUuid());

		// Locate the interfaces used for the transmission
		NodeInterface sourceIface = null, targetIface = null;

		// locate the interface on the targetNode which has the ip
		for(NodeInterface i : targetNode.getInterfaces())
			if(i.address.equals(target.ip)) {targetIface = i; break;}
		if(targetIface == null) { // Must have a valid receiving interface!
			logger.warn("Failed to locate receiver interface, ignoring subtree of "+pe);
			return Collections.EMPTY_SET;
		}

		// Now locate the interface used to transmit in the source node
		sourceIface = sourceNode.getInterface(targetIface.subnetName);
		if(sourceIface == null){ // must have a valid sending interface!
			logger.warn("Failed to locate interface used to send data to "+pe+" in subnet "+targetIface.subnetName+"; Ignoring subtree");
			return Collections.EMPTY_SET;
		}

		Transmission transmission = new Transmission(getApplication(plan.getPredecessorPlanElement(pe).uuid), getApplication(pe.uuid), pe.receivingPort,
			0L, sourceIface, targetIface,
			target.properties, inTransmission, producerApp);
		ret.add(transmission);
		logger.trace("Created transmission "+transmission);

		// Successors the plan cannot resolve are skipped, and their branches are not built.
		for(PlanElement.Target t : pe.targets)
		{
			PlanElement tpe = plan.getSuccessorPlanElement(pe,t);
			if(tpe==null)
			{
				continue;
			}
			ret.addAll(createSubTree(transmission, tpe));
		}
		return ret;
	}

	private TopologyUpdate update()
	{
		// Every transmission is rebuilt from the current plan and nodes, then diffed against the
		// stored map.
		Set<Transmission> newTransmissionSet = new HashSet<Transmission>();

		for(PlanElement pe : plan.elements)
		{
			PlanElement predecessorPe = plan.getPredecessorPlanElement(pe);
			MediaApplication app = getApplication(pe.uuid);
			// A root is an element with a known application whose predecessor is absent or has no
			// known application. Transmissions start at the root's successors, not at the root.
			if(app == null || !(predecessorPe==null || getApplication(predecessorPe.uuid) == null)) continue;

			// If we get here, it means that the current pe has no known predecessor (or this predecessor is unknown)
			// We thus assume this node originates a transmission and construct the sub-tree
			for(PlanElement.Target t : pe.targets)
			{
				PlanElement tpe = plan.getSuccessorPlanElement(pe,t);
				if(tpe==null)
				{
					continue;
				}
				newTransmissionSet.addAll(createSubTree(null, tpe));
			}
		}

		HashSet<TopologyObject> newT = new HashSet<TopologyObject>();
		HashSet<TopologyObject> upT = new HashSet<TopologyObject>();
		HashSet<TopologyObject> remT = new HashSet<TopologyObject>();

		// Example: stored {T1,T2}, rebuilt {T2',T3}. T1 is removed, T3 is new, and T2' is updated
		// only if it differs from T2.
		remT.addAll(transmissions.values());
		remT.removeAll(newTransmissionSet);
		for(TopologyObject t : remT) transmissions.remove(t);

		for(Transmission t : newTransmissionSet)
		{
			if(!transmissions.containsKey(t)) { newT.add(t); transmissions.put(t, t); }
			else if(t.hasChanged(transmissions.get(t)))
			{
				upT.add(t);
				transmissions.put(t, t);
			}
		}
		//cause the plan to appear on each update event
		if(!newT.isEmpty() || !upT.isEmpty() || !remT.isEmpty()) {
			// The plan rides along as updated only when some transmission changed. An unchanged
			// rebuild returns an empty update.
			upT.add(plan);
		}

		return new TopologyUpdate(newT, upT, remT);
	}
}
