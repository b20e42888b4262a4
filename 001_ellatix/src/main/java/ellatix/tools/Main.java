package ellatix.tools;

import ellatix.core.Core;
import ellatix.core.p2p.MessageType;
import ellatix.core.utils.MessageListenerFrame;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

/**
 * Opens the node's tool windows.
 */
public class Main {

	private static final Logger logger = Logger.getLogger(Main.class);

	/**
	 * Opens a window listing the messages of the given types that reach the node; with no types it
	 * lists every message.
	 *
	 * @return the window, or null if the node's "gui" property is not true
	 */
	public static JFrame startMessageListenerFrame(Core core, String caption, MessageType... types) {
		// Boolean.TRUE.equals treats a missing or non-Boolean "gui" property as disabled, so nodes
		// without it open no window.
		if (!Boolean.TRUE.equals(core.getLocalNode().getProperty("gui"))) {
			logger.debug("GUI is not enabled for node " + core.getLocalNode().getName() + ", no message frame " + caption);
			return null;
		}
		MessageListenerFrame frame = new MessageListenerFrame(caption, core.getConnector());
		// With no types the frame listens globally, and the loop below then runs zero times.
		if (types.length == 0) {
			frame.attachGlobal();
		}
		for (MessageType type : types) {
			frame.attachTo(type);
		}
		return frame;
	}

	/**
	 * Opens the control frame with a tab for each present node.
	 *
	 * @return the frame, or null if the node's "gui" property is not true
	 */
	public static JFrame startControlFrame(Core core) {
		return UniverseControlPanel.newFrame(core, true);
	}
}
