package ellatix.tools;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.core.p2p.NetworkConnector;

import java.awt.BorderLayout;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Tab of the control frame showing one node: its name, UUID, description, properties, interfaces
 * and applications. Built and updated on the event dispatch thread.
 */
public class NodeControlPanel extends javax.swing.JPanel {

	private final JTextArea textArea = new JTextArea();

	public NodeControlPanel() {
		setLayout(new BorderLayout());
		textArea.setEditable(false);
		add(new JScrollPane(textArea), BorderLayout.CENTER);
	}

	/**
	 * Shows the node; the connector is not needed by this read-only view.
	 */
	public NodeControlPanel init(NetworkConnector connector, NetworkNode node) {
		// The connector is ignored here; init only shows the first snapshot and returns this so
		// calls can be chained.
		update(node);
		return this;
	}

	/**
	 * Replaces the view with the given snapshot of the node.
	 */
	public void update(NetworkNode node) {
		StringBuilder sb = new StringBuilder();
		sb.append("Name: ").append(node.getName()).append('\n');
		sb.append("UUID: ").append(node.getUuid()).append('\n');
		sb.append("Description: ").append(node.getDescription()).append("\n\n");
		sb.append("Properties\n");
		// Copying into a TreeMap sorts the properties by key, so the order stays the same between
		// updates; a null key would throw here.
		for (Map.Entry<String, Serializable> e : new TreeMap<>(node.getProperties()).entrySet()) {
			// Map values (the factory templates) are long JSON texts, so only their keys are shown.
			Object value = e.getValue() instanceof Map ? ((Map) e.getValue()).keySet() : e.getValue();
			sb.append("  ").append(e.getKey()).append(": ").append(value).append('\n');
		}
		sb.append("\nInterfaces\n");
		for (NodeInterface iface : node.getInterfaces()) {
			sb.append("  ").append(iface).append('\n');
		}
		sb.append("\nApplications\n");
		for (MediaApplication app : node.getApplications()) {
			sb.append("  ").append(app.getName()).append(" (").append(app.getClass().getSimpleName()).append(')');
			// An application may be both producer and consumer, so both checks run instead of an
			// else-if.
			if (app instanceof ProducerApplication) {
				sb.append(", provides ").append(((ProducerApplication) app).getProvidedContentDescriptor());
			}
			if (app instanceof ConsumerApplication) {
				sb.append(", requests ").append(((ConsumerApplication) app).getRequestedContentDescriptor());
			}
			sb.append('\n');
		}
		textArea.setText(sb.toString());
		// setText leaves the caret elsewhere; moving it to 0 scrolls the view back to the top
		// after each update.
		textArea.setCaretPosition(0);
	}
}
