package ellatix.topology;

/**
 * Base class for nodes of both overlay and underlay networks. Nodes are graph vertices and keep
 * identity equality.
 */
public class GeneralNetworkNode {
	/** Name of the node. */
	protected final String name;


	/**
	 * Creates a node with the given name.
	 * @param name the node name
	 */
	public GeneralNetworkNode(String name) {
		// equals and hashCode are not overridden, so two nodes with the same name stay distinct
		// vertices.
		this.name = name;
	}

	/**
	 * @return the node name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the node name
	 */
	public String toString() {
		return name;
	}
}
