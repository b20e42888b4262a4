/*
 * Shows the side panel for one UltraGrid producer: the node it runs on, the content it provides,
 * each outgoing transmission, the applications that receive its stream and a button that stops it.
 * The stop button first shows a message panel, then runs the blocking remote stop in a
 * SwingWorker. When the worker is done it returns to the node view and reports a "not running"
 * result or a failure on top of it. filter keeps nodes, applications, plans and AGC objects, plus
 * only the transmissions that carry this producer's content.
 */
package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.gui.ComponentPanel.HorizontalSeparator;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;
import ellatix.tools.RemoteApplicationControl;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

public class ProducerPanel extends ComponentPanel {

    /**
     * Stored so that filter can compare transmission content with this producer's content
     * descriptor.
     */
    private final UltraGridProducerApplication app;
    
    public ProducerPanel(MainFrame main, UltraGridProducerApplication app, Topology topo) {
        // The title is the part of the name before the first "@", e.g. "cam1@nodeA" gives "cam1";
        // a name without "@" is used whole.
        super(main, "Media producer", app.getName().split("@")[0]);
        
        this.app = app;
        
        // The parent node comes from the topology snapshot and is used both for the node button
        // and as the target of the stop request.
        NetworkNode node = topo.getParentNode(app);
        add(new NodeButton(node, "running at " + node.getName()));
        add("Providing content " + app.getProvidedContentDescriptor());
        add(Box.createVerticalStrut(10));
        add(new JLabel("Outgoing stream:"));
        add(new HorizontalSeparator());
        // Each outgoing transmission gets two buttons: one with the target app and bandwidth, e.g.
        // "recv  @120Mbps", and one with the target address and port.
        for (Transmission t: topo.getOutTransmissions(app)) {
            add(new TransmissionButton(t, t.targetApp.getName() + "  @" + t.bandwidth + "Mbps"));
            add(new TransmissionButton(t, t.targetIface.address + ":" + t.targetPort));
        }
        
        add(Box.createVerticalStrut(10));
        add(new JLabel("The stream is delivered to:"));
        add(new HorizontalSeparator());
        for (MediaApplication rec: Definitions.getSortedApps(topo.getReceivers(app))) {
            add(new AppButton(rec));
        }

        add(Box.createVerticalStrut(10));
        JButton button = new JButton("Stop application");
        button.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // The message panel is shown before the worker starts, so something is displayed
                // while the remote stop is in progress.
                main.displayTemporalPanel(new MessagePanel(main, "Stopping application", ProducerPanel.this));
                SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
                    @Override
                    protected Boolean doInBackground() throws Exception {
                        // A false result is reported below as "Application was not running".
                        return RemoteApplicationControl.stopRemoteApplicationAndWait(main.getCore(), node, app);
                    }

                    @Override
                    public void done() {
                        // Returns to the node view; a failed stop is then reported over it.
                        main.displayComponent(node);
                        try {
                            // get() does not block here because done() runs after the background
                            // work has finished. An exception thrown in doInBackground comes back
                            // wrapped in an ExecutionException, and its cause's message is shown.
                            if (!get()) {
                                main.displayTemporalPanel(new MessagePanel(main, "Application was not running", ProducerPanel.this));
                            }
                        } catch (InterruptedException | ExecutionException ex) {
                            main.displayTemporalPanel(new MessagePanel(main, "<html>Failed to stop application:<br>" + ex.getCause().getMessage() + "</html>", ProducerPanel.this));
                        }
                    }
                };
                // Runs off the event thread because it blocks until the remote application stops.
                worker.execute();
            }
        });
        add(button);
        
    }

    /**
     * Returns a new set of nodes, applications, plans and AGC objects, plus the transmissions
     * whose content equals this producer's descriptor.
     */
    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        HashSet<TopologyObject> ret = new HashSet<>();
        for (TopologyObject o: components) {
            if (o instanceof NetworkNode || o instanceof MediaApplication
                    || o instanceof Plan || o instanceof AgcObject) {
                ret.add(o);
            }
            if (o instanceof Transmission) {
                if (app.getProvidedContentDescriptor().equals(((Transmission) o).getContent())) {
                    ret.add(o);
                }
            }
        }
        return ret;
    }
}
