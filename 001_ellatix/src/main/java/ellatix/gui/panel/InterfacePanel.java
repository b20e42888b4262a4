package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.plan.Plan;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;

import java.awt.Font;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * DataPanel that displays the given interface with its parent node, subnet,
 * and all known traffic.
 * 
 * In addition, it shows the list of connections in that subnet, along with
 * latency values (if known).
 */
public class InterfacePanel extends ComponentPanel {
	final NodeInterface iface;

	public InterfacePanel(MainFrame main, NodeInterface iface, Topology topo) {
		super(main, "Interface", iface.address);
		this.iface = iface;
		
		NetworkNode parentNode = (NetworkNode) topo.getCurrentView(iface.parentNodeUuid);
		this.add(new NodeButton(parentNode, "Node: " + parentNode.getName()));
		this.add(new JLabel("Local name: " + iface.name));
		this.add(new JLabel("Subnet: " + iface.subnetName));
		this.add(new JLabel("Capacity: " + iface.bandwidth + " Mb/s"));
		
		this.add(Box.createVerticalStrut(10));
		this.add(new JLabel("Traffic"));
		this.add(new HorizontalSeparator());

		// two different sort order for ingoing/outgoing traffic
		Comparator<Transmission> inC = new Comparator<Transmission>() {
			@Override
			public int compare(Transmission o1, Transmission o2) {
				int ret = o1.sourceIface.address.compareTo(o2.sourceIface.address);
				if(ret != 0) return ret;
				return Integer.valueOf(o1.targetPort).compareTo(o2.targetPort);
			}
		};
		Comparator<Transmission> outC = new Comparator<Transmission>() {
			@Override
			public int compare(Transmission o1, Transmission o2) {
				int ret = o1.targetIface.address.compareTo(o2.targetIface.address);
				if(ret != 0) return ret;
				return Integer.valueOf(o1.targetPort).compareTo(o2.targetPort);
			}
		};

		// display known traffic ingoing to and outgoing from this one
		Set<Transmission> inTransmissions = new TreeSet<>(inC);
		Set<Transmission> outTransmissions = new TreeSet<>(outC);
		for(Transmission t : topo.getTopologyObjects(Transmission.class)) {
			if(iface.equals(t.sourceIface))
				outTransmissions.add(t);
			if(iface.equals(t.targetIface))
				inTransmissions.add(t);
		}
		// This label appears only when there is no traffic in either direction, although its text
		// speaks of ingoing traffic.
		if(inTransmissions.isEmpty() && outTransmissions.isEmpty()) {
			JLabel l = new JLabel("<no known ingoing traffic>");
			l.setFont(l.getFont().deriveFont(Font.ITALIC));
			l.setForeground(l.getForeground().brighter().brighter().brighter());
			this.add(l);
		}
		else {
			for(Transmission t : inTransmissions)
				this.add(new TransmissionButton(t, "in: " + t.sourceIface.address + ", " + t.targetPort + " @" + t.bandwidth + " Mbps"));
			if(!inTransmissions.isEmpty() && !outTransmissions.isEmpty())
				this.add(Box.createVerticalStrut(5));
			for(Transmission t : outTransmissions)
				this.add(new TransmissionButton(t, "out: " + t.targetIface.address + ":" + t.targetPort + " @" + t.bandwidth + " Mbps"));			
		}
		this.add(Box.createVerticalStrut(10));
		
		// display a list of interfaces in the same subnet and the logical
		// connections between those interfaces and between their parent nodes
		this.add(new JLabel("Connections in the subnet"));
		this.add(new HorizontalSeparator());
		// Keyed by remote node, so several links to one node keep only the last holder found.
		// Nodes not in the current view are skipped.
		HashMap<NetworkNode, ConnectionStateHolder> outLinks = new HashMap<>(); 
		HashMap<NetworkNode, ConnectionStateHolder> inLinks = new HashMap<>(); 
		for(ConnectionStateHolder holder : topo.getTopologyObjects(ConnectionStateHolder.class)) {
			if(holder.localInterface.equals(iface)) {
				NetworkNode remoteNode = (NetworkNode) topo.getCurrentView(holder.remoteInterface.parentNodeUuid);
				if(remoteNode != null) outLinks.put(remoteNode, holder);
			}
			if(holder.remoteInterface.equals(iface)) {
				NetworkNode remoteNode = (NetworkNode) topo.getCurrentView(holder.localInterface.parentNodeUuid);
				if(remoteNode != null) inLinks.put(remoteNode, holder);
			}
		}
		// Node order follows Definitions.getSortedNodes, so the listing is stable between redraws.
		Set<NetworkNode> nodes = Definitions.getSortedNodes(topo.getNodes());
		boolean found = false;
		for(NetworkNode node : nodes) {
			if(!inLinks.containsKey(node) && !outLinks.containsKey(node))
				continue;
			// The remote interface is looked up by this interface's subnet name on the other node.
			NodeInterface remoteIface = node.getInterface(iface.subnetName);
			this.add(new IfaceButton(remoteIface));
			// A node with a link in only one direction gets a null holder here, which the
			// LogicalLinkButton constructor dereferences.
			this.add(new LogicalLinkButton(inLinks.get(node), true));
			this.add(new LogicalLinkButton(outLinks.get(node), false));
			this.add(Box.createVerticalStrut(2));
			found = true;
		}

		if(!found) {
			JLabel l = new JLabel("<no other known interfaces>");
			l.setFont(l.getFont().deriveFont(Font.ITALIC));
			l.setForeground(l.getForeground().brighter().brighter().brighter());
			this.add(l);
		}
	}

	/**
	 * Select which components to display in the graph. For an interface,
	 * all nodes are selected, together with all interfaces in the subnet
	 * of the displayed interface and all connection objects in that subnet.
	 * In addition, all plans are selected.
	 */
	@Override
	public Set<TopologyObject> filter(Set<TopologyObject> components) {
		HashSet<TopologyObject> ret = new HashSet<>();
		for(TopologyObject o : components) {
			if(o instanceof NetworkNode) {
				ret.add(o);
				continue;
			}
			if(o instanceof NodeInterface &&
					this.iface.subnetName.equals(((NodeInterface) o).subnetName)) {
				ret.add(o);
				continue;
			}
			// Connections are matched on the local interface's subnet only. There is no continue
			// here, but a ConnectionStateHolder is never also a Plan.
			if(o instanceof ConnectionStateHolder) {
				ConnectionStateHolder holder = (ConnectionStateHolder) o;
				if(this.iface.subnetName.equals(holder.localInterface.subnetName))
					ret.add(o);
			}
			if(o instanceof Plan)
				ret.add(o);
		}
		return ret;
	}
}
