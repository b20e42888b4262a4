/*
 * Checks a plan for consistency against a set of nodes. validate builds one instance per call,
 * whose constructor indexes applications and nodes by UUID. For each element, the predecessor link
 * and every outgoing target are checked, and then receiving ports are checked for clashes per
 * node. A failed check logs a warning and clears the shared valid flag instead of throwing, so a
 * single run can report several problems.
 */
package ellatix.agc;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public final class PlanValidator {
	private static final Logger logger = Logger.getLogger(PlanValidator.class);
	
	private final Plan plan;
	private final Set<NetworkNode> nodes;
	
	public static boolean validate(Plan plan, Set<NetworkNode> nodes) {
		return new PlanValidator(plan, nodes).validateInternal();
	}
	
	/**
	 * Equality and hash use only the node UUID and the receiving port; when no node UUID is given,
	 * the application UUID stands in for it.
	 */
	private class TargetTuple {
		public final UUID targetAppUuid;
		public final UUID targetNodeUuid;
		public final int receivingPort;
		public final PlanElement receivingPe;
		public final PlanElement sendingPe;
		
		public TargetTuple(UUID targetAppUuid, UUID targetNodeUuid, int receivingPort, PlanElement receivingPe, PlanElement sendingPe) {
			this.targetAppUuid = targetAppUuid;
			this.targetNodeUuid = (targetNodeUuid == null) ? targetAppUuid : targetNodeUuid;
			this.receivingPort = receivingPort;
			this.receivingPe = receivingPe;
			this.sendingPe = sendingPe;
		}

		@Override
		public int hashCode() {
			int hash = 7;
			hash = 17 * hash + Objects.hashCode(this.targetNodeUuid);
			hash = 17 * hash + this.receivingPort;
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) { return false; }
			if (getClass() != obj.getClass()) { return false; }
			final TargetTuple other = (TargetTuple) obj;
			if (!Objects.equals(this.targetNodeUuid, other.targetNodeUuid)) { return false; }
			if (this.receivingPort != other.receivingPort) { return false; }
			return true;
		}		
	}
	
	/**
	 * Both maps are filled once by the constructor from the nodes passed to validate.
	 */
	private final HashMap<UUID,MediaApplication> uuidToAppMap = new HashMap<>();
	private final HashMap<UUID,NetworkNode> uuidToNodeMap = new HashMap<>();
	
	/**
	 * Starts true and is only ever set to false, so one failure decides the result.
	 */
	private boolean valid = true;
	
	private PlanValidator(Plan plan, Set<NetworkNode> nodes) {
		this.plan = plan;
		this.nodes = nodes;
		
		for (NetworkNode node : nodes) {
			for (MediaApplication app : node.getApplications()) {
				uuidToAppMap.put(app.getUuid(), app);
			}
			uuidToNodeMap.put(node.uuid, node);
		}
	}

	/**
	 * Accepts either a node UUID or an application UUID, resolving an application through its
	 * parent node; returns null with a warning when neither is known.
	 */
	private NetworkNode getNode(UUID uuid) {
		if (uuidToNodeMap.containsKey(uuid))
			return uuidToNodeMap.get(uuid);
		
		NetworkNode node = null;
		if (uuidToAppMap.containsKey(uuid))
			node = uuidToNodeMap.get(uuidToAppMap.get(uuid).getParentNodeUuid());
		
		if (node == null)
			logger.warn("Cannot find node "+uuid+" (may be ID of application running at some node)");
		return node;
	}	
	
	/**
	 * An unknown UUID is returned unchanged, so elements of absent applications are grouped under
	 * their own UUID.
	 */
	private UUID getNodeUuid(UUID uuid) {
		if (uuidToNodeMap.containsKey(uuid))
			return uuid;
		if (uuidToAppMap.containsKey(uuid))
			return uuidToAppMap.get(uuid).getParentNodeUuid();
		return uuid;
	}

	/**
	 * A predecessor and a receiving port must be both null or both set. When set, the predecessor
	 * element must exist, carry that UUID, and have a target naming this element on the same port.
	 * For example, a consumer receiving from P on 5012 needs a target (consumer, 5012) in P's
	 * element.
	 */
	private void checkPredecessor(PlanElement pe) {
		if (pe.predecessorUuid == null) {
			if (pe.receivingPort != null) {
				logger.warn("Predecessor null, receiving port not. "+pe);
				valid = false;
			}
			return;
		}
		
		if (pe.receivingPort == null){
			logger.warn("Predecessor defined, receiving port is null. "+pe);
			valid = false;
			return;
		}
		
		PlanElement predecessor = plan.getPredecessorPlanElement(pe);
		if (predecessor == null) {
			logger.warn("Failed to locate predecessor. "+pe);
			valid = false;
			return;
		}
		
		if (!predecessor.uuid.equals(pe.predecessorUuid)) {
			logger.warn("Predecossor UUID does not match with the predecessor plan element. "+pe);
			valid = false;
			return;
		}
		
		boolean foundTarget = false;
		for (PlanElement.Target t : predecessor.targets) {
			if (t.uuid.equals(pe.uuid) && pe.receivingPort.equals(t.port)) {
				foundTarget = true;
				break;
			}
		}
		
		if (!foundTarget) {
			logger.warn("Failed to locate predecessors PlanElement.Target sending to this plan element. "+pe);
			valid = false;
			return;
		}
	}
	
	/**
	 * Each target must resolve to an element that names pe as its predecessor, has the target's
	 * UUID and port, and sits on a node with an interface at the target's address.
	 */
	private void checkSuccessors(PlanElement pe) {
		for (PlanElement.Target t : pe.targets) {
			PlanElement targetPe = plan.getSuccessorPlanElement(pe, t);
			if (targetPe == null) {
				logger.warn("Cannot find target planElement. Target="+t+", PE="+pe); 
				valid = false;
				continue;
			}
			
			if (!targetPe.predecessorUuid.equals(pe.uuid)) {
				logger.warn("Target expects to receive data from another application. Target="+t+", PE="+pe);
				valid = false;
				continue;
			}
			
			if (!t.uuid.equals(targetPe.uuid)) {
				logger.warn("Target aims at different application than found by plan. Target="+t+", PE="+pe+", TPE="+targetPe);
				valid = false;
				continue;
			}
			
			if (!targetPe.receivingPort.equals(t.port)) {
				logger.warn("Target expects data on different port than sent by predecessor. Target="+t+", PE="+pe+", TPE="+targetPe);
				valid = false;
				continue;
			}
			
			NetworkNode tNode = getNode(t.uuid);
			// When the target's node cannot be resolved, the address check is skipped.
			if (tNode != null) {
				boolean found = false;
				for (NodeInterface iface : tNode.getInterfaces()) {
					if (iface.address.equals(t.ip))
						found = true;
				}
				if (!found) {
					logger.warn("Target node does not comprise address "+t.ip+". "+tNode);
					valid = false;
					// An address mismatch stops checking the element's remaining targets.
					return;
				}
			}
		}
	}
	
	private void checkLoops() {
		// TODO implement
		
	}
	
	/**
	 * Ports are grouped per hosting node, so two elements on the same node both receiving on 5012
	 * fail, while different nodes may reuse a port.
	 */
	private void checkReceiverUniqueness() {
		HashMap<UUID, Set<Integer>> nodeToReceivingPortsMap = new HashMap<>();
		
		for (PlanElement pe : plan.elements) {
			if (pe.receivingPort != null) {
				UUID nodeUuid = getNodeUuid(pe.uuid);
				
				if (!nodeToReceivingPortsMap.containsKey(nodeUuid))
						nodeToReceivingPortsMap.put(nodeUuid, new HashSet<>());
				
				if (nodeToReceivingPortsMap.get(nodeUuid).contains(pe.receivingPort)) {
					logger.warn("Node "+nodeUuid+" receiving multiple streams at port "+pe.receivingPort);
					valid = false;
				}
				nodeToReceivingPortsMap.get(nodeUuid).add(pe.receivingPort);
			}
		}
	}
	
	/**
	 * Runs the per-element checks first and then the whole-plan checks; checkLoops has an empty
	 * body.
	 */
	private boolean validateInternal() {
		for (PlanElement pe : plan.elements) {
			checkPredecessor(pe);
			checkSuccessors(pe);
		}
		checkReceiverUniqueness();
		checkLoops();
		
		return valid;
	}
}
