package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.gui.MainFrame;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;

import java.awt.Font;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * DataPanel that displays a single logical connection (state transmitter)
 * between two interfaces (in the same subnet).
 * 
 * In addition it displays the information about reverse link.
 */
public class LogicalLinkPanel extends ComponentPanel {
	private final ConnectionStateHolder llink;

	public LogicalLinkPanel(MainFrame main, ConnectionStateHolder llink, Topology topo) {
		// The two title parts combine into a title such as "Connection in subnet X".
		super(main, "Connection in", "subnet " + llink.localInterface.subnetName);
		this.llink = llink;

		this.add("From interface");
		this.add(new NodeButton((NetworkNode) topo.getCurrentView(llink.localInterface.parentNodeUuid)));
		this.add(new IfaceButton(llink.localInterface));
		
		this.add("to interface");
		this.add(new NodeButton((NetworkNode) topo.getCurrentView(llink.remoteInterface.parentNodeUuid)));
		this.add(new IfaceButton(llink.remoteInterface));
		this.add(Box.createVerticalStrut(5));
		// The capacity is fixed text, not a value read from the link.
		this.add("Capacity: 0 Mbps");
		this.add("Latency: " + llink.latency + " ms");
		
		this.add(Box.createVerticalStrut(10));
		this.add("Known traffic");
		this.add(new HorizontalSeparator());
		
		// Prepare list of transmissions on that link, keeping the order
		// in which they were found.
		Set<Transmission> transmissions = new LinkedHashSet<>();
		// Only traffic in the link's own direction, local to remote, is listed; traffic on the
		// reverse link is not.
		for(Transmission t : topo.getTopologyObjects(Transmission.class)) {
			if(llink.localInterface.equals(t.sourceIface) &&
				llink.remoteInterface.equals(t.targetIface))
				transmissions.add(t);
		}
		for(Transmission t : transmissions) {
			this.add(new TransmissionButton(t));
		}
		if(transmissions.isEmpty()) {
			JLabel l = new JLabel("<no known traffic>");
			l.setFont(l.getFont().deriveFont(Font.ITALIC));
			l.setForeground(l.getForeground().brighter().brighter());
			this.add(l);
		}

		this.add(Box.createVerticalStrut(10));
		this.add(new HorizontalSeparator());
		// there should be exactly one reverse link
		this.add(new LogicalLinkButton(topo.getReverseLink(llink), "Reverse link"));
	}

	/**
	 * Select which components to display in the graph. For logical connections,
	 * all nodes and media applications are selected, together with all
	 * interfaces and connection objects in the subnet of the displayed connection.
	 */
	@Override
	public Set<TopologyObject> filter(Set<TopologyObject> components) {
		// The subnet is taken from the local interface; links are assumed to connect interfaces
		// within one subnet.
		String subnet = llink.localInterface.subnetName;
		Set<TopologyObject> ret = new HashSet<>();
		for(TopologyObject o : components) {
			if(o instanceof NetworkNode)
				ret.add(o);
			else if(o instanceof NodeInterface) {
				// add every interface in the same subnet
				if(((NodeInterface) o).subnetName.equals(subnet))
					ret.add(o);
			}
			else if(o instanceof MediaApplication)
				ret.add(o);
			else if(o instanceof ConnectionStateHolder) {
				if(((ConnectionStateHolder) o).localInterface.subnetName.equals(subnet))
					ret.add(o);
			}
		}
		return ret;
	}
}
