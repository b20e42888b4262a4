/*
 * Shows one tab per network node that the topology aggregator reports, and can wrap that panel in
 * its own window. newFrame builds the window only when the local node's "gui" property is true,
 * and builds it on the event dispatch thread. The constructor creates a presence listener, and
 * init registers it with the aggregator, so init must follow construction. Listener callbacks
 * queue their work with invokeLater, so the tabs and nodeToPanelMap change only on the dispatch
 * thread, in the order the events arrive.
 */
package ellatix.tools;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.monitoring.NodePresenceListener;
import ellatix.monitoring.TopologyAggregator;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;

import org.apache.log4j.Logger;

public class UniverseControlPanel extends javax.swing.JPanel {
	private static final Logger logger = Logger.getLogger(UniverseControlPanel.class);

	private static class UniverseControlFrame extends javax.swing.JFrame {
		private final UniverseControlPanel universeControlPanel;

		public UniverseControlFrame(Core core) {
			// The panel is created before initComponents because the layout adds it. Registering
			// with the aggregator comes last, after the frame is laid out and titled.
			universeControlPanel = new UniverseControlPanel(core);
			initComponents();
			setTitle(core.getLocalNode().getName());
			universeControlPanel.init();
		}

		private void initComponents() {
			// Closing this window ends the whole JVM, not just the frame.
			setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
			javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
			getContentPane().setLayout(layout);
			layout.setHorizontalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addComponent(universeControlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
			);
			layout.setVerticalGroup(
				layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
					.addComponent(universeControlPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
			);
			pack();
		}

		@Override
		public void dispose() {
			// Unregisters the node listener so the aggregator stops posting tab updates for a
			// frame that is gone.
			universeControlPanel.dispose();
			super.dispose();
		}
	}

	public static JFrame newFrame(final Core core, final boolean isVisible) {
		final NetworkNode localNode = core.getLocalNode();
		// Any value other than Boolean true, including null, skips the GUI and returns null.
		if (localNode.getProperty("gui") != null && (Boolean) localNode.getProperty("gui") == true) {
			// These carry the result across threads. finished is set in the finally block, so it
			// turns true after success and failure alike.
			final AtomicReference<UniverseControlFrame> ref = new AtomicReference<UniverseControlFrame>();
			final AtomicBoolean finished = new AtomicBoolean(false);

			Runnable r = new Runnable() {
				public void run() {
					UniverseControlFrame ret = null;
					try {
						ret = new UniverseControlFrame(core);
						if (isVisible) {
							ret.setVisible(true);
						}
						logger.debug("Control panel initialized and running");
						ref.set(ret);
					} catch (Exception ex) {
						logger.error("Creating new frame threw unexpected exception " + ex, ex);
						// If a frame was built but a later step threw, the frame is disposed,
						// which also unregisters its listener. ref stays null, so the caller gets
						// null.
						if (ref.get() == null && ret != null) {
							ret.dispose();
						}
					} finally {
						finished.set(true);
					}
				}
			};

			// invokeAndWait throws an Error when called from the dispatch thread itself, so in
			// that case the runnable runs directly.
			if (EventQueue.isDispatchThread()) {
				r.run();
			} else {
				try {
					EventQueue.invokeAndWait(r);
				} catch (InterruptedException ex) {
					logger.debug("Interrupted while waiting for EventDispatch thread to create UniverseControlPanel frame. Waiting for EventQueue result");
					// Keep waiting until the frame is created or has failed,
					// then restore the interrupt flag.
					while (true) {
						// The runnable may still be queued or running, so this polls every 100 ms
						// until finished is true. Interrupts during the sleep are swallowed, and
						// the flag is restored once the loop ends.
						if (finished.get()) {
							break;
						}
						try {
							TimeUnit.MILLISECONDS.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					Thread.currentThread().interrupt();
					return ref.get();
				} catch (InvocationTargetException ex) {
					logger.error("Creating new frame threw unexpected exception " + ex.getCause(), ex.getCause());
					// Runtime exceptions from the runnable are rethrown unchanged; any other cause
					// is reported as a NullPointerException that carries the cause's text.
					if (ex.getCause() instanceof RuntimeException) {
						throw (RuntimeException) ex.getCause();
					}
					throw new NullPointerException("Creating new UniverseControlPanel frame threw unexpected " + ex.getCause());
				}
			}
			return ref.get();
		} else {
			logger.debug("GUI is not enabled for node " + core.getLocalNode().getName() + ": " + localNode.getProperty("gui"));
			return null;
		}
	}

	public static UniverseControlPanel newInstance(final Core core) {
		// init is needed here as well, or the panel would never receive node events.
		return new UniverseControlPanel(core).init();
	}
	private final Core core;
	private final ellatix.monitoring.TopologyAggregator nodesAggregator;
	private final NodePresenceListener nodeListener;
	/**
	 * Keyed by node UUID, and read or written only inside runnables queued on the dispatch thread.
	 */
	private final Map<UUID, NodeControlPanel> nodeToPanelMap = new HashMap<UUID, NodeControlPanel>();

	private UniverseControlPanel(Core core) {
		// Runs first, so tabbedPane exists before any listener callback can fire.
		initComponents();
		this.core = core;
		this.nodesAggregator = TopologyAggregator.getInstance(core);
		nodeListener = new NodePresenceListener() {

			public void onNewNodeAppeared(NetworkNode node) {
				// Both steps go through invokeLater, so the update runs after the tab has been
				// created.
				addNode(node);
				updateNode(node);
			}

			public void onNodeChanged(NetworkNode node) {
				updateNode(node);
			}

			public void onNodeLeft(NetworkNode node) {
				removeNode(node);
			}

			// Each node in the initial set is handled like a newly appeared node.
			public void init(Set<NetworkNode> nodes) {
				for (NetworkNode node : nodes) {
					onNewNodeAppeared(node);
				}
			}
		};
	}

	private synchronized UniverseControlPanel init() {
		nodesAggregator.addListener(nodeListener);
		setVisible(true);
		return this;
	}

	private synchronized void addNode(final NetworkNode node) {
		logger.debug("Adding node " + node.getName());
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				NodeControlPanel panel = new NodeControlPanel();
				panel.init(core.getConnector(), node);
				tabbedPane.addTab(node.getName(), panel);
				nodeToPanelMap.put(node.getUuid(), panel);
			}
		});
	}

	private synchronized void updateNode(final NetworkNode node) {
		logger.trace("Updating node " + node.getName() + ": " + node);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				NodeControlPanel panel = nodeToPanelMap.get(node.uuid);
				logger.trace("Updating view of node " + node.getName());
				// An update for a node that has no tab, for example one that has already left, is
				// logged and dropped.
				if (panel == null) {
					logger.warn("Received update for unknown node " + node.getName() + " (uuid=" + node.getUuid() + "); ignoring");
					return;
				}
				panel.update(node);
			}
		});
	}

	private synchronized void removeNode(final NetworkNode node) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Looked up on the dispatch thread, after the tab that addNode queued there.
				final NodeControlPanel panel = nodeToPanelMap.remove(node.getUuid());
				if (panel == null) {
					logger.warn("Received node left event for an unknown node " + node.getName() + " (uuid=" + node.getUuid() + "); ignoring");
					return;
				}
				// Removes the tab that holds this panel.
				tabbedPane.remove(panel);
			}
		});
	}

	public synchronized void dispose() {
		// Only detaches the listener; the existing tabs and map entries stay.
		nodesAggregator.removeListener(nodeListener);
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {

		tabbedPane = new javax.swing.JTabbedPane();

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
		this.setLayout(layout);
		// The tab pane fills the panel, prefers 749 by 549 pixels, and can grow without limit.
		layout.setHorizontalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 749, Short.MAX_VALUE)
		);
		layout.setVerticalGroup(
			layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
			.addComponent(tabbedPane, javax.swing.GroupLayout.DEFAULT_SIZE, 549, Short.MAX_VALUE)
		);
	}
	private javax.swing.JTabbedPane tabbedPane;
}
