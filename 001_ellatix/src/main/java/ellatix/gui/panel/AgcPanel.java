/*
 * Builds a read-only panel listing AGC objects from the topology, split into the ones whose state
 * is RUNNING and all others. Each entry is a node button that, when clicked, opens that node
 * through the main frame. The filter keeps nodes, media applications, transmissions, AGC objects
 * and plans for the graph view.
 */
package ellatix.gui.panel;

import ellatix.agc.AgcState;
import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;

import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * DataPanel that displays the currently running AGC and the other
 * AGC-capable nodes.
 */
public class AgcPanel extends ComponentPanel {

	public AgcPanel(MainFrame main, Topology topo) {
		super(main, "AGC", "Application Group", "Controller");
		
		this.add(Box.createVerticalStrut(8));
		JLabel l = new JLabel("Current AGC");
		l.setFont(l.getFont().deriveFont(Font.BOLD, 14));
		this.add(l);
		this.add(Box.createVerticalStrut(2));
		this.add(new HorizontalSeparator());
		
		boolean found = false;
		// Every running AGC gets its own entry, so several running ones are all listed. The node
		// is looked up by UUID and cast to NetworkNode.
		for(AgcObject agc : topo.getTopologyObjects(AgcObject.class)) {
			if(agc.state.state == AgcState.State.RUNNING) {
				this.add(new NodeButton((NetworkNode) topo.getCurrentView(agc.nodeUuid)));
				this.add(new JLabel("  plan generator: " + agc.state.descriptor));
				found = true;
			}
		}
		// The flag only records whether the loop added anything, so an italic placeholder stands
		// in for an empty section.
		if(!found) addComment("not found");
		
		this.add(Box.createVerticalStrut(10));
		l = new JLabel("AGC-capable nodes");
		l.setFont(l.getFont().deriveFont(Font.BOLD, 14));
		this.add(l);
		this.add(Box.createVerticalStrut(2));
		this.add(new HorizontalSeparator());
		
		found = false;
		for(AgcObject agc : topo.getTopologyObjects(AgcObject.class)) {
			// This is the exact complement of the first loop's test, so every AGC object lands in
			// exactly one of the two sections.
			if(agc.state.state != AgcState.State.RUNNING) {
				NetworkNode node = (NetworkNode) topo.getCurrentView(agc.nodeUuid);
				this.add(new NodeButton(node, "  " + node.getName() + ": " + agc.state.state));
				found = true;
			}
		}
		if(!found) addComment("no other AGC-capable nodes");
	}

	@Override
	public Set<TopologyObject> filter(Set<TopologyObject> components) {
		HashSet<TopologyObject> ret = new HashSet<>();
		for(TopologyObject o : components) {
			if(o instanceof NetworkNode)
				ret.add(o);
			if(o instanceof MediaApplication)
				ret.add(o);
			if(o instanceof Transmission || o instanceof AgcObject)
				ret.add(o);
			if(o instanceof Plan)
				ret.add(o);
		}
		return ret;
	}
}
