/*
 * Starts the core, its control panel and remote application control. It then opens two debug
 * frames, one of them showing ConnectivityMonitor.CONNECTION_STATE_MESSAGE messages, and starts a
 * topology aggregator. A ConnectivityListener that prints every callback to standard output is
 * registered on the aggregator, so the connectivity events it reports appear as console lines.
 * main returns as soon as the listener is added.
 */
package ellatix.monitoring;

import ellatix.Debug;
import ellatix.core.Core;
import ellatix.core.NetworkNode;

import java.io.IOException;
import java.util.Set;

public class ConnectivityDemo {
    public static void main(String[] args) throws IOException, InterruptedException {
        // The returned core is the one the control panel, remote control, debug frames and
        // aggregator below are all bound to.
        Core core = ellatix.Main.startEllaTix();
        ellatix.Main.startUniverseControlPanel(core);
        ellatix.Main.enableRemoteApplicationControl(core);
        
        Debug.newTopologyLoggerFrame(core);
        Debug.newMessageListenerFrame(core, "Connectivity updates", ConnectivityMonitor.CONNECTION_STATE_MESSAGE);
    
        TopologyAggregator aggregator = ellatix.Main.startTopologyAggregator(core);
        // Each callback prints a heading line, then one indented line per connection using
        // ConnectionStateHolder.toString.
        TopologyListener listener = new ConnectivityListener() {
        
            @Override
            public void onLinkStateChange(ConnectionStateHolder connection) {
                System.out.println("Link state changed: " + connection);
            }

            @Override
            public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> newConnections) {
                System.out.println("New node: " + node);
                for (ConnectionStateHolder c : newConnections) System.out.println("  " + c);
            }

            @Override
            public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> changedConnections) {
                System.out.println("Node changed: " + node);
                for (ConnectionStateHolder c : changedConnections) System.out.println("  " + c);
            }

            @Override
            public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> removedConnections) {
                System.out.println("Node left: " + node);
                for (ConnectionStateHolder c : removedConnections) System.out.println("  " + c);
            }

            // Receives the nodes and connections of a whole topology and prints them in two
            // sections.
            @Override
            public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections) {
                System.out.println("Connectivity listener initialized");
                System.out.println("NODES:");
                for (NetworkNode node : nodes)
                    System.out.println("  " + node);
                System.out.println("CONNECTIONS:");
                for (ConnectionStateHolder c : connections)
                    System.out.println("  " + c);
                
            }
        };
        aggregator.addListener(listener);
    }
}
