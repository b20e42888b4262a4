/*
 * Connects this node to a server over one TCP socket, optionally starting a ServerConnector on the
 * configured port first. joinUniverseInternal sends a HANDSHAKE frame carrying this node's id,
 * expects a HANDSHAKE reply whose third element is the server's CSConnectorID, and then hands the
 * socket and both object streams to a CSCommunicator. That communicator's reader thread passes
 * incoming wrappers back through receiveMessage(CSMessageWrapper). Group and direct sends both
 * write an ELLATIX_MESSAGE frame holding a CSMessageWrapper, while subscriptions write
 * GROUP_SUBSCRIBE or GROUP_UNSUBSCRIBE frames. A server address must be set before joining, and
 * the send and subscribe methods rely on a prior successful join.
 */
package ellatix.clientServerCommunication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.ConnectorFactory;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.ConnectorID;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.NetworkConnector;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Network connector which achieves p2p communication through
 * a server to which multiple clients connect.
 *
 * <br/><br/>
 * To create a {@link ClientConnector}, use the {@link #getConnectorFactory() }
 * to retrieve a {@link ConnectorFactory} instance.
 */
public class ClientConnector extends NetworkConnector {

    static Logger logger = Logger.getLogger(ClientConnector.class);
    /**
     * Same object as the id given to the superclass, kept with its narrower type; it is the third
     * element of the handshake frame.
     */
    final CSConnectorID id;
    private Socket socketToServer;
    /**
     * Assigned only after a successful handshake, so it stays null if joining fails before that
     * point.
     */
    CSCommunicator communicator;
    /**
     * When true, joinUniverseInternal starts a ServerConnector on serverAddress.port before
     * opening the client socket to it.
     */
    private final boolean startServer;


    /**
     *
     * @return a {@link ConnectorFactory} instance which
     * allows for creating the {@link ClientConnector}
     */
    public static final ConnectorFactory getConnectorFactory() {

        // newConnector reads startServer, serverAddress and serverPort from config; if a key is
        // absent, config.get returns null and the following asBoolean, asText or asInt call throws
        // NullPointerException.
        return new ConnectorFactory() {

            // Describes the expected keys with defaults: start a server and connect to localhost
            // on port 9701.
            private final ObjectNode configPattern;
            {
                configPattern = Tools.getObjectMapper().createObjectNode();
                ObjectMapper mapper = Tools.getObjectMapper();

                configPattern.set("startServer", mapper.valueToTree(true));
                configPattern.set("serverAddress", mapper.valueToTree("localhost"));
                configPattern.set("serverPort", mapper.valueToTree(9701));
            }

            @Override
            public NetworkConnector newConnector(UUID uuid, JsonNode config) {

                // Wrapping the UUID in a CSConnectorID satisfies the type check in the
                // constructor.
                ClientConnector connector = new ClientConnector(new CSConnectorID(uuid), config.get("startServer").asBoolean());

                ServerAddress serverAddress = new ServerAddress(config.get("serverAddress").asText(), config.get("serverPort").asInt());
                connector.setServerAddress(serverAddress);
                return connector;
            }
        };
    }

    /**
     * Volatile so isServerRunning can test it before taking serverLock; startServer and stopServer
     * write it while holding the lock.
     */
    private volatile ServerConnector server = null;
    private final Object serverLock = new Object();

    private volatile ServerAddress serverAddress = null;

    /**
     *
     * @param connectorID must be an instance of {@link CSConnectorID}
     */
    public ClientConnector(ConnectorID connectorID, boolean startServer) {
        super(connectorID);
        // Any other ConnectorID subtype is rejected, because the id field and the handshake need a
        // CSConnectorID.
        if (!(connectorID instanceof CSConnectorID))
            throw new IllegalArgumentException("Cannot instantiate ClientConnector for id " + connectorID + " (" + connectorID.getClass() + "): Cannot be cast to CSConnectorID.");
        this.id = (CSConnectorID) connectorID;
        this.startServer = startServer;
    }

    @Override
    protected void joinUniverseInternal() throws IOException {
        // Checked only when assertions are enabled. Otherwise a null address throws
        // NullPointerException below, and the catch block turns that into cleanup and an
        // IOException.
        assert serverAddress != null: "Cannot join universe using null Server";
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            if (startServer) {
                server = new ServerConnector(serverAddress.port);
                server.joinUniverse();
            }

            socketToServer = new Socket(serverAddress.address, serverAddress.port);
            // the client is the one who initiates the communication
            // therefore, when creating the input/output streams, the
            // client creates the output stream first to send the HELLO message
            oos = new ObjectOutputStream(socketToServer.getOutputStream());
            logger.debug("Sending handshake init message to server");
            oos.writeObject(new Serializable[]{CSMessageDescriptor.HANDSHAKE, null, id});
            // then the input stream reads the reply
            ois = new ObjectInputStream(socketToServer.getInputStream());
            // The filter is set before the first readObject, so the handshake reply is filtered as
            // well.
            ois.setObjectInputFilter(CSCommunicator.FILTER);
            Object handshakeReply = ois.readObject();

            if (!(handshakeReply instanceof Serializable[])) {
                logger.error("Expected handshake acknowledgement, received object " + handshakeReply);
                throw new IOException("Handshake failed: received unknown object");
            }

            Serializable[] contents = (Serializable[]) handshakeReply;
            logger.debug("Handshake reply = " + Arrays.toString(contents));
            // An empty reply array throws ArrayIndexOutOfBoundsException here, which is an
            // IndexOutOfBoundsException and so is handled by the cleanup below.
            if (!CSMessageDescriptor.HANDSHAKE.equals(contents[0])) {
                logger.error("Expected handshake acknowledgement, received message " + Arrays.toString(contents));
                throw new IOException("Handshake failed: received " + contents[0] + " message instead of handshake reply");
            }

            // A reply with fewer than three elements throws IndexOutOfBoundsException here and
            // goes through the same cleanup.
            CSConnectorID serverId = (CSConnectorID) contents[2];

            // the handshake has succeeded and thus a CSCommunicator can be built
            communicator = new CSCommunicator(serverId, socketToServer, ois, oos, new CSCommunicator.MessageReceptor() {
                @Override
                public void receive(CSMessageWrapper message) {
                    ClientConnector.this.receiveMessage(message);
                }
            });
            // Starts the reader thread; from this point incoming ELLATIX_MESSAGE frames reach
            // receiveMessage(CSMessageWrapper) on that thread.
            communicator.start();
        } catch (IOException | ClassNotFoundException | NullPointerException | IndexOutOfBoundsException ex) {
            // Closes whichever of the socket and streams were opened, each in its own try so one
            // failure does not skip the others, then leaves the universe and rethrows as an
            // IOException with the original cause.
            logger.error("Failed to join universe, sarting cleanup.", ex);
            try {
                if (socketToServer != null)
                    socketToServer.close();
            } catch (IOException | NullPointerException ex2) {
                logger.debug("Failed to close socket to server: " + ex);
            }
            try {
                if (ois != null)
                    ois.close();
            } catch (IOException | NullPointerException ex2) {
                logger.debug("Failed to close object input stream from server: " + ex);
            }
            try {
                if (oos != null)
                    oos.close();
            } catch (IOException | NullPointerException ex2) {
                logger.debug("Failed to close object output stream from server: " + ex);
            }
            leaveUniverse();
            throw new IOException("Failed to start ClientCommnunicator", ex);
        }
    }

    @Override
    protected void leaveUniverseInternal() {
        // Null when joining failed before the handshake completed.
        if (communicator != null) {
            // Closes the socket and both streams without sending a CLOSE_CONNECTION frame to the
            // server.
            communicator.terminate();
        }
        // Non-null only when this node started a server, either while joining or through
        // startServer.
        if (server != null) {
            server.leaveUniverse();
        }
    }

    @Override
    protected void sendMessageToGroupInternal(EllaTixMessage message) throws IOException {
        logger.trace("Sending message " + message);
        CSMessageWrapper wrapper = new CSMessageWrapper(message);
        // The null middle slot is the text field of the three-part frame. sendObject returns
        // quietly if the communicator is already terminated, and if a write fails it terminates
        // the communicator and rethrows.
        communicator.sendObject(new Serializable[] {CSMessageDescriptor.ELLATIX_MESSAGE, null, wrapper});
        logger.trace("Message sent");
    }

    @Override
    protected void sendMessageToNodeInternal(EllaTixMessage message) throws IOException {
        // Direct and group messages use the same frame; only the receiver id inside the wrapper
        // differs. A receiver that is not a CSConnectorID is logged and the message is dropped.
        if (!(message.receiver instanceof CSConnectorID)) {
            logger.error("Failed to cast message receiver to CSConnectorID! Aborting sending");
            return;
        }
        logger.trace("Sending message " + message);
        CSMessageWrapper wrapper = new CSMessageWrapper(message);
        communicator.sendObject(new Serializable[] {CSMessageDescriptor.ELLATIX_MESSAGE, null, wrapper});
        logger.trace("Message sent");
    }

    @Override
    public void startReceivingFromGroup(GroupConnectorID groupId) {
        logger.debug("Subscribing to group " + groupId);
        try {
            communicator.sendObject(new Serializable[] {CSMessageDescriptor.GROUP_SUBSCRIBE, null, groupId});
            logger.debug("Started receiving from group " + groupId + " using communicator " + communicator);
        } catch (IOException ex) {
            logger.warn("Failed to send Group subscribe request to group " + groupId);
            // A failed write has already terminated the communicator and closed its socket, so
            // this check normally fails and the node leaves the universe.
            if (!communicator.reviewConnection()) {
                logger.error("Connection to server failed! Leaving universe.");
                leaveUniverse();
            }
        }
    }

    @Override
    public void stopReceivingFromGroup(GroupConnectorID groupId) {
        logger.debug("Unsubscribing from group " + groupId);
        try {
            communicator.sendObject(new Serializable[] {CSMessageDescriptor.GROUP_UNSUBSCRIBE, null, groupId});
        } catch (IOException ex) {
            logger.warn("Failed to send Group unsubscribe request to GID=" + groupId);
            // The same recovery as in startReceivingFromGroup: a closed socket after a failed
            // write leads to leaving the universe.
            if (!communicator.reviewConnection()) {
                logger.error("Connection to server failed! Leaving universe.");
                leaveUniverse();
            }
        }
    }

    public void setServerAddress(ServerAddress address) {
        // Has to be called before joining, because joinUniverseInternal uses it both to start the
        // server and to open the client socket.
        this.serverAddress = address;
    }

    /**
     * Does nothing if a server is already running, so repeated calls start at most one server.
     */
    public void startServer(ServerAddress address) throws IOException {
        synchronized(serverLock) {
            if (server != null) {
                logger.debug("startServer: Server already running, ignoring the call.");
                return;
            }
            if (!(address instanceof ServerAddress))
                throw new IllegalArgumentException("Cannot cast " + address + " (" + address.getClass() + ") to CSServerAddress!");

            try {
                server = new ServerConnector(address.port);
                server.joinUniverse();

            } catch (IOException ex) {
                logger.warn("Failed to start server! Exception = " + ex, ex);
                // stopServer takes serverLock again on the same thread, which Java monitors allow.
                // It resets server to null so a later call can try again.
                stopServer();
                throw ex;
            }
        }
    }

    public void stopServer() {
        synchronized(serverLock) {
            if (server != null)
                server.leaveUniverse();

            // Cleared even when no server was running, so isServerRunning reports false
            // afterwards.
            server = null;
        }
    }

    public boolean isServerRunning() {
        // A lock-free fast path on the volatile field. The second check under the lock handles a
        // concurrent stopServer that clears the field between the first check and the call.
        if (server == null) return false;
        synchronized (serverLock) {
            if (server == null) return false;
            return server.isRunning();
        }
    }

    /**
     * Runs on the communicator's reader thread. A wrapper whose bytes cannot be rebuilt is logged
     * and dropped instead of being delivered.
     */
    public void receiveMessage(CSMessageWrapper wrapper) {
        try {
            receiveMessage(wrapper.getMessage());
        } catch (IOException | ClassNotFoundException ex) {
            logger.error("Failed to rebuild EllaTixMessage from CSMessageWrapper: " + ex);
            if (logger.isDebugEnabled()) {
                // The exception and its stack trace go to standard error only when debug logging
                // is enabled.
                System.err.println(ex);
                ex.printStackTrace(System.err);
            }
        }
    }

    public ServerAddress getServerAddress() {
        return serverAddress;
    }
}
