/*
 * Supplies the fixture for the agc tests. A Universe starts a core that runs its own server on a
 * free port and exposes that core's TopologyAggregator. FakeNode builds nodes with producers,
 * consumers, distributors and link measurements, none of which is actually run. announce sends
 * each fake node the way real nodes announce themselves and waits until the aggregator lists it
 * with its full application count, so tests work on a settled topology. close stops the core, so
 * try-with-resources ends each test cleanly.
 */
package ellatix.agc;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.utils.Tools;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.ConnectivityMonitor;
import ellatix.monitoring.ConnectionSet;
import ellatix.monitoring.TopologyAggregator;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.io.Serializable;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A core with its own universe server on a free port, to which made-up nodes with made-up
 * applications are announced the way nodes announce themselves (NODE_UPDATE_MESSAGE).
 */
class Universe implements AutoCloseable {

    /** Compressions as UltraGrid lists them: name;quality;bandwidth;... */
    static final String COMPRESSIONS = "RTDXT:DXT1;25;1966080;33;1;0;33;1;0 none;100;7864320;0;0;0;0;0;0";

    final Core core;
    final TopologyAggregator aggregator;

    Universe() throws Exception {
        // Passing null leaves the "agc" entry out of the config, so the properties hold only
        // "monitoring": false.
        core = Core.startCore(config("test-core", true, freePort(), null), ClientConnector.getConnectorFactory());
        aggregator = TopologyAggregator.getInstance(core);
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed again and only the
     * number is returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static ObjectNode config(String name, boolean startServer, int port, String agc) {
        // The JSON is built by concatenation, and name and agc are inserted unescaped, so they
        // must not contain quotes. For example, config("agc-node", true, p, "dummy") yields
        // "properties": {"monitoring": false, "agc": "dummy"}. Both factories point at stubs/uv.
        return Tools.fromString("{\"name\": \"" + name + "\", \"description\": \"agc test node\","
                + " \"interfaces\": [{\"name\": \"lo\", \"address\": \"127.0.0.1\", \"subnet\": \"local\", \"bandwidth\": 1000}],"
                + " \"properties\": {\"monitoring\": false" + (agc == null ? "" : ", \"agc\": \"" + agc + "\"") + "},"
                + " \"connector\": {\"startServer\": " + startServer + ", \"serverAddress\": \"localhost\", \"serverPort\": " + port + "},"
                + " \"factories\": {\"producer\": {\"path\": \"stubs/uv\", \"arguments\": \"\", \"video\": \"testcard:64:64:30:UYVY\"},"
                + " \"consumer\": {\"path\": \"stubs/uv\", \"arguments\": \"\", \"video\": \"sdl\"}}}");
    }

    /** Announces the nodes and waits until the aggregator shows each with all its applications. */
    void announce(FakeNode... nodes) throws InterruptedException {
        for (FakeNode n : nodes) {
            core.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NODE_UPDATE_MESSAGE, n.node()),
                    GroupConnectorID.ALL_NODES);
        }
        // A single 5 s deadline is shared by all nodes, not 5 s per node. A node still missing
        // when it passes is given up on without failing, so a later assertion is what reports it.
        long end = System.currentTimeMillis() + 5000;
        for (FakeNode n : nodes) {
            while (!n.isPresentIn(aggregator) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
    }

    @Override
    public void close() {
        core.stop();
    }

    /** A made-up node with one interface in subnet "test". */
    static class FakeNode {
        /**
         * Random per fake node; the interface and every application built here use it as their
         * parent uuid.
         */
        final UUID uuid = UUID.randomUUID();
        final String name;
        final NodeInterface iface;
        final List<MediaApplication> apps = new ArrayList<>();
        /**
         * Published with the node; linkUp keeps its ConnectionSet here under
         * ConnectivityMonitor.PROPERTY_NAME.
         */
        final Map<String, Serializable> properties = new HashMap<>();

        FakeNode(String name, String address) {
            this.name = name;
            // One interface named "eth0" in subnet "test" with bandwidth 1000, owned by this
            // node's uuid.
            iface = new NodeInterface("eth0", address, "test", 1000, null, uuid);
        }

        UltraGridProducerApplication producer(String content) {
            UltraGridProducerApplication app = new UltraGridProducerApplication(UUID.randomUUID(), uuid, content + " producer",
                    content, Collections.singletonMap("video-compress", COMPRESSIONS));
            apps.add(app);
            return app;
        }

        UltraGridConsumerApplication consumer(String content, String name) {
            Map<String, String> props = new HashMap<>();
            props.put("video-compress", COMPRESSIONS);
            props.put("priority", "10");
            // Consumers carry MEDIUM priority and a "priority" property of "10" next to the
            // compressions.
            UltraGridConsumerApplication app = new UltraGridConsumerApplication(UUID.randomUUID(), uuid, name, content,
                    UltraGridConsumerApplication.Priority.MEDIUM, props);
            apps.add(app);
            return app;
        }

        HdRumDistributorApplication distributor(String name) {
            HdRumDistributorApplication app = new HdRumDistributorApplication(UUID.randomUUID(), uuid, name,
                    Collections.singletonMap("video-compress", "none RTDXT:DXT1"));
            apps.add(app);
            return app;
        }

        /** Publishes a measured UP link from this node to that one. */
        void linkUp(FakeNode that) {
            linkUp(that, 1);
        }

        /** Publishes a measured UP link with the given latency from this node to that one. */
        void linkUp(FakeNode that, int latency) {
            // The ConnectionSet is created on the first link and reused after that, so several
            // calls add several directed links from this interface.
            ConnectionSet links = (ConnectionSet) properties.get(ConnectivityMonitor.PROPERTY_NAME);
            if (links == null) {
                links = new ConnectionSet();
                properties.put(ConnectivityMonitor.PROPERTY_NAME, links);
            }
            links.add(new ConnectionStateHolder(iface, that.iface, ConnectionStateHolder.ConnectionState.UP, latency));
        }

        NetworkNode node() {
            // Built afresh on each call from the current apps and properties, so apps added or
            // removed before announce are included.
            return new NetworkNode(uuid, name, "fake node", Collections.singleton(iface), apps, properties);
        }

        boolean isPresentIn(TopologyAggregator aggregator) {
            for (NetworkNode n : aggregator.getPresentNodes()) {
                // A node counts as present only with the same application count, so after a
                // re-announce the wait lasts until the new list arrives, not the stale one.
                if (n.uuid.equals(uuid) && n.getApplications().size() == apps.size()) {
                    return true;
                }
            }
            return false;
        }
    }
}
