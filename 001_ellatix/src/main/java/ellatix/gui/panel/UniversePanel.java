/*
 * Builds the top-level overview panel: a centred title, one button per node in the topology, a
 * description of the network connector, and an Application Group Controller section that only
 * shows a fixed note. filter keeps nodes, applications, transmissions and AGC objects.
 */
package ellatix.gui.panel;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.clientServerCommunication.ServerAddress;
import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.NetworkConnector;
import ellatix.gui.ComponentPanel.CenteredWrapper;
import ellatix.gui.ComponentPanel.HorizontalSeparator;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;

import java.awt.Font;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;

import org.apache.log4j.Logger;

public class UniversePanel extends ComponentPanel {

    private static final Logger logger = Logger.getLogger(UniversePanel.class);
    
    public UniversePanel(MainFrame main, Topology topo) {
        super(main);

        JLabel label = new JLabel("EllaTix");
        label.setFont(label.getFont().deriveFont(Font.BOLD, 30));
        add(new CenteredWrapper(label));

        add(Box.createVerticalStrut(5));
        
        label = new JLabel("Nodes");
        label.setFont(label.getFont().deriveFont(Font.BOLD, 14));
        add(label);
        add(new HorizontalSeparator());
        
        // Nodes appear in the order topo.getNodes returns them, each followed by a 2-pixel gap.
        for (NetworkNode node: topo.getNodes()) {
            add(new NodeButton(node));
            add(Box.createVerticalStrut(2));
        }

        add(Box.createVerticalStrut(10));
        add("Network");
        add(new HorizontalSeparator());
        NetworkConnector connector = main.getCore().getConnector();
        // A ClientConnector is described with its server address and port, e.g. "Server:
        // host:port"; any other connector is shown only by its simple class name.
        if (connector instanceof ClientConnector) {
            add("  default Client-Server implementation");
            ServerAddress address = ((ClientConnector) connector).getServerAddress();
            add("  Server: " + address.address + ":" + address.port);
        } else {
            add("  " + connector.getClass().getSimpleName());
        }
        
        add(Box.createVerticalStrut(10));
        add("Application Group Controller");
        add(new HorizontalSeparator());
        addComment("information not available");
        
    }

    /**
     * Unlike the other panels, this one keeps every transmission regardless of content, and keeps
     * neither interfaces nor plans.
     */
    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        HashSet<TopologyObject> ret = new HashSet<>();
        for (TopologyObject o: components) {
            if (o instanceof NetworkNode || o instanceof MediaApplication
                    || o instanceof Transmission || o instanceof AgcObject) {
                ret.add(o);
            }
        }
        return ret;
    }
    
}
