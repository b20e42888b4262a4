/*
 * Provides the shared building blocks for detail panels: plain and italic comment labels, plus
 * clickable labels for applications, transmissions, interfaces, nodes and logical links. Each
 * button captures its object and calls main.displayComponent on click, so one panel's entries
 * navigate to another object's panel. Subclasses supply the filter deciding which topology objects
 * the graph shows. createAncestorDistribuitionBranch renders a transmission chain from its origin
 * down to the given transmission's target.
 */
package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.gui.MainFrame;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.Box;
import javax.swing.JLabel;

/**
 * Base class that prepares and provides components often used in DataPanels,
 * such as button-like JLabels that display information and could be clicked
 * (to show information about more specific component in the graphs panel).
 * This class also provides a {@code add(String)} function,
 * that adds the given string inside a {@code JLabel}.
 * 
 * Every implementing class chooses which components to show in GraphsPanel
 * while its respective DataPanel is displayed.
 */
public abstract class ComponentPanel extends ellatix.gui.ComponentPanel {
	public ComponentPanel(MainFrame main, String... title) {
		super(main, title);
	}

	void add(String s) {
		this.add(new JLabel(s));
	}

	/**
	 * The text is wrapped in angle brackets and shown italic in a lightened colour, e.g. "not
	 * found" becomes "  <not found>".
	 */
	void addComment(String s) {
		JLabel l = new JLabel("  <" + s + '>');
		l.setFont(l.getFont().deriveFont(Font.ITALIC));
		l.setForeground(l.getForeground().brighter().brighter());
		this.add(l);
	}

	/**
	 * The chain is collected by following preceedingTransmission back to null, then read backwards
	 * so it runs source first. For example, given t2 (B to C) whose predecessor is t1 (A to B),
	 * the output is A, t1's address and compression lines, B, t2's lines, then C.
	 */
	void createAncestorDistribuitionBranch(Transmission t, Topology topo) {
		LinkedList<Transmission> branch = new LinkedList<>();
		while(t != null) {
			branch.add(t);
			t = t.preceedingTransmission;
		}
		// The branch is empty only when the argument was null. In that case the descending loop
		// adds nothing and the null check below returns.
		if(branch.isEmpty()) {
			JLabel l = new JLabel("<no preceeding transmissions>");
			l.setFont(l.getFont().deriveFont(Font.ITALIC));
			l.setForeground(l.getForeground().brighter().brighter());
			this.add(l);
		}
		Iterator<Transmission> it = branch.descendingIterator();
		while(it.hasNext()) {
			t = it.next();
			this.add(new AppButton(t.sourceApp));
			this.add(Box.createVerticalStrut(4));
			this.add(new TransmissionButton(t, "  " + t.targetIface.address + ":" + t.targetPort));
			this.add(new TransmissionButton(t, "  " + t.properties.get("video-compress")));
			this.add(Box.createVerticalStrut(4));
		}
		// After the loop, t holds the last element read, which is the transmission originally
		// passed in. Its target application closes the path.
		if(t == null) return;
		this.add(new AppButton(t.targetApp));
	}

	class AppButton extends JLabel {
		AppButton(final MediaApplication app) {
			this.setForeground(new Color(0x2040FF));
			this.setText("  " + app.getName());
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					main.displayComponent(app);
				}
			});
		}
	}
	/**
	 * Transmission labels use a colour distinct from the application, interface, node and link
	 * labels. The one-argument form is labelled "source->target".
	 */
	class TransmissionButton extends JLabel {
		TransmissionButton(final Transmission t) {
			this(t, t.sourceApp.getName() + "->" + t.targetApp.getName());
		}
		TransmissionButton(final Transmission t, String s) {
			this.setForeground(new Color(0xFF4080));
			this.setText("  " + s);
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					main.displayComponent(t);
				}
			});
		}
	}
	class IfaceButton extends JLabel {
		IfaceButton(final NodeInterface iface) {
			this(iface, "  " + iface.getName() + ": " + iface.getAddress() + " (" + iface.subnetName + ")");
		}
		IfaceButton(final NodeInterface iface, String s) {
			this.setForeground(new Color(0x2040FF));
			this.setText(s);
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					main.displayComponent(iface);
				}
			});
		}
	}
	class NodeButton extends JLabel {
		NodeButton(final NetworkNode node) {
			this(node, "  " + node.getName());
		}
		NodeButton(final NetworkNode node, String s) {
			this.setForeground(new Color(0x2040FF));
			this.setText(s);
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					main.displayComponent(node);
				}
			});
		}
	}
	class LogicalLinkButton extends JLabel {
		LogicalLinkButton(final ConnectionStateHolder holder, boolean isIngoing) {
			// The arrow marks direction (">>" ingoing, "<<" outgoing), and the latency is shown
			// only when the state is UP. For example, an ingoing UP link at 12 ms reads "  >> @12
			// ms", and otherwise "down".
			this(holder, "  " + (isIngoing ? ">>" : "<<") + " " + (holder.state == ConnectionStateHolder.ConnectionState.UP ? "@" + holder.latency + " ms" : "down"));
		}
		LogicalLinkButton(final ConnectionStateHolder holder, String s) {
			this.setForeground(new Color(0x2040FF));
			this.setText(s);
			this.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					main.displayComponent(holder);
				}
			});
		}
	}
}
