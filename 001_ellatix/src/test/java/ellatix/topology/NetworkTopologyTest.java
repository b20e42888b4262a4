/*
 * Builds a small topology of two overlay nodes, a and b, and one underlay node, u. It checks that
 * removing a node also removes its links and the associations between them, and that an overlay
 * link gets its capacity from the underlay links associated with it.
 */
package ellatix.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The overlay and underlay links of a topology and their capacities.
 */
class NetworkTopologyTest {

    final OverlayNetworkNode a = new OverlayNetworkNode("a");
    final OverlayNetworkNode b = new OverlayNetworkNode("b");
    final UnderlayNetworkNode u = new UnderlayNetworkNode("u");

    @Test
    void aRemovedNodeTakesItsLinksAlong() {
        NetworkTopology<UnderlayNetworkNode, UnderlayNetworkLink, OverlayNetworkNode, OverlayNetworkLink> topology = new NetworkTopology<>();
        topology.addNode(a);
        topology.addNode(b);
        topology.addNode(u);
        UnderlayNetworkLink toB = new UnderlayNetworkLink(u, b, 1e8);
        UnderlayNetworkLink toA = new UnderlayNetworkLink(u, a, 1e8);
        topology.addLink(toB);
        topology.addLink(toA);
        OverlayNetworkLink aToB = new OverlayNetworkLink(a, b, null, null);
        topology.addLink(aToB);
        // Ties the overlay link from a to b to the underlay link from u to b, so that removing b
        // must also clear this association.
        NetworkTopology.associateLinks(aToB, toB);

        // Removing b drops aToB and toB and leaves only toA. The graph's edge count must equal the
        // overlay and underlay link counts added together.
        assertTrue(topology.removeNode(b));
        assertTrue(topology.getOverlayLinks().isEmpty(), "overlay links: " + topology.getOverlayLinks());
        assertEquals(1, topology.getUnderlayLinks().size(), "underlay links: " + topology.getUnderlayLinks());
        assertTrue(toB.getAssociatedOverlay().isEmpty());
        assertEquals(topology.getTopologyGraph().edgeSet().size(), topology.getOverlayLinks().size() + topology.getUnderlayLinks().size());
    }

    @Test
    void aLinkOfUnknownCapacityHasNoneUntilAnUnderlayLinkGivesIt() {
        // A plain link has no capacity of its own, so asking for it throws.
        assertThrows(UnsupportedOperationException.class, () -> new GeneralNetworkLink(a, b).getCapacity());

        OverlayNetworkLink overlay = new OverlayNetworkLink(a, b, null, null);
        overlay.associateUnderlay(new UnderlayNetworkLink(u, b, 2e8));
        overlay.associateUnderlay(new UnderlayNetworkLink(a, u, 1e8));
        // Expects 1e8. That is the smaller of the two associated capacities, 2e8 and 1e8, and also
        // the capacity of the link associated last.
        assertEquals(1e8, overlay.getCapacity());
    }
}
