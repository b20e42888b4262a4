/*
 * Tests ClientConnector with two connectors on localhost, one of which also runs the server on a
 * free port. It covers delivery of group and node messages, group subscriptions, behaviour after a
 * node leaves, equality of MessageTypes after Java serialization, and refusal of unexpected
 * classes and malformed frames. Received TEXT payloads are queued per connector, and next waits up
 * to 3 s, so a missing message shows as null instead of a hang. The raw-socket tests speak the
 * server's frame format directly: a handshake array first, then one frame.
 */
package ellatix.clientServerCommunication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.NetworkConnector;
import ellatix.core.utils.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ClientConnectorTest {

    /**
     * The listeners are attached for this type only, so only TEXT payloads reach the queues.
     */
    static final MessageType TEXT = MessageType.createCustomMessageType("TEXT", "text");
    static final GroupConnectorID GROUP = new GroupConnectorID("test group");

    NetworkConnector server, client;
    int port;
    UUID serverUuid = UUID.randomUUID(), clientUuid = UUID.randomUUID();
    final LinkedBlockingQueue<String> atServer = new LinkedBlockingQueue<>(), atClient = new LinkedBlockingQueue<>();

    /**
     * The listener is attached before joinUniverse, so messages arriving right after joining are
     * already queued.
     */
    static NetworkConnector connect(UUID uuid, boolean startServer, int port, final LinkedBlockingQueue<String> inbox) throws Exception {
        ObjectNode config = Tools.getObjectMapper().createObjectNode();
        config.put("startServer", startServer).put("serverAddress", "localhost").put("serverPort", port);
        NetworkConnector connector = ClientConnector.getConnectorFactory().newConnector(uuid, config);
        connector.attachMessageListener(new MessageListener() {
            @Override
            public void onMessageArrived(EllaTixMessage message) {
                // The first content element is cast to String, which holds because every TEXT
                // message here carries one string.
                inbox.add((String) message.content[0]);
            }
        }, TEXT);
        connector.joinUniverse();
        return connector;
    }

    static String next(LinkedBlockingQueue<String> inbox) throws InterruptedException {
        return inbox.poll(3, TimeUnit.SECONDS);
    }

    @BeforeEach
    void join() throws Exception {
        // The port is found free and released, and the server connector then binds it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server connector is created first so that the client has a server to connect to.
        server = connect(serverUuid, true, port, atServer);
        client = connect(clientUuid, false, port, atClient);
    }

    @AfterEach
    void leave() {
        client.leaveUniverse();
        server.leaveUniverse();
    }

    @Test
    void groupAndNodeMessagesReachTheirReceivers() throws Exception {
        // ALL_NODES includes the sender, so the client's own queue receives its message too.
        client.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "to all"), GroupConnectorID.ALL_NODES);
        assertEquals("to all", next(atServer));
        assertEquals("to all", next(atClient));

        client.sendMessageToNode(EllaTixMessage.newInstance(TEXT, "to server node"), new CSConnectorID(serverUuid));
        // The marker sent after the direct message shows ordering: the server gets the direct
        // message first, and the client's next item is the marker, so it got no copy of the direct
        // message.
        client.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "marker"), GroupConnectorID.ALL_NODES);
        assertEquals("to server node", next(atServer));
        assertEquals("marker", next(atServer));
        assertEquals("marker", next(atClient));

        // After unsubscribing from ALL_NODES the client can still send to the group but no longer
        // receives from it, not even its own messages.
        client.stopReceivingFromGroup(GroupConnectorID.ALL_NODES);
        client.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "unsubscribed"), GroupConnectorID.ALL_NODES);
        assertEquals("unsubscribed", next(atServer));
        server.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "after unsubscribe"), GroupConnectorID.ALL_NODES);
        assertEquals("after unsubscribe", next(atServer));
        assertNull(atClient.poll(500, TimeUnit.MILLISECONDS));

        // Once the client has left, a message to its node must not disturb the server, which still
        // delivers the following group message.
        client.leaveUniverse();
        server.sendMessageToNode(EllaTixMessage.newInstance(TEXT, "to gone node"), new CSConnectorID(clientUuid));
        server.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "still working"), GroupConnectorID.ALL_NODES);
        assertEquals("still working", next(atServer));
        assertNull(atClient.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    void groupMessagesReachOnlySubscribersAndOnce() throws Exception {
        // Subscribing to GROUP is added to ALL_NODES, so group-wide messages still arrive at both
        // ends.
        client.startReceivingFromGroup(GROUP);
        client.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "subscribed"), GroupConnectorID.ALL_NODES);
        assertEquals("subscribed", next(atServer));
        assertEquals("subscribed", next(atClient));
        // The server is not subscribed to GROUP, so its own message reaches only the client, and
        // exactly once, as the two empty polls show.
        server.sendMessageToGroup(EllaTixMessage.newInstance(TEXT, "group only"), GROUP);
        assertEquals("group only", next(atClient));
        assertNull(atServer.poll(500, TimeUnit.MILLISECONDS));
        assertNull(atClient.poll(100, TimeUnit.MILLISECONDS));
    }

    @Test
    void messageTypesAreEqualByNameAcrossSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(MessageType.NODE_UPDATE_MESSAGE);
        }
        // Deserializing yields a separate instance, yet equals and hashCode still match; a type
        // created again from the name alone also equals TEXT.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(MessageType.NODE_UPDATE_MESSAGE, copy);
        assertEquals(MessageType.NODE_UPDATE_MESSAGE.hashCode(), copy.hashCode());
        assertEquals(TEXT, MessageType.createCustomMessageType("TEXT"));
    }

    /** Connects as a peer of the server would and sends the frame after the handshake. */
    boolean peerIsDisconnectedAfterSending(Serializable[] frame) throws Exception {
        // The handshake frame is a descriptor, null and a connector id, and the server's reply is
        // read and discarded before the test frame goes out. The result is true if the server
        // closes the connection (read returns -1 or the socket fails) and false if the connection
        // stays open for 3 s.
        try (Socket peer = new Socket("localhost", port)) {
            ObjectOutputStream out = new ObjectOutputStream(peer.getOutputStream());
            out.writeObject(new Serializable[]{CSMessageDescriptor.HANDSHAKE, null, new CSConnectorID(UUID.randomUUID())});
            out.flush();
            new ObjectInputStream(peer.getInputStream()).readObject();
            peer.setSoTimeout(3000);
            try {
                out.writeObject(frame);
                out.flush();
                return peer.getInputStream().read() == -1;
            } catch (SocketTimeoutException ex) {
                return false;
            } catch (SocketException ex) {
                return true;
            }
        }
    }

    @Test
    void classesNoMessageCarriesAreRefused() throws Exception {
        // File is Serializable but is not a class that messages carry: unwrapping such a message
        // throws InvalidClassException, and a peer putting one into a subscribe frame is dropped.
        CSMessageWrapper wrapper = new CSMessageWrapper(EllaTixMessage.newInstance(TEXT, new File("x")));
        assertThrows(InvalidClassException.class, wrapper::getMessage);
        assertTrue(peerIsDisconnectedAfterSending(new Serializable[]{CSMessageDescriptor.GROUP_SUBSCRIBE, new File("x"), GROUP}));
    }

    @Test
    void aPeerSendingAnEmptyFrameIsDisconnected() throws Exception {
        // A frame with no elements at all also ends the peer's connection.
        assertTrue(peerIsDisconnectedAfterSending(new Serializable[0]));
    }
}
