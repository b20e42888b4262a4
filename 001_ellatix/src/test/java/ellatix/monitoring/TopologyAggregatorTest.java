/*
 * Drives the TopologyAggregator of a single started core directly through onMessageArrived,
 * feeding it node update, node leaving and connection state messages about made-up nodes. It then
 * checks what the listeners hear and what snapshots hold. Recorder listeners queue their callbacks
 * for the test thread to poll with a 3 second timeout, keeping node events only for nodes named X,
 * Y or Z, so events about the core's own node T are dropped. Connectivity listeners are used to
 * check when connection states start to be tracked and how states carried in node updates and
 * state messages change them. Each test gets a fresh core on a free port, stopped afterwards.
 */
package ellatix.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageType;
import ellatix.core.utils.Tools;
import ellatix.dummyApplication.DummyApplication;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules of the aggregator's updater, fed with node and connection messages of made-up nodes.
 */
class TopologyAggregatorTest {

    /** One callback: its kind, the node name (or null), the update and the calling thread. */
    static final class Event {
        final String kind;
        final String node;
        final TopologyUpdate update;
        final String thread;

        Event(String kind, NetworkNode node, TopologyUpdate update) {
            this.kind = kind;
            // Only the name is kept, so toString gives texts such as "new X" for the assertions.
            this.node = node == null ? null : node.getName();
            this.update = update;
            // The Event is created inside the callback, so this is the name of the thread that
            // delivered it.
            this.thread = Thread.currentThread().getName();
        }

        @Override
        public String toString() {
            return kind + " " + node;
        }
    }

    /** Records the callbacks about the made-up nodes, whose names are one letter from X to Z. */
    static final class Recorder implements TopologyListener {
        /**
         * A blocking queue, because callbacks are delivered on the aggregator's listener thread
         * while the test thread polls.
         */
        final LinkedBlockingQueue<Event> events = new LinkedBlockingQueue<>();

        void add(String kind, NetworkNode node, TopologyUpdate update) {
            // Events without a node, such as init and update, always pass; node events pass only
            // for single-letter names X, Y or Z.
            if (node == null || node.getName().matches("[XYZ]")) {
                events.add(new Event(kind, node, update));
            }
        }

        /**
         * Waits up to 3 seconds and returns null on timeout, so a callback that never comes makes
         * the test fail instead of hanging.
         */
        Event next() throws InterruptedException {
            return events.poll(3, TimeUnit.SECONDS);
        }

        @Override
        public void init(Topology topology) {
            add("init", null, null);
        }

        @Override
        public void onNewNodeAppeared(NetworkNode node, TopologyUpdate update) {
            add("new", node, update);
        }

        @Override
        public void onNodeChanged(NetworkNode node, TopologyUpdate update) {
            add("changed", node, update);
        }

        @Override
        public void onNodeLeft(NetworkNode node, TopologyUpdate update) {
            add("left", node, update);
        }

        @Override
        public void update(TopologyUpdate update) {
            add("update", null, update);
        }
    }

    Core core;
    TopologyAggregator aggregator;
    /**
     * Fixed UUIDs, so that later messages about X and Y refer to the same nodes as earlier ones.
     */
    final UUID xUuid = UUID.randomUUID();
    final UUID yUuid = UUID.randomUUID();

    @BeforeEach
    void setUp() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // A core named T with no interfaces that hosts its own connector server on a port found
        // free.
        core = Core.startCore(Tools.fromString("{\"name\": \"T\", \"interfaces\": [],"
                + " \"connector\": {\"startServer\": true, \"serverAddress\": \"localhost\", \"serverPort\": " + port + "}}"),
                ClientConnector.getConnectorFactory());
        aggregator = TopologyAggregator.getInstance(core);
    }

    @AfterEach
    void tearDown() {
        // This also runs after aSnapshotAskedAfterTheCoreStoppedIsNull, which has already stopped
        // the core, so stopping it a second time must not fail.
        core.stop();
    }

    @Test
    void aSnapshotAskedAfterTheCoreStoppedIsNull() {
        core.stop();
        // After the stop, getSnapshot must return null rather than block; the preemptive timeout
        // ends the call after 5 seconds.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), () -> aggregator.getSnapshot()));
    }

    static NetworkNode node(UUID uuid, String name, Map<String, Serializable> properties, MediaApplication... apps) {
        // The interface is in subnet "local" and carries the node's own UUID as its parent, which
        // is what lets state messages link interfaces to nodes.
        NodeInterface iface = new NodeInterface("lo", "127.0.0.1", "local", 1000, null, uuid);
        return new NetworkNode(uuid, name, "made-up node", Collections.singleton(iface), java.util.Arrays.asList(apps), properties);
    }

    static NetworkNode node(UUID uuid, String name, MediaApplication... apps) {
        return node(uuid, name, Collections.<String, Serializable>emptyMap(), apps);
    }

    /** The node as another node's message brings it. */
    static NetworkNode copy(NetworkNode node) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(node);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (NetworkNode) in.readObject();
        }
    }

    /**
     * Passes the message straight to the aggregator's handler, with no network in between.
     */
    void send(MessageType type, Serializable... content) {
        aggregator.onMessageArrived(EllaTixMessage.newInstance(type, content));
    }

    @Test
    void nodesAreAddedUpdatedAndLeaveOnTheirMessages() throws Exception {
        Recorder listener = new Recorder();
        aggregator.addListener(listener);
        // Registering a listener delivers init before anything else.
        assertEquals("init", listener.next().kind);

        NetworkNode x = node(xUuid, "X");
        send(MessageType.NODE_UPDATE_MESSAGE, x);
        Event added = listener.next();
        assertEquals("new X", added.toString());
        // The first update for a node lists its interface among the new objects, next to the node
        // itself.
        assertTrue(added.update.newObjects.contains(x.getInterface("local")));
        assertTrue(added.thread.startsWith("Topology listener thread for"), "callbacks run on the listener's own thread: " + added.thread);
        assertNotNull(aggregator.getSnapshot().getCurrentView(x));

        DummyApplication app = new DummyApplication("app", xUuid);
        // An unchanged repeat of X must give no callback, so the next event has to come from the
        // version that adds app.
        send(MessageType.NODE_UPDATE_MESSAGE, node(xUuid, "X"));
        send(MessageType.NODE_UPDATE_MESSAGE, node(xUuid, "X", app));
        Event changed = listener.next();
        assertEquals("changed X", changed.toString(), "an unchanged repetition of the node is not reported");
        assertEquals(Collections.singleton(app), changed.update.newObjects);
        assertEquals(app, aggregator.getSnapshot().getCurrentView(app));

        // Three messages are sent, and only the last may produce an event: the copy equals the
        // stored node, Z was never seen, and X leaves.
        send(MessageType.NODE_UPDATE_MESSAGE, copy(node(xUuid, "X", app)));
        send(MessageType.NODE_LEAVING_MESSAGE, node(UUID.randomUUID(), "Z"));
        send(MessageType.NODE_LEAVING_MESSAGE, x);
        Event left = listener.next();
        assertEquals("left X", left.toString(), "neither a received copy of the same node nor an unknown node's leaving is reported");
        assertTrue(left.update.removedObjects.contains(app), "the stored node leaves, with its applications");
        Topology snapshot = aggregator.getSnapshot();
        // After leaving, neither the node nor its application can be found in a new snapshot.
        assertNull(snapshot.getCurrentView(x));
        assertNull(snapshot.getCurrentView(app));
    }

    @Test
    void aListenerIsRegisteredOnceAndHearsNothingAfterRemoval() throws Exception {
        Recorder listener = new Recorder();
        aggregator.addListener(listener);
        // The second add must be ignored. Otherwise a second init, or a second "new X", would come
        // before or after the expected events.
        aggregator.addListener(listener);
        send(MessageType.NODE_UPDATE_MESSAGE, node(xUuid, "X"));
        assertEquals("init", listener.next().kind);
        assertEquals("new X", listener.next().toString());

        aggregator.removeListener(listener);
        Recorder other = new Recorder();
        aggregator.addListener(other);
        send(MessageType.NODE_UPDATE_MESSAGE, node(yUuid, "Y"));
        assertEquals("init", other.next().kind);
        assertEquals("new Y", other.next().toString());
        // Polled without waiting, because other has already heard about Y by now, so any call to
        // the removed listener would already be queued.
        assertNull(listener.events.poll(), "removed listener got " + listener.events);
    }

    @Test
    void aConnectivityListenerSwitchesTheConnectionStatesOn() throws Exception {
        final LinkedBlockingQueue<String> connectivity = new LinkedBlockingQueue<>();
        Recorder plain = new Recorder();
        aggregator.addListener(plain);
        NetworkNode x = node(xUuid, "X");
        NetworkNode y = node(yUuid, "Y");
        send(MessageType.NODE_UPDATE_MESSAGE, x);
        send(MessageType.NODE_UPDATE_MESSAGE, y);
        assertEquals("init", plain.next().kind);
        assertEquals("new X", plain.next().toString());
        assertEquals("new Y", plain.next().toString());
        // Connection states are tracked only once a connectivity listener is registered.
        assertTrue(aggregator.getSnapshot().getTopologyObjects(ConnectionStateHolder.class).isEmpty(), "no connection states before a connectivity listener");

        // This first connectivity listener starts the tracking: X and Y get one state per
        // direction, two in all, which init receives as its count.
        aggregator.addListener(new ConnectivityListener() {
            @Override
            public void onLinkStateChange(ConnectionStateHolder connection) {
                connectivity.add("link " + connection);
            }

            @Override
            public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> connections) {
            }

            @Override
            public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> connections) {
                if (node.getName().matches("[XY]")) {
                    connectivity.add("change " + node.getName() + " " + connections);
                }
            }

            @Override
            public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> connections) {
            }

            @Override
            public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections) {
                connectivity.add("init " + connections.size());
            }
        });
        assertEquals("init 2", connectivity.poll(3, TimeUnit.SECONDS), "both directions between X and Y");
        // The plain listener, added earlier, gets an update whose new objects are those two
        // states.
        Event update = plain.next();
        assertEquals("update", update.kind, "earlier listeners learn the connection states too");
        assertEquals(2, update.update.newObjects.size());

        NodeInterface xIface = x.getInterface("local");
        NodeInterface yIface = y.getInterface("local");
        // A state message carries the source node UUID, the destination node UUID and the new
        // state, here UP at 2 ms from X to Y.
        send(ConnectivityMonitor.CONNECTION_STATE_MESSAGE, xUuid, yUuid,
                new ConnectionStateHolder(xIface, yIface, ConnectionStateHolder.ConnectionState.UP, 2));
        assertEquals("link Connection 127.0.0.1-->127.0.0.1 at 2 ms", connectivity.poll(3, TimeUnit.SECONDS));

        NodeInterface zIface = node(UUID.randomUUID(), "Z").getInterface("local");
        // A state message for the link from X to Z gets no callback, because Z was never added. It
        // is checked through the next expected event being Y's change.
        send(ConnectivityMonitor.CONNECTION_STATE_MESSAGE, xUuid, zIface.parentNodeUuid,
                new ConnectionStateHolder(xIface, zIface, ConnectionStateHolder.ConnectionState.UP, 4));
        ConnectionSet measured = new ConnectionSet();
        measured.add(new ConnectionStateHolder(yIface, xIface, ConnectionStateHolder.ConnectionState.UP, 5));
        measured.add(new ConnectionStateHolder(yIface, zIface, ConnectionStateHolder.ConnectionState.UP, 6));
        // Y's update carries its measured links under ConnectivityMonitor.PROPERTY_NAME. Of the
        // two, only Y to X at 5 ms is a known link, so only it appears.
        send(MessageType.NODE_UPDATE_MESSAGE, node(yUuid, "Y", Collections.<String, Serializable>singletonMap(ConnectivityMonitor.PROPERTY_NAME, measured)));
        assertEquals("change Y [Connection 127.0.0.1-->127.0.0.1 at 5 ms]", connectivity.poll(3, TimeUnit.SECONDS),
                "a node update carries the changed states of known links only; a state message of an unknown link is ignored");

        // The constructor without a state or delay gives a link that is down, as the expected text
        // "is down" below shows.
        ConnectionStateHolder yToXDown = new ConnectionStateHolder(yIface, xIface);
        ConnectionSet down = new ConnectionSet();
        down.addAll(measured);
        down.add(yToXDown);
        // The state message reports the link going down first; then Y's update, carrying the down
        // state as well, reports Y as changed.
        send(ConnectivityMonitor.CONNECTION_STATE_MESSAGE, yUuid, xUuid, yToXDown);
        send(MessageType.NODE_UPDATE_MESSAGE, node(yUuid, "Y", Collections.<String, Serializable>singletonMap(ConnectivityMonitor.PROPERTY_NAME, down)));
        assertEquals("link Connection 127.0.0.1-->127.0.0.1 is down", connectivity.poll(3, TimeUnit.SECONDS));
        assertEquals("change Y []", connectivity.poll(3, TimeUnit.SECONDS), "a node whose link states changed has changed");
        // Still only the X–Y and Y–X states are held; the links to Z were never added.
        assertEquals(2, aggregator.getSnapshot().getTopologyObjects(ConnectionStateHolder.class).size());
    }

    @Test
    void aNewNodeIsPairedWithTheLatestConnectivityOfAKnownNode() throws Exception {
        final LinkedBlockingQueue<Set<ConnectionStateHolder>> newY = new LinkedBlockingQueue<>();
        aggregator.addListener(new ConnectivityListener() {
            @Override
            public void onLinkStateChange(ConnectionStateHolder connection) {
            }

            @Override
            public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> connections) {
                if (node.getName().equals("Y")) {
                    newY.add(connections);
                }
            }

            @Override
            public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> connections) {
            }

            @Override
            public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> connections) {
            }

            @Override
            public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections) {
            }
        });
        NetworkNode x = node(xUuid, "X");
        send(MessageType.NODE_UPDATE_MESSAGE, x);
        ConnectionSet measured = new ConnectionSet();
        // Y's interface is built from a separate node with the same yUuid, so it names the Y that
        // is sent only after X has reported the link.
        measured.add(new ConnectionStateHolder(x.getInterface("local"), node(yUuid, "Y").getInterface("local"), ConnectionStateHolder.ConnectionState.UP, 3));
        send(MessageType.NODE_UPDATE_MESSAGE, node(xUuid, "X", Collections.<String, Serializable>singletonMap(ConnectivityMonitor.PROPERTY_NAME, measured)));
        send(MessageType.NODE_UPDATE_MESSAGE, node(yUuid, "Y"));
        Set<ConnectionStateHolder> connections = newY.poll(3, TimeUnit.SECONDS);
        assertNotNull(connections);
        assertTrue(connections.toString().contains("at 3 ms"), "the link X measured before Y came, from X's updated node: " + connections);
    }

    @Test
    void aNodeWhoseAgcPropertyIsNoAgcStateLeavesWithItsObjects() throws Exception {
        Recorder listener = new Recorder();
        aggregator.addListener(listener);
        assertEquals("init", listener.next().kind);
        DummyApplication app = new DummyApplication("app", xUuid);
        // The "agc" property holds a plain String; leaving must still remove the node together
        // with its application and interface.
        NetworkNode x = node(xUuid, "X", Collections.<String, Serializable>singletonMap("agc", "dummy"), app);
        send(MessageType.NODE_UPDATE_MESSAGE, x);
        assertEquals("new X", listener.next().toString());

        send(MessageType.NODE_LEAVING_MESSAGE, x);
        Event left = listener.next();
        assertEquals("left X", left.toString());
        assertTrue(left.update.removedObjects.contains(app) && left.update.removedObjects.contains(x.getInterface("local")), "removed: " + left.update.removedObjects);
        assertNull(aggregator.getSnapshot().getCurrentView(app));
    }

    @Test
    void theTopologyFrameTakesUpdatesWhileItRebuildsItsList() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        final AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Keeps only the first exception thrown on any thread, the event thread included, that is
        // not caught there.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> failure.compareAndSet(null, ex));
        TopologyListenerFrame frame = new TopologyListenerFrame(core);
        try {
            // The callbacks come on this thread while the event thread copies the list for each.
            for (int i = 0; i < 5000; i++) {
                frame.update(TopologyUpdate.EMPTY_UPDATE);
            }
            // An empty task queued behind the copies returns only after every task queued before
            // it has run, so their failures are recorded before the check.
            EventQueue.invokeAndWait(() -> { });
        } finally {
            // Restored in finally, so a failure here does not leave the recording handler in place
            // for other tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
            frame.dispose();
        }
        assertNull(failure.get());
    }
}
