package ellatix.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class TopologyDifferenceTest {

    final TopologyDifference<UnderlayNetworkNode, UnderlayNetworkLink, OverlayNetworkNode, OverlayNetworkLink> diff = new TopologyDifference<>();
    final OverlayNetworkNode a = new OverlayNetworkNode("A");
    final OverlayNetworkNode sameName = new OverlayNetworkNode("A");
    final OverlayNetworkLink ab = new OverlayNetworkLink(a, sameName, null, null);

    @Test
    void marksAreKeptPerObjectUntilCleared() {
        assertTrue(diff.isEmpty());
        diff.add(a);
        diff.add(sameName);
        assertEquals(2, diff.getNewOverlayNodes().size(), "nodes are told apart by identity");
        diff.remove(a);
        assertEquals(Collections.singleton(sameName), diff.getNewOverlayNodes());
        assertTrue(diff.getRemovedAppNodes().isEmpty(), "a node the planner never saw is not removed from it");

        diff.add(ab);
        diff.remove(ab);
        assertTrue(diff.getNewOverlayLinks().isEmpty());
        assertEquals(Collections.singleton(ab), diff.getRemovedOverlayLinks());

        diff.clear();
        assertTrue(diff.isEmpty());
        diff.modify(a);
        assertFalse(diff.isEmpty());
        diff.remove(a);
        assertTrue(diff.getModifiedAppNodes().isEmpty());
        assertEquals(Collections.singleton(a), diff.getRemovedAppNodes());
        diff.clear();
        diff.add(new UnderlayNetworkLink(new UnderlayNetworkNode("u"), a, 1E6));
        assertFalse(diff.isEmpty());
    }
}
