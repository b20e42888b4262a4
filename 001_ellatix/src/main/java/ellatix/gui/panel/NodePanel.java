/*
 * Builds the side panel for one network node: buttons for its interfaces and applications, an AGC
 * status section when the node has an "agc" property, and controls that start producers, consumers
 * or a distributor on that node. The node's "templates" property, read as a map, decides which of
 * those controls are enabled: the keys "producer", "consumer" and "distributor" each unlock one
 * control. The distributor checkbox starts or stops a remote distributor from its listener. It
 * checks a fresh topology snapshot before acting, and the start runs in a SwingWorker. filter
 * narrows a set of topology objects to the kinds this panel relates to.
 */
package ellatix.gui.panel;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.agc.AgcState;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.utils.Tools;
import ellatix.gui.ComponentPanel.HorizontalSeparator;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;
import ellatix.gui.applications.StartConsumerPanel;
import ellatix.gui.applications.StartProducerPanel;
import ellatix.gui.display.AgcGraphics;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.Topology;
import ellatix.monitoring.TopologyAggregator;
import ellatix.tools.RemoteApplicationControl;
import ellatix.ultragrid.HdRumDistributorApplication;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class NodePanel extends ComponentPanel {

    private static final Logger logger = Logger.getLogger(NodePanel.class);
    /**
     * Kept as a field so its listener can read the current selection; it starts selected when the
     * node already lists an HdRumDistributorApplication.
     */
    private JCheckBox distributorCheck;

    /**
     * Sections are added top to bottom in this order: interfaces, applications, the optional AGC
     * block, then the start controls and the distributor checkbox.
     */
    public NodePanel(MainFrame main, NetworkNode node, Topology topo) {
        super(main, "Node", node.getName());

        JLabel label = new JLabel("Node interfaces");
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        add(label);
        add(Box.createVerticalStrut(2));
        add(new HorizontalSeparator());

        // Interfaces are ordered by Definitions.getSortedInterfaces, with one IfaceButton each.
        for (NodeInterface iface: Definitions.getSortedInterfaces(node.getInterfaces())) {
            add(new IfaceButton(iface));
        }

        add(Box.createVerticalStrut(10));
        label = new JLabel("Applications");
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        add(label);
        add(Box.createVerticalStrut(2));
        add(new HorizontalSeparator());

        // previous holds the class of the last button added, so consecutive apps of different
        // classes get an 8-pixel gap and the rest get 2 pixels; for sorted apps [A1, A2, B1] the
        // gaps are 2, 2 and 8.
        MediaApplication previous = null;
        for (MediaApplication app: Definitions.getSortedApps(node.getApplications())) {
            if (previous != null && !previous.getClass().equals(app.getClass())) {
                add(Box.createVerticalStrut(8));
            } else {
                add(Box.createVerticalStrut(2));
            }
            add(new AppButton(app));
            previous = app;
        }
        
        // The AGC block appears only when the node has an "agc" property, and that value must be
        // an AgcState for the cast below.
        if (node.getProperty("agc") != null) {
            add(Box.createVerticalStrut(10));
            label = new JLabel("AGC");
            label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
            add(label);
            add(Box.createVerticalStrut(2));
            add(new HorizontalSeparator());
            AgcState agc =  (AgcState) node.getProperty("agc");
            add("  " + agc.descriptor);
            JLabel agcLabel = new JLabel();
            // Clicking the status label asks the main frame to display the component with the
            // AGC's uuid.
            agcLabel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent evt) {
                    main.displayComponent(agc.uuid);
                }
            });
            // Only RUNNING and IDLE get their own text and colour; any other state, including a
            // null one, falls through to "Disabled".
            if (agc.state == AgcState.State.RUNNING) {
                agcLabel.setText("  Running");
                agcLabel.setForeground(new Color(0x10D008));
            } else if (agc.state == AgcState.State.IDLE) {
                agcLabel.setText("  Idle");
                agcLabel.setForeground(new Color(0xBBCC20));
            } else {
                agcLabel.setText("  Disabled");
                agcLabel.setForeground(AgcGraphics.DISABLED_COLOR);
            }
            add(agcLabel);
        }
        add(Box.createVerticalStrut(20));

        // A missing "templates" property becomes an empty map, so every containsKey check below
        // fails and all three start controls are disabled.
        Map<String, String> factories = (Map) node.getProperty("templates");
        if (factories == null) factories = Collections.EMPTY_MAP;

        JButton button = new JButton("Start new producer");
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The producer dialog is shown as a temporary panel in place of this one.
                StartProducerPanel panel = new StartProducerPanel(main, node).init();
                main.displayTemporalPanel(panel);
            }
        });
        if (!factories.containsKey("producer")) {
            button.setEnabled(false);
            button.setToolTipText("Media producers not enabled on node " + node.getName());
        }
        add(button);


        button = new JButton("Start new consumer");
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                try {
                    StartConsumerPanel panel = new StartConsumerPanel(main, node).init();
                    main.displayTemporalPanel(panel);
                } catch (StartConsumerPanel.NoAvailableContentException ex) {
                    main.displayTemporalPanel(new MessagePanel(main, "No producers available", NodePanel.this));
                }
            }
        });
        if (!factories.containsKey("consumer")) {
            button.setEnabled(false);
            button.setToolTipText("Media consumers not enabled on node " + node.getName());
        }
        add(button);
        
        distributorCheck = new JCheckBox("Run distributor");
        distributorCheck.setSelected(false);
        // The initial selection is set before any listener is attached, so it does not trigger a
        // start request.
        for (MediaApplication app: node.getApplications()) {
            if (app instanceof HdRumDistributorApplication) {
                distributorCheck.setSelected(true);
            }
        }
        
        // Without a "distributor" template no listener is ever attached, so the checkbox can
        // neither start nor stop anything.
        if (!factories.containsKey("distributor")) {
            distributorCheck.setEnabled(false);
            distributorCheck.setToolTipText("Distributor not configured at node " + node.getName());
        } else {
            distributorCheck.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    // itemStateChanged fires on both selecting and deselecting, so the branch
                    // follows the checkbox's current state.
                    if (distributorCheck.isSelected()) {
                        // A fresh snapshot is taken rather than the constructor's topo. A
                        // distributor that has appeared since the panel was built is then seen,
                        // and no second one is started.
                        Topology topo = TopologyAggregator.getInstance(main.getCore()).getSnapshot();
                        for (MediaApplication app: topo.getCurrentView(node).getApplications()) {
                            if (app instanceof HdRumDistributorApplication) {
                                logger.info("Attempting to start distributor on node " + 
                                        node.getName() + ": Distributor already running there, ignoring");
                                return;
                            }
                        }

                        // Templates are read again at click time, and a missing distributor
                        // template is logged before the NullPointerException is thrown.
                        Map<String, String> factories = (Map<String, String>) node.getProperty("templates");
                        if (factories == null) factories = Collections.EMPTY_MAP;
                        String configString = factories.get("distributor");
                        if (configString == null) {
                            logger.error("Factory template for distributor null at " + node.getName());
                            throw new NullPointerException("Factory template for distributor null at " + node.getName());
                        }
                        // The template text is parsed into a JSON config and given a name per
                        // node, e.g. node "n1" gets "Distributor@n1"; if parsing yields null, no
                        // name is set.
                        ObjectNode config = Tools.fromString(configString);
                        if (config != null) config.put("name", "Distributor@" + node.getName());
                        
                        SwingWorker<HdRumDistributorApplication, Void> worker = new SwingWorker<HdRumDistributorApplication, Void>() {
                            @Override
                            protected HdRumDistributorApplication doInBackground() throws Exception {
                                try {
                                    // startRemoteApplicationAndWait blocks. If the started app is
                                    // not an HdRumDistributorApplication, it is stopped again and
                                    // null is returned.
                                    MediaApplication app = RemoteApplicationControl.startRemoteApplicationAndWait(main.getCore(), node, config);
                                    if (app instanceof HdRumDistributorApplication) {
                                        return (HdRumDistributorApplication) app;
                                    }
                                    logger.error("Started remote distributor of unknown type "
                                            + app.getClass() + ": expected HdRumDistributorApplication: Stopping application");
                                    RemoteApplicationControl.stopRemoteApplication(main.getCore(), node, app);
                                } catch (TimeoutException | InterruptedException | RemoteException ex) {
                                    // Timeouts, interrupts and remote errors are logged as
                                    // warnings, and the worker then returns null.
                                    logger.warn("Failed to start remote distributor at " + node.getName(), ex);
                                }
                                return null;
                            }
                        };
                        // Runs off the event dispatch thread, so the UI does not wait until the
                        // remote start finishes or fails.
                        worker.execute();
                        
                    } else {
                        // Unchecking stops every distributor in the node's current snapshot view;
                        // these stop calls run directly in the listener rather than in a worker.
                        Topology topo = TopologyAggregator.getInstance(main.getCore()).getSnapshot();
                        for (MediaApplication app: topo.getCurrentView(node).getApplications()) {
                            if (app instanceof HdRumDistributorApplication) {
                                logger.debug("Stopping remote application " + app);
                                RemoteApplicationControl.stopRemoteApplication(main.getCore(), node, app);
                            }
                        }
                    }
                }
            });
        }        
        add(distributorCheck);
    }

    /**
     * Returns a new set holding only nodes, media applications, node interfaces and AGC objects
     * from the given set.
     */
    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        HashSet<TopologyObject> ret = new HashSet<>();
        for (TopologyObject o: components) {
            if (o instanceof NetworkNode || o instanceof MediaApplication 
                    || o instanceof NodeInterface || o instanceof AgcObject) {
                ret.add(o);
            }
        }
        return ret;
    }
    
}
