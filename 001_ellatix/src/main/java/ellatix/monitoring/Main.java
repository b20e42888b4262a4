/*
 * Reads one line from standard input as the node config path, using "nodeConfig.json" when the
 * line is empty, then starts the core, opens the control frame and enables remote application
 * control. It then gets the topology aggregator for that core and registers a listener that prints
 * node presence events. Each printed event is prefixed with the current thread name, which shows
 * the thread that delivers that callback.
 */
package ellatix.monitoring;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.tools.RemoteApplicationControl;

import java.io.IOException;
import java.util.Scanner;
import java.util.Set;

public class Main
{
	public static TopologyAggregator getTopologyAggregator(Core core) {
		return TopologyAggregator.getInstance(core);
	}

	public static void main(String[] args) throws IOException, InterruptedException
	{
		String config = new Scanner(System.in).nextLine();
        // Pressing Enter alone gives an empty line, so the default file name is used.
        if (config.equals("")) config = "nodeConfig.json";
        Core core = ellatix.Main.startEllaTix(config);
        ellatix.tools.Main.startControlFrame(core);
        RemoteApplicationControl.enable(core);

        TopologyAggregator aggregator = getTopologyAggregator(core);
        System.out.println("Adding listener");
        // The anonymous NodePresenceListener only gets the node-level calls, because the shown
        // base class forwards its topology-level callbacks to these methods.
        aggregator.addListener(new NodePresenceListener() {
        	@Override
        	public String toString() {
        		return "Debug node presence listener";
        	}

        	public void init(Set<NetworkNode> nodes) {
        		// Prints the node count first, then one indented name and description line per
        		// node.
        		System.out.println(Thread.currentThread().getName()+": LISTENER: Initializing node listener with "+nodes.size()+" nodes:");
        		for(NetworkNode node : nodes) {
        			System.out.println("  "+node.getName()+": "+node.getDescription());
				}
			}

			public void onNewNodeAppeared(NetworkNode node) {
        		System.out.println(Thread.currentThread().getName()+": LISTENER: New node appeared: "+node.getName()+": "+node.getDescription());
			}

			public void onNodeChanged(NetworkNode node) {
        		System.out.println(Thread.currentThread().getName()+": LISTENER: Node has changed: "+node.getName()+": "+node.getDescription());
			}

			public void onNodeLeft(NetworkNode node) {
        		System.out.println(Thread.currentThread().getName()+": LISTENER: Node left: "+node.getName()+": "+node.getDescription());
			}
		});
        System.out.println("Listener added");
	}

}
