package ellatix.gui.panel;

import ellatix.core.TopologyObject;
import ellatix.gui.MainFrame;

import java.util.Set;

import javax.swing.Box;

/**
 * Temporal panel displaying a simple message.
 */
public class MessagePanel extends ComponentPanel {
	/** Base panel, this message-panel will show the selected components
	 *  filtered accordingly to the filter of this panel. */
	private final ComponentPanel panel;

	/**
	 * The empty title is passed deliberately. Vertical glue on both sides centres the message
	 * vertically.
	 */
	public MessagePanel(MainFrame main, String message, ComponentPanel parent) {
		super(main, "");
		this.panel = parent;
		
		this.add(Box.createVerticalGlue());
		this.add(message);
		this.add(Box.createVerticalGlue());
	}

	/**
	 * Delegate component filtering to the <code>ComponentPanel</code>
	 * that was used to construct this <code>MessagePanel</code>.
	 */
	@Override
	public Set<TopologyObject> filter(Set<TopologyObject> components) {
		// Keeps the graph selection of the panel being replaced while this temporary message is
		// shown.
		return this.panel.filter(components);
	}
}
