package ellatix.topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jgrapht.graph.DirectedWeightedMultigraph;

public class NetworkTopology<
	UV extends UnderlayNetworkNode,
	UL extends UnderlayNetworkLink,
	OV extends OverlayNetworkNode,
	OL extends OverlayNetworkLink
> implements Cloneable
{
	/** The graph containing all the information about the network topology. */
	protected final DirectedWeightedMultigraph<GeneralNetworkNode, GeneralNetworkLink> topologyGraph = new DirectedWeightedMultigraph<GeneralNetworkNode, GeneralNetworkLink>(GeneralNetworkLink.class);
	/** Set of all known overlay nodes. */
	protected final HashSet<OV> overlayNodeSet = new HashSet<OV>();
	/** Set of all known underlay nodes. */
	protected final HashSet<UV> underlayNodeSet = new HashSet<UV>();
	/** Set of all known underlay links (cached). */
	protected final HashSet<UL> underlayLinkSet = new HashSet<UL>();
	/** Set of all known overlay links (cached). */
	protected final HashSet<OL> overlayLinkSet = new HashSet<OL>();
	/** Store intersite overlay to underlay routes. */
	protected final IntersiteRoutes intersiteRoutes = new IntersiteRoutes();
	/** Store underlay nodes at a given site. */
	protected final UnderlayNodesAtSites underlayNodesAtSites = new UnderlayNodesAtSites();
	/** Store all known NetworkSite objects. */
	protected final HashMap<String, NetworkSite> sitesByName = new HashMap<String, NetworkSite>();
	/** Look up sites by name prefix when searching routes and underlay nodes. */
	private final boolean SEARCH_SITE_BY_PREFIX = true;


	/**
	 * Creates a shallow copy of this topology via clone().
	 * @return the copy, or null if cloning is not supported.
	 */
	public NetworkTopology<UV, UL, OV, OL> getSnapshot() {
		// Object.clone copies field references only, unless a subclass overrides clone. The
		// snapshot then shares the graph, the sets and the maps with this topology, so later
		// changes show in both.
		try {
			return (NetworkTopology<UV, UL, OV, OL>) clone();
		}		catch(CloneNotSupportedException ex) {
			// Not reached while this class implements Cloneable. Callers must still handle null.
			Logger.getLogger(NetworkTopology.class.getName()).log(Level.SEVERE, null, ex);
			return null;
		}
	}

	public boolean addNode(OV node) {
		// The node set acts as the guard: a duplicate returns false before the graph is touched.
		if(!overlayNodeSet.add(node)) {
			return false;
		}

		return topologyGraph.addVertex(node);
	}

	public boolean addNode(UV node) {
		if(!underlayNodeSet.add(node)) {
			return false;
		}

		return topologyGraph.addVertex(node);
	}

	public boolean addLink(OL link) {
		// Both end nodes must already be graph vertices, added with addNode, or JGraphT rejects
		// the edge.
		if((link.getFromNode() == null) || (link.getToNode() == null)) {
			throw new IllegalArgumentException("At least one of the nodes is null.");
		}

		overlayLinkSet.add(link);
		return topologyGraph.addEdge(link.getFromNode(), link.getToNode(), link);
	}

	public boolean addLink(UL link) {
		if((link.getFromNode() == null) || (link.getToNode() == null)) {
			throw new IllegalArgumentException("At least one of the nodes is null.");
		}

		underlayLinkSet.add(link);
		return topologyGraph.addEdge(link.getFromNode(), link.getToNode(), link);
	}

	public boolean removeNode(OV node) {
		if(!overlayNodeSet.remove(node)) {
			return false;
		}
		// The graph drops the node's links with it, so they leave the link sets and the underlay
		// associations here too.
		for(GeneralNetworkLink link : new ArrayList<GeneralNetworkLink>(topologyGraph.edgesOf(node))) {
			if(overlayLinkSet.contains(link)) {
				removeLink((OL) link);
			} else {
				underlayLinkSet.remove(link);
			}
		}

		return topologyGraph.removeVertex(node);
	}

	public boolean removeLink(OL link) {
		// The overlay link is detached from every underlay link first, so no underlay link still
		// refers to it after removal.
		for(UnderlayNetworkLink uLink : link.associatedUnderlay) {
			uLink.unassociateOverlay(link);
		}

		overlayLinkSet.remove(link);
		return topologyGraph.removeEdge(link);
	}

	public void setIntersiteRoute(String subnet, NetworkSite from, NetworkSite to, ArrayList<UL> links) {
		intersiteRoutes.set(subnet, from, to, links);
	}

	public void setUnderlayNodeAtSite(String subnet, NetworkSite site, UV node, int capacity) {
		underlayNodesAtSites.set(subnet, site, node, capacity);
	}

	protected static boolean associateLinks(OverlayNetworkLink overlayLink, UnderlayNetworkLink underlayLink) {
		if((overlayLink == null) || (underlayLink == null)) {
			throw new IllegalArgumentException("At least one of the passed links is null.");
		}
		// A non-short-circuit & is used so both directions are always recorded. A short-circuit &&
		// would skip the underlay side when the overlay side reports a duplicate.
		return (overlayLink.associateUnderlay(underlayLink) & underlayLink.associateOverlay(overlayLink));
	}

	/**
	 * Pairs two links in both directions. Calling it again re-pairs them.
	 */
	public static void setBackLinks(UnderlayNetworkLink la, UnderlayNetworkLink lb) {
		la.setBackLink(lb);
		lb.setBackLink(la);
	}


	/**
	 * Get an unmodifiable set containing all currently known underlay nodes.
	 * @return Unmodifiable set containing all currently known underlay nodes.
	 */
	public Set<UV> getUnderlayNodes() {
		return Collections.unmodifiableSet(underlayNodeSet);
	}

	/**
	 * Get an unmodifiable set containing all currently known overlay nodes.
	 * @return Unmodifiable set containing all currently known overlay nodes.
	 */
	public Set<OV> getOverlayNodes() {
		return Collections.unmodifiableSet(overlayNodeSet);
	}

	/**
	 * Get an unmodifiable set containing all currently known underlay links.
	 * @return Unmodifiable set containing all currently known underlay links.
	 */
	public Set<UL> getUnderlayLinks() {
		return Collections.unmodifiableSet(underlayLinkSet);
	}

	/**
	 * Get an unmodifiable set containing all currently known overlay links.
	 * @return Unmodifiable set containing all currently known overlay links.
	 */
	public Set<OL> getOverlayLinks() {
		return Collections.unmodifiableSet(overlayLinkSet);
	}

	/**
	 * Returns a copy of the complete topology graph.
	 * @return Topology graph.
	 */
	public DirectedWeightedMultigraph<GeneralNetworkNode, GeneralNetworkLink> getTopologyGraph() {
		// JGraphT's clone copies the structure only. Nodes and links are the same objects as in
		// the live graph.
		return (DirectedWeightedMultigraph<GeneralNetworkNode, GeneralNetworkLink>) topologyGraph.clone();
	}

	public Set<GeneralNetworkLink> incomingLinksOf(OV node){
		// JGraphT throws IllegalArgumentException if the node is not a vertex of the graph.
		return topologyGraph.incomingEdgesOf(node);
	}

	public Set<GeneralNetworkLink> outgoingLinksOf(OV node){
		return topologyGraph.outgoingEdgesOf(node);
	}

	/**
	 * Get-or-create: the same name always yields the same NetworkSite instance from this topology.
	 */
	public NetworkSite getSiteByName(String name) {
		NetworkSite site = sitesByName.get(name);
		if(site == null) {
			site = new NetworkSite(name);
			sitesByName.put(name, site);
		}
		return site;
	}


	// Helper class for accessing stored routes between NetworkSite's within a given subnet.
	protected class IntersiteRoutes {
		private final HashMap<String, HashMap<NetworkSite, HashMap<NetworkSite, ArrayList<UL>>>> routes = new HashMap<String, HashMap<NetworkSite, HashMap<NetworkSite, ArrayList<UL>>>>();

		/**
		 * Inner maps are created on demand. A second call with the same subnet, from and to
		 * replaces the earlier route.
		 */
		private void set(String subnet, NetworkSite from, NetworkSite to, ArrayList<UL> links) {
			if(!routes.containsKey(subnet)) {
				routes.put(subnet, new HashMap<NetworkSite, HashMap<NetworkSite, ArrayList<UL>>>());
			}

			HashMap<NetworkSite, HashMap<NetworkSite, ArrayList<UL>>> subnetMap = routes.get(subnet);
			if(!subnetMap.containsKey(from)) {
				subnetMap.put(from, new HashMap<NetworkSite, ArrayList<UL>>());
			}

			HashMap<NetworkSite, ArrayList<UL>> toMap = subnetMap.get(from);
			toMap.put(to, links);
		}

		private ArrayList<UL> get(String subnet, NetworkSite from, NetworkSite to) {
			if(!routes.containsKey(subnet)) {
				return null;
			}

			HashMap<NetworkSite, HashMap<NetworkSite, ArrayList<UL>>> subnetMap = routes.get(subnet);

			// A stored site matches when its name is a prefix of the requested site's name, so a
			// route stored for "north" also serves "north-2". If several stored names match, the
			// last one iterated wins for from and the first for to.
			if(SEARCH_SITE_BY_PREFIX) {
				NetworkSite realFrom = null;
				for(NetworkSite s : subnetMap.keySet()) {
					if(from.getName().startsWith(s.getName())) {
						realFrom = s;
					}
				}
				if(realFrom == null) {
					return null;
				}

				HashMap<NetworkSite, ArrayList<UL>> fromMap = subnetMap.get(realFrom);
				for(NetworkSite s : fromMap.keySet()) {
					if(to.getName().startsWith(s.getName())) {
						return fromMap.get(s);
					}
				}
				return null;
			}

			HashMap<NetworkSite, ArrayList<UL>> fromMap = subnetMap.get(from);
			if(fromMap == null) {
				return null;
			}

			return fromMap.get(to);
		}
	}

	// Helper class for accessing/modifying underlay nodes
	protected class UnderlayNodesAtSites {
		/**
		 * nodes and capacities are always created and filled together, so they share the same
		 * subnet and site keys.
		 */
		HashMap <String, HashMap<NetworkSite, UV>> nodes = new HashMap<String, HashMap<NetworkSite, UV>>();
		HashMap <String, HashMap<NetworkSite, Integer>> capacities = new HashMap<String, HashMap<NetworkSite, Integer>>();

		private void set(String subnet, NetworkSite site, UV node, int capacity) {
			if(!nodes.containsKey(subnet)) {
				nodes.put(subnet, new HashMap<NetworkSite, UV>());
				capacities.put(subnet, new HashMap<NetworkSite, Integer>());
			}
			HashMap<NetworkSite, UV> subnetMap = nodes.get(subnet);
			HashMap<NetworkSite, Integer> capacityMap = capacities.get(subnet);
			subnetMap.put(site, node);
			capacityMap.put(site, capacity);
		}

		/**
		 * Returns the first stored site whose name is a prefix of the given site's name, or null
		 * when none matches.
		 */
		private NetworkSite getPrefixSite(String subnet, NetworkSite site) {
			if(SEARCH_SITE_BY_PREFIX) {
				for(NetworkSite s : nodes.get(subnet).keySet()){
					if(site.getName().startsWith(s.getName())) {
						return s;
					}
				}
			}
			return null;
		}

		private UV getNode(String subnet, NetworkSite site) {
			if(!nodes.containsKey(subnet)) {
				return null;
			}
			// When no stored site matches, the lookup key is null, which normally yields null.
			return nodes.get(subnet).get(getPrefixSite(subnet, site));
		}

		private Integer getCapacity(String subnet, NetworkSite site) {
			if(!capacities.containsKey(subnet)) {
				return null;
			}
			return capacities.get(subnet).get(getPrefixSite(subnet, site));
		}
	}

}
