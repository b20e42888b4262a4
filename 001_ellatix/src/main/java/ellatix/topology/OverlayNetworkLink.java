package ellatix.topology;

import ellatix.core.NodeInterface;

import java.util.HashSet;
import java.util.Set;

/**
 * Class representing a link in the overlay network
 *
 */
public class OverlayNetworkLink extends GeneralNetworkLink {
	/** The start node. */
	private OverlayNetworkNode fromNode;
	/** The end node. */
	private OverlayNetworkNode toNode;
	/** Latency (Delay) [ms] */
	protected int latency = 10000;
	/** Direct access to start node's interface */
	protected NodeInterface fromIface = null;
	/** Direct access to end node's interface */
	protected NodeInterface toIface = null;
	/**
	 * Set of associated underlay links.
	 */
	protected HashSet<UnderlayNetworkLink> associatedUnderlay = new HashSet<UnderlayNetworkLink>();


	/**
	 * Creates a link from the start node to the end node, with the capacity taken from the interfaces.
	 * @param fromNode the start node
	 * @param toNode the end node
	 * @param fromIface start node's interface
	 * @param toIface end node's interface
	 */
	public OverlayNetworkLink(OverlayNetworkNode fromNode, OverlayNetworkNode toNode, NodeInterface fromIface, NodeInterface toIface) {
		// Capacity starts as UNKNOWN_CAPACITY. It stays that way only when both interfaces are
		// null.
		super(fromNode, toNode);
		this.fromIface = fromIface;
		this.toIface = toIface;

		// obtain bandwidth from the interfaces, the most conservative one wins
		
		if(fromIface != null || toIface != null) {
			// Resets the value from -1001, so the Math.min below compares interface bandwidths
			// only.
			capacity = Double.MAX_VALUE;
			certainCapacity = true;
		}
		if(fromIface != null) {
			capacity = fromIface.getBandwidth() * 1000000d; // bandwidth is set to MBit/s but requested as double in Bit/s.
		}
		if(toIface != null) {
			// Example: 100 MBit/s and 1000 MBit/s give min(1e8, 1e9) = 1e8 bit/s.
			capacity = Math.min(capacity, toIface.getBandwidth() * 1000000d); // bandwidth is set to MBit/s but requested as double in Bit/s.
		}
	}

	public OverlayNetworkLink(OverlayNetworkNode fromNode, OverlayNetworkNode toNode, NodeInterface fromIface, NodeInterface toIface, int latency) {
		this(fromNode, toNode, fromIface, toIface);
		this.latency = latency;
	}

	/**
	 * Associates the given underlay link with this link.
	 * The capacity of this overlay link is automatically adapted to its new reserved capacity.
	 * @param underlayLink The underlay link which derives this overlay link.
	 * @return <code>true</code> if the given derived link was not already associated, <code>false</code> if the given derived link was already associated
	 * @throws IllegalArgumentException if the derived link is <code>null</code>
	 */
	public boolean associateUnderlay(UnderlayNetworkLink underlayLink) {
		if(underlayLink == null) {
			throw new IllegalArgumentException("Passed link is null.");
		}
		// An unknown capacity takes the underlay capacity; a known one only ever decreases here,
		// down to the smallest associated underlay capacity. An underlay link of unknown capacity
		// and unassociateUnderlay leave it unchanged.
		if(underlayLink.hasCertainCapacity()) {
			capacity = hasCertainCapacity() ? Math.min(capacity, underlayLink.capacity) : underlayLink.capacity;
			certainCapacity = true;
		}
		return associatedUnderlay.add(underlayLink);
	}

	/* Unassociate an underlay link, if present */
	protected boolean unassociateUnderlay(UnderlayNetworkLink underlayLink) {
		return associatedUnderlay.remove(underlayLink);
	}

	/**
	 * @return Set of all associated UnderlayNetworkLinks.
	 */
	public Set<UnderlayNetworkLink> getAssociatedUnderlay() {
		// Returns the internal set, so changes made through it affect this link.
		return associatedUnderlay;
	}

	public void setLatency(int latency) {
		this.latency = latency;
	}

	/** @return Latency (Propagation delay) of the link (ms). */
	public int getLatency() {
		return latency;
	}

	public OverlayNetworkLink getBackLink() {
		return (OverlayNetworkLink)backLink;
	}

	protected void setBackLink(OverlayNetworkLink backLink) {
		this.backLink = backLink;
	}

	public NodeInterface getToIface(){
		return toIface;
	}
}
