/*
 * Starts two nodes on loopback, A as server and B as client on one free port, and watches B
 * through the topology aggregator of A. The listeners on A's aggregator turn each callback into an
 * entry in presence or connectivity. awaitPresence and awaitLink consume those queues until a
 * matching event arrives or 8 s pass, and they drop any events that do not match on the way. The
 * test then checks, in order, that B arrives, that the link from A to B goes UP, that B's new
 * application shows, and that B and its link leave. Every core started is stopped after the test.
 */
package ellatix.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodePropertyParser;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.utils.Tools;
import ellatix.dummyApplication.DummyApplicationFactory;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Two nodes on one machine, started as ellatix.Main starts them, watched through the aggregator of
 * the first one.
 */
class TwoNodeMonitoringTest {

    /**
     * Each core made by start is added here, so tearDown stops it even when an assertion fails
     * part way through.
     */
    final List<Core> cores = new ArrayList<>();
    /** Presence events as "init [names]", "new B", "changed B 1" (application count), "left B". */
    final LinkedBlockingQueue<String> presence = new LinkedBlockingQueue<>();
    /** Connectivity events as "kind node: holders". */
    final LinkedBlockingQueue<Object[]> connectivity = new LinkedBlockingQueue<>();

    @AfterEach
    void tearDown() {
        // This includes B, which the test has already stopped itself.
        for (Core core : cores) {
            core.stop();
        }
    }

    Core start(String name, boolean startServer, int port) throws Exception {
        // Registers the boolean parser for the "monitoring" property before the configuration
        // below, which sets it to true, is handed to the core.
        NetworkNode.addPropertyParser("monitoring", NodePropertyParser.BOOLEAN_PARSER);
        // Each node gets one loopback interface and a connector that either runs the server or
        // connects to it on the shared port, plus a "dummy" factory entry with prefix DUMMY.
        ObjectNode config = Tools.fromString("{\"name\": \"" + name + "\", \"description\": \"node " + name + "\","
                + " \"interfaces\": [{\"name\": \"lo\", \"address\": \"127.0.0.1\", \"subnet\": \"local\", \"bandwidth\": 1000}],"
                + " \"properties\": {\"monitoring\": true},"
                + " \"connector\": {\"startServer\": " + startServer + ", \"serverAddress\": \"localhost\", \"serverPort\": " + port + "},"
                + " \"factories\": {\"dummy\": {\"prefix\": \"DUMMY\"}}}");
        Core core = Core.startCore(config, ClientConnector.getConnectorFactory());
        cores.add(core);
        // Each node receives messages sent to the network monitor group.
        core.getConnector().startReceivingFromGroup(GroupConnectorID.NETWORK_MONITOR_NODES);
        core.addApplicationFactory(new DummyApplicationFactory("dummy"));
        // A connectivity monitor is created for every started node, so both A and B run one.
        ConnectivityMonitor.newInstance(core);
        return core;
    }

    /**
     * Returns the first queued event that starts with prefix, or null after 8 s in total. Once the
     * deadline passes, the timeout given to poll is zero or negative, so poll returns null at once
     * if the queue is empty.
     */
    String awaitPresence(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 8000;
        String event;
        while ((event = presence.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (event.startsWith(prefix)) {
                return event;
            }
        }
        return null;
    }

    /** Waits for a connectivity event of the kind holding the link from one address to the other in the state. */
    ConnectionStateHolder awaitLink(String kind, NetworkNode from, NetworkNode to, ConnectionStateHolder.ConnectionState state) throws InterruptedException {
        // One deadline covers the whole wait, so each poll gets only the time that is left.
        long end = System.currentTimeMillis() + 8000;
        Object[] event;
        // event[0] is the kind and event[1] the set of holders. Kinds are matched with
        // kind.contains, so "link change" accepts both "link" and "change" events.
        while ((event = connectivity.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            for (Object o : (Set<?>) event[1]) {
                ConnectionStateHolder c = (ConnectionStateHolder) o;
                // A holder matches when its local interface belongs to from, its remote interface
                // belongs to to, and its state equals the one asked for, so direction matters.
                if (kind.contains((String) event[0]) && c.localInterface.parentNodeUuid.equals(from.uuid)
                        && c.remoteInterface.parentNodeUuid.equals(to.uuid) && c.state == state) {
                    return c;
                }
            }
        }
        return null;
    }

    @Test
    void nodeSeesThePeerComeChangeAndGoAndTheLinkBetweenThem() throws Exception {
        // Asks the OS for a free ephemeral port and closes the socket, so the first node's server
        // can bind that number.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Core a = start("A", true, port);
        TopologyAggregator aggregator = TopologyAggregator.getInstance(a);
        // "changed" events carry B's application count, so "changed B 1" only matches once B
        // reports one application.
        aggregator.addListener(new NodePresenceListener() {
            @Override
            public void init(Set<NetworkNode> nodes) {
                presence.add("init " + nodes.size());
            }

            @Override
            public void onNewNodeAppeared(NetworkNode node) {
                presence.add("new " + node.getName());
            }

            @Override
            public void onNodeChanged(NetworkNode node) {
                presence.add("changed " + node.getName() + " " + node.getApplications().size());
            }

            @Override
            public void onNodeLeft(NetworkNode node) {
                presence.add("left " + node.getName());
            }
        });
        // A single link change is wrapped in a one-element set, so awaitLink reads every kind of
        // event the same way.
        aggregator.addListener(new ConnectivityListener() {
            @Override
            public void onLinkStateChange(ConnectionStateHolder connection) {
                connectivity.add(new Object[]{"link", java.util.Collections.singleton(connection)});
            }

            @Override
            public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> connections) {
                connectivity.add(new Object[]{"new", connections});
            }

            @Override
            public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> connections) {
                connectivity.add(new Object[]{"change", connections});
            }

            @Override
            public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> connections) {
                connectivity.add(new Object[]{"left", connections});
            }

            @Override
            public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections) {
                connectivity.add(new Object[]{"init", connections});
            }
        });
        // The listener must receive its initial node set before B is started.
        assertNotNull(awaitPresence("init "));

        Core b = start("B", false, port);
        assertNotNull(awaitPresence("new B"), "the peer arrives");
        // Accepts the UP holder for the A-to-B link from either a "link" or a "change" event.
        ConnectionStateHolder up = awaitLink("link change", a.getLocalNode(), b.getLocalNode(), ConnectionStateHolder.ConnectionState.UP);
        assertNotNull(up, "the link to the peer is measured up");
        assertTrue(up.latency >= 0);

        // The dummy factory is registered on B in start, so this creates one application titled
        // "T" there.
        b.startApplication(b.newApplicationTemplate("dummy").put("title", "T"));
        assertEquals("changed B 1", awaitPresence("changed B 1"), "the peer's new application shows");

        b.stop();
        // B's departure must show as a presence event first, then as a connectivity "left" event.
        assertNotNull(awaitPresence("left B"), "the peer leaves");
        // The "left" event carries the link's holders, which are still in the UP state they had
        // before B stopped.
        assertNotNull(awaitLink("left", a.getLocalNode(), b.getLocalNode(), ConnectionStateHolder.ConnectionState.UP),
                "the link to the peer goes with it");
    }
}
