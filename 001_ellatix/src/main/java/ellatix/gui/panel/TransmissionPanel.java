/*
 * Shows the side panel for one media transmission: the sender and receiver, each as node,
 * application and interface; the codec and logical connection; sender and receiver statistics; and
 * the distribution branch leading to it. The statistics come from StatsLogger records whose text
 * line is split on spaces and shown as key/value pairs, with numeric tokens given digit grouping.
 * filter keeps nodes, applications, AGC objects and plans, plus only the transmissions with the
 * same content as this one.
 */
package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.gui.ComponentPanel.HorizontalSeparator;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;
import ellatix.tools.StatsLogger;
import ellatix.ultragrid.StatsRecord;

import java.text.DecimalFormat;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;

public class TransmissionPanel extends ComponentPanel {

    /**
     * Kept so that filter can compare other transmissions' content with this one.
     */
    private final Transmission t;
    
    public TransmissionPanel(MainFrame main, Transmission t, Topology topo) {
        super(main, "Media transmission", t.producerApp.getProvidedContentDescriptor());
        
        this.t = t;
        
        add(new JLabel("Sender"));
        add(new HorizontalSeparator());
        // Each endpoint's node is looked up by its application's parent node uuid in the snapshot
        // and cast to NetworkNode.
        add(new NodeButton((NetworkNode) topo.getCurrentView(t.sourceApp.getParentNodeUuid())));
        add(new AppButton(t.sourceApp));
        add(new IfaceButton(t.sourceIface));
        add(Box.createVerticalStrut(10));
        add(new JLabel("Receiver"));
        add(new HorizontalSeparator());
        add(new NodeButton((NetworkNode) topo.getCurrentView(t.targetApp.getParentNodeUuid())));
        add(new AppButton(t.targetApp));
        add(new IfaceButton(t.targetIface));        
        add(new IfaceButton(t.targetIface, "    port " + t.targetPort));
        
        add(Box.createVerticalStrut(10));
        add(Box.createVerticalStrut(10));
        
        add("Details");
        add(new HorizontalSeparator());
        add("  Codec:");
        // The codec text is taken from the transmission's "video-compress" property.
        add("    " + t.properties.get("video-compress"));
        add("  Bitrate: unknown");
        add("  Connection:");
        
        // A holder built from the source and target interfaces serves as the lookup key. No
        // current view for that pair is shown as a loop within the node, with no link button.
        ConnectionStateHolder llink = topo.getCurrentView(new ConnectionStateHolder(t.sourceIface, t.targetIface));
        if (llink == null) {
            addComment("local node loop");
        } else {
            add(new LogicalLinkButton(llink, "    Connection details"));
        }

        
        add(Box.createVerticalStrut(20));
        
        add(new JLabel("Transmission stats"));
        add(new HorizontalSeparator());
        // Sender stats are keyed by source app uuid, target app uuid and target port. Token 2 of
        // the record line follows "SEND:", and the pairs start at token 3.
        StatsRecord record = StatsLogger.getInstance(main.getCore()).getSenderStats(t.sourceApp.getUuid(), t.targetApp.getUuid(), t.targetPort);
        if (record == null) {
            add("SEND: null");
        } else {
            add("SEND: " + record.line.split(" ")[2]);
            String[] chunks = record.line.split(" ");
            // the rest of the line is read as pairs; numeric parts get thousands separators
            for (int i = 3; i < chunks.length - 1; i+=2) {
                String chunk1 = chunks[i];
                String chunk2 = chunks[i+1];
                try {
                    long number = Long.parseLong(chunk1);
                    DecimalFormat decimalFormat=new DecimalFormat("#,##0");
                    // A numeric token such as 1234567 is formatted with the default locale's
                    // grouping separator, e.g. "1,234,567"; tokens that do not parse as long are
                    // left unchanged.
                    chunk1 = decimalFormat.format(number);
                } catch (NumberFormatException ex) {}
                try {
                    long number = Long.parseLong(chunk2);
                    DecimalFormat decimalFormat=new DecimalFormat("#,##0");
                    chunk2 = decimalFormat.format(number);
                } catch (NumberFormatException ex) {}
                add("    " + chunk1 + ":  " + chunk2);
            }
        }
        record = StatsLogger.getInstance(main.getCore()).getReceiverStats(t.targetApp.getUuid(), t.targetPort);
        if (record == null) {
            add("RECV: null");
        } else {
            // Receiver stats are looked up by target app and port only, unlike sender stats, which
            // also need the source app. A RECV line has no target token, so its pairs start at
            // token 2.
            add("RECV: port " + record.port);
            String[] chunks = record.line.split(" ");
            for (int i = 2; i < chunks.length - 1; i+=2) {
                String chunk1 = chunks[i];
                String chunk2 = chunks[i+1];
                try {
                    long number = Long.parseLong(chunk1);
                    DecimalFormat decimalFormat=new DecimalFormat("#,##0");
                    chunk1 = decimalFormat.format(number);
                } catch (NumberFormatException ex) {}
                try {
                    long number = Long.parseLong(chunk2);
                    DecimalFormat decimalFormat=new DecimalFormat("#,##0");
                    chunk2 = decimalFormat.format(number);
                } catch (NumberFormatException ex) {}
                add("    " + chunk1 + ":  " + chunk2);
            }
        }
        
        add(Box.createVerticalStrut(20));

        add(new JLabel("Distribution branch"));
        add(new HorizontalSeparator());
        
        // The branch section is built starting from the transmission that precedes this one, using
        // the same snapshot.
        createAncestorDistribuitionBranch(t.preceedingTransmission, topo);
        
        add(Box.createVerticalStrut(5));

        
    }
    
    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        HashSet<TopologyObject> ret = new HashSet<>();
        for (TopologyObject o: components) {
            if (o instanceof NetworkNode) {
                ret.add(o);
            }
            if (o instanceof MediaApplication || o instanceof AgcObject) {
                ret.add(o);
            }
            if (o instanceof Transmission) {
                // Objects.equals also counts two null contents as a match.
                if (Objects.equals(t.getContent(), ((Transmission) o).getContent())) {
                    ret.add(o);
                }
            }
            if (o instanceof Plan) {
                ret.add(o);
            }
        }
        return ret;
    }
}
