package ellatix.agc.plan.aco;

import ellatix.topology.NetworkSite;

import java.util.Collection;

import org.jgrapht.graph.DirectedWeightedMultigraph;

/**
 * The network sites of a topology and the overlay links that lead from one site to another.
 */
public class SiteGraph {

    private final DirectedWeightedMultigraph<NetworkSite, ExtendedOverlayLink> graph = new DirectedWeightedMultigraph<>(ExtendedOverlayLink.class);

    /**
     * @param nodes the overlay nodes, each adding its site
     * @param links the overlay links; those between nodes of one site are left out
     * @param unused not used (the planner passes true)
     */
    public SiteGraph(Collection<ExtendedOverlayNode> nodes, Collection<ExtendedOverlayLink> links, boolean unused) {
        for (ExtendedOverlayNode node : nodes) {
            graph.addVertex(node.getSite());
        }
        for (ExtendedOverlayLink link : links) {
            NetworkSite from = link.getFromNode().getSite();
            NetworkSite to = link.getToNode().getSite();
            // Sites compare by identity. Links within one site or to a site of no given node are
            // skipped; parallel links between two sites are all kept.
            if (from != to && graph.containsVertex(from) && graph.containsVertex(to)) {
                graph.addEdge(from, to, link);
            }
        }
    }
}
