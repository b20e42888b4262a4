package ellatix.topology;

import ellatix.media.TranscodingResourceKind;

import java.util.EnumMap;

public class OverlayNetworkNode extends GeneralNetworkNode {
	/** Available high-level transcoding resources at this node. */
	protected final EnumMap<TranscodingResourceKind, Double> resources;
	/** The site associated with this overlay node. */
	protected final NetworkSite site;


	/**
	 * Creates a node with a given name.
	 * @param nodeName The node name.
	 */
	public OverlayNetworkNode(String nodeName) {
		// Resources default to zero for every kind.
		this(nodeName, null);
	}

	/**
	 * Creates a node with a given node name and a map with available resources at this node.
	 * @param nodeName The node name.
	 * @param resources The map with available resources at this node. On null, all resources are set to zero.
	 */
	public OverlayNetworkNode(String nodeName, EnumMap<TranscodingResourceKind, Double> resources) {
		// Each call creates its own NetworkSite object.
		this(nodeName, new NetworkSite(""), resources);
	}

	/**
	* Copy constructor.
	* @param orig The original overlay node to clone.
	*/
	public OverlayNetworkNode(OverlayNetworkNode orig) {
		// The copy shares the site and the resources map with the original.
		this(orig.name, orig.site, orig.resources);
	}

	/**
	 * Creates a node with a given name at a given site and a map with available resources at this node.
	 * @param nodeName The node name.
	 * @param site The site associated with this overlay node.
	 * @param resources The map with available resources at this node. On null, all resources are set to zero.
	 */
	public OverlayNetworkNode(String nodeName, NetworkSite site, EnumMap<TranscodingResourceKind, Double> resources) {
		super(nodeName);

		this.site = site;

		if(resources != null) {
			// The caller's map is adopted rather than copied, and the loop below adds zero entries
			// to that same map.
			this.resources = resources;
		} else {
			this.resources = new EnumMap<TranscodingResourceKind, Double>(TranscodingResourceKind.class);
		}

		// Add default value for all resource kinds not contained in the map:
		for(TranscodingResourceKind k : TranscodingResourceKind.values()) {
			if(!this.resources.containsKey(k)) {
				this.resources.put(k, 0.0);
			}
		}
	}


	/**
	 * Returns the amount of the given type of resource available at this node.
	 * @param res given resource type.
	 * @return The amount of resources available at this node.
	 */
	public double getResource(TranscodingResourceKind res) {
		// The constructor gives every kind an entry, so unboxing finds a value unless the shared
		// map was altered later.
		return resources.get(res);
	}

}
