package ellatix.topology;

import java.util.HashSet;
import java.util.Set;

/**
 * Class representing a link in the underlay network
 *
 */
public class UnderlayNetworkLink extends GeneralNetworkLink {
	/**
	 * Set of associated overlay links.
	 */
	protected HashSet<OverlayNetworkLink> associatedOverlay = new HashSet<OverlayNetworkLink>();


	/**
	 * Creates a link from the start node to the end node, with the given capacity.
	 * @param fromNode the start node
	 * @param toNode the end node
	 * @param capacity the capacity in Bits / s.
	 */
	public UnderlayNetworkLink(GeneralNetworkNode fromNode, GeneralNetworkNode toNode, double capacity) {
		super(fromNode, toNode, capacity);
	}

	/**
	 * Copy constructor. The copy has no associated overlay links and no back link.
	 * @param orig Link to be cloned.
	 */
	public UnderlayNetworkLink(UnderlayNetworkLink orig) {
		// The associated set comes from the field initialiser, so the copy shares none of the
		// original's overlay links.
		super(orig);
	}

	/**
	 * Associates the given overlay link with this link. The capacity of this link is unchanged.
	 * @param overlayLink The overlay link routed over this link.
	 * @return <code>true</code> if the given link was not already associated, <code>false</code> otherwise
	 * @throws IllegalArgumentException if the link is <code>null</code>
	 */
	public boolean associateOverlay(OverlayNetworkLink overlayLink) {
		if(overlayLink == null) {
			throw new IllegalArgumentException("Passed link is null.");
		}
		// HashSet.add returns false for a duplicate, so associating the same link twice leaves one
		// entry.
		return associatedOverlay.add(overlayLink);
	}

	/* Unassociate an overlay link, if present */
	protected boolean unassociateOverlay(OverlayNetworkLink overlayLink) {
		// An absent or null link just returns false.
		return associatedOverlay.remove(overlayLink);
	}

	/**
	 * @return Set of all associated OverlayNetworkLinks.
	 */
	public Set<OverlayNetworkLink> getAssociatedOverlay() {
		// The live set is returned, so changes made through it act on this link's associations.
		return associatedOverlay;
	}

	protected void setBackLink(UnderlayNetworkLink backLink) {
		this.backLink = backLink;
	}
}
