package ellatix.topology;

/**
 * Class representing a node of the underlay (physical) network.
 */
public class UnderlayNetworkNode extends GeneralNetworkNode {

	/**
	 * Creates a node with a given name.
	 * @param nodeName The node name.
	 */
	public UnderlayNetworkNode(String nodeName) {
		// Adds nothing to the base node; identity equality is kept.
		super(nodeName);
	}
}
