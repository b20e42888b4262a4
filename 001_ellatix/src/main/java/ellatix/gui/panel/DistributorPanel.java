package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;
import ellatix.ultragrid.HdRumDistributorApplication;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * DataPanel that displays in the form of a list the steps through which
 * the selected distributor application gets the media content.
 * 
 * In addition, it displays the known transmissions that follow
 * this distributor.
 */
public class DistributorPanel extends ComponentPanel {
	/** Distributor application for which this data panel displays information. */
	private final HdRumDistributorApplication app;

	/**
	 * Construct a data panel showing information about the given
	 * distributor application in the given topology.
	 * @param main
	 * @param app distributor for which this data panel is constructed
	 * @param topo current topology view
	 */
	public DistributorPanel(MainFrame main, HdRumDistributorApplication app, Topology topo) {
		super(main, "Media distributor", app.getName());
		this.app = app;
		
		// A set, so a transmission arriving at this distributor more than once is listed once.
		Set<Transmission> inTs = new HashSet<>();
		for(Transmission t : topo.getTopologyObjects(Transmission.class)) {
			if(app.equals(t.targetApp))
				inTs.add(t);
		}
		LinkedList<Transmission> successors = new LinkedList<>();
		// display the transmission data path for every transmission going into this
		// application
		for(Transmission inT : inTs) {
			Transmission t = inT;
			// Upstream chains are listed from the incoming transmission back toward the source,
			// one block per input.
			while(t != null) {
				this.add(new TransmissionButton(t));
				t = t.preceedingTransmission;
			}
			this.add(Box.createVerticalStrut(3));
			
			successors.add(inT);
		}
		// Adds transmissions whose predecessor is already collected until a full pass finds
		// nothing new, giving the transitive downstream closure. Each pass is quadratic in the
		// list size; the contains check prevents duplicates and ends the loop.
		boolean changed = true;
		// display all successing transmissions by a rather brute force method
		while(changed) {
			changed = false;
			for(TopologyObject o : topo.getTopologyObjects(Transmission.class)) {
				if(o instanceof Transmission &&
						successors.contains(((Transmission) o).preceedingTransmission) &&
						!successors.contains(o)) {
					successors.add((Transmission) o);
					changed = true;
				}
			}
		}
		this.add(Box.createVerticalStrut(10));
		this.add(new JLabel("Subsequent transmissions:"));
		this.add(new HorizontalSeparator());
		for(Transmission t : successors)
			this.add(new TransmissionButton(t));
	}

	/**
	 * Select which components to display in the graph. For distributor applications,
	 * all nodes, media applications and agc/plan objects are selected, as well
	 * as every known transmission upstream and downstream of this distributor.
	 */
	@Override
	public Set<TopologyObject> filter(Set<TopologyObject> components) {
		// Same upstream and downstream walk as the constructor, but over the given components
		// instead of the whole topology.
		Set<TopologyObject> ret = new HashSet<>();
		Set<Transmission> inTs = new HashSet<>();
		for(TopologyObject o : components) {
			if(o instanceof NetworkNode)
				ret.add(o);
			if(o instanceof MediaApplication)
				ret.add(o);
			if(o instanceof Plan || o instanceof AgcObject)
				ret.add(o);
			if(o instanceof Transmission &&
					app.equals(((Transmission) o).targetApp))
				inTs.add((Transmission) o);
		}
		// Incoming transmissions seed this list, so they are added again here even though the
		// ancestor walk above already includes them.
		LinkedList<Transmission> successors = new LinkedList<>();
		// show every known ascendant transmission
		for(Transmission inT : inTs) {
			Transmission t = inT;
			while(t != null) {
				ret.add(t);
				t = t.preceedingTransmission;
			}
			successors.add(inT);
		}
		boolean changed = true;
		// show every known successor transmission
		while(changed) {
			changed = false;
			for(TopologyObject o : components) {
				if(o instanceof Transmission &&
						successors.contains(((Transmission) o).preceedingTransmission) &&
						!successors.contains(o)) {
					successors.add((Transmission) o);
					changed = true;
				}
			}
		}
		ret.addAll(successors);
		return ret;
	}
}
