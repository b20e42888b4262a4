package ellatix.topology;

/**
 * Base class for links of both overlay and underlay networks
 */
public class GeneralNetworkLink {
	/** Start node */
	private GeneralNetworkNode fromNode;
	/** End node */
	private GeneralNetworkNode toNode;
	/** Dual link, if it exists. */
	protected GeneralNetworkLink backLink = null;
	/** Bandwidth capacity in Bits per second. */
	protected double capacity = Double.MAX_VALUE;
	/** does this link have a known capacity? */
	protected boolean certainCapacity = true;
	/** value of capacity variable that indicates the link has an UNKNOWN capacity */
	public static final int UNKNOWN_CAPACITY = -1001;


	/**
	 * Creates a link from the start node to the end node. The capacity is unknown.
	 * @param fromNode the start node
	 * @param toNode the end node
	 */
	public GeneralNetworkLink(GeneralNetworkNode fromNode, GeneralNetworkNode toNode) {
		// Passes UNKNOWN_CAPACITY (-1001) as the capacity value.
		this(fromNode, toNode, UNKNOWN_CAPACITY);
	}

	/**
	 * Creates a link from the start node to the end node, with the given capacity.
	 * @param fromNode the start node
	 * @param toNode the end node
	 * @param capacity the capacity in Bits / s.
	 */
	public GeneralNetworkLink(GeneralNetworkNode fromNode, GeneralNetworkNode toNode, double capacity) {
		this.fromNode = fromNode;
		this.toNode = toNode;
		this.capacity = capacity;
		this.certainCapacity = capacity != UNKNOWN_CAPACITY;
	}

	/**
	 * Copy constructor.
	 * @param orig Link to be cloned.
	 */
	public GeneralNetworkLink(GeneralNetworkLink orig) {
		// Copies only the end nodes and the capacity, which also decides certainCapacity. backLink
		// keeps its field default.
		this(orig.fromNode, orig.toNode, orig.capacity);
	}


	/**
	 * @return the start node
	 */
	public GeneralNetworkNode getFromNode() {
		return fromNode;
	}

	/**
	 * @return the end node
	 */
	public GeneralNetworkNode getToNode() {
		return toNode;
	}

	/**
	 * Returns the link capacity
	 * @return the link capacity in Bits / s
	 * @throws UnsupportedOperationException If the capacity is not <i>certain</i>. For this, see the method <code>hasCertainCapacity</code>.
	 */
	public double getCapacity() {
		// Callers must check hasCertainCapacity first, or they get an exception instead of a
		// value.
		if(!hasCertainCapacity()) {
			throw new UnsupportedOperationException("The capacity is not certain.");
		}
		return capacity;
	}

	/**
	 * Returns whether the link capacity is certain.
	 * @return <code>true</code> iff the capacity is certain
	 */
	public boolean hasCertainCapacity() {
		return certainCapacity;
	}

	/**
	 * @return a textual representation of the link, given by the two end points.
	 */
	public String toString() {
		// Uses the end nodes' toString, for example "A --> B".
		return fromNode + " --> " + toNode;
	}
}
