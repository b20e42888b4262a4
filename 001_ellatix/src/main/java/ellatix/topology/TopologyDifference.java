package ellatix.topology;

import java.util.Collection;
import java.util.HashSet;

/**
 * Collects the changes of a {@link NetworkTopology} since the last planning. The planner applies
 * removals before additions, so an object removed and then added again carries both marks. Not
 * thread-safe: callers hold their own lock.
 */
public class TopologyDifference<
	UV extends UnderlayNetworkNode,
	UL extends UnderlayNetworkLink,
	OV extends OverlayNetworkNode,
	OL extends OverlayNetworkLink
>
{
	/** Overlay links that are new or whose state has changed. */
	private final HashSet<OL> newOverlayLinks = new HashSet<OL>();
	/** Overlay links that have disappeared. */
	private final HashSet<OL> removedOverlayLinks = new HashSet<OL>();
	/** Overlay nodes that are new. */
	private final HashSet<OV> newOverlayNodes = new HashSet<OV>();
	/** Overlay nodes that have disappeared together with their applications. */
	private final HashSet<OV> removedAppNodes = new HashSet<OV>();
	/** Overlay nodes whose applications have changed. */
	private final HashSet<OV> modifiedAppNodes = new HashSet<OV>();
	/** Underlay links that are new. */
	private final HashSet<UL> newUnderlayLinks = new HashSet<UL>();


	/** Marks a link as new or updated. */
	public void add(OL link) {
		// A link marked twice is kept once; a link removed earlier also keeps its removal mark.
		newOverlayLinks.add(link);
	}

	/** Marks a link as removed. */
	public void remove(OL link) {
		// Clearing the new mark first means a link added and then removed is reported only as
		// removed.
		newOverlayLinks.remove(link);
		removedOverlayLinks.add(link);
	}

	/** Marks a node as new. */
	public void add(OV node) {
		newOverlayNodes.add(node);
	}

	/** Marks a node as removed; a node still marked as new is just dropped, the planner never saw it. */
	public void remove(OV node) {
		// A removed node no longer needs its application change reported.
		modifiedAppNodes.remove(node);
		// remove returns true only if the node was still marked new; for example, add(n) then
		// remove(n) leaves no mark for n.
		if(!newOverlayNodes.remove(node)) {
			removedAppNodes.add(node);
		}
	}

	/** Marks a node whose applications have changed. */
	public void modify(OV node) {
		// A node marked as new and as modified carries both marks.
		modifiedAppNodes.add(node);
	}

	/** Marks an underlay link as new. */
	public void add(UL link) {
		newUnderlayLinks.add(link);
	}

	public Collection<OL> getNewOverlayLinks() {
		// These getters return the live sets, not copies; clear() also empties what callers hold.
		return newOverlayLinks;
	}

	public Collection<OL> getRemovedOverlayLinks() {
		return removedOverlayLinks;
	}

	public Collection<OV> getNewOverlayNodes() {
		return newOverlayNodes;
	}

	public Collection<OV> getRemovedAppNodes() {
		return removedAppNodes;
	}

	public Collection<OV> getModifiedAppNodes() {
		return modifiedAppNodes;
	}

	public Collection<UL> getNewUnderlayLinks() {
		return newUnderlayLinks;
	}

	/**
	 * @return <code>true</code> iff no change is marked
	 */
	public boolean isEmpty() {
		return newOverlayLinks.isEmpty() && removedOverlayLinks.isEmpty() && newOverlayNodes.isEmpty()
				&& removedAppNodes.isEmpty() && modifiedAppNodes.isEmpty() && newUnderlayLinks.isEmpty();
	}

	/** Drops all marks. */
	public void clear() {
		newOverlayLinks.clear();
		removedOverlayLinks.clear();
		newOverlayNodes.clear();
		removedAppNodes.clear();
		modifiedAppNodes.clear();
		newUnderlayLinks.clear();
	}
}
