/*
 * Relays serialized message frames between the clients of a client-server universe over TCP
 * sockets. A daemon thread accepts connections and runs a handshake on each, swapping connector
 * ids; the client is then put in the id map, subscribed to the all-nodes group and given a reader
 * thread of its own. Each reader dispatches frames by the descriptor in slot 0, with the payload
 * in slot 2, either routing wrapped messages through the shared client and group maps or changing
 * its own subscriptions. When a reader ends, its client is taken out of both maps.
 */
package ellatix.clientServerCommunication;

import ellatix.core.p2p.GroupConnectorID;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

/**
 * The server of a client-server universe: clients connect to it, subscribe
 * to groups, and it routes each wrapped message by its receiver to every
 * subscriber of a group or to a single client, without unwrapping it.
 * Every client is subscribed to {@link GroupConnectorID#ALL_NODES} when it connects.
 */
public class ServerConnector {

    static Logger logger = Logger.getLogger(ServerConnector.class);
    /**
     * Milliseconds each handshake read may block; since the handshake runs on the accept thread,
     * this also bounds how long one silent connection delays further accepts.
     */
    private static final int HANDSHAKE_TIMEOUT = 5000;

    /**
     * A fresh random id per server instance, returned to every client in the handshake reply.
     */
    final CSConnectorID id = new CSConnectorID(UUID.randomUUID());
    private final int port;
    private volatile ServerSocket serverSocket;
    private volatile boolean running = false;
    private final Map<CSConnectorID, ClientCommunicator> clients = new ConcurrentHashMap<>();
    /**
     * Group sets are copy-on-write, so route can iterate them while reader threads change
     * subscriptions.
     */
    private final Map<GroupConnectorID, Set<ClientCommunicator>> groups = new ConcurrentHashMap<>();

    public ServerConnector(int port) {
        this.port = port;
    }

    public void joinUniverse() throws IOException {
        // If binding the port fails, running stays false and no thread is started.
        serverSocket = new ServerSocket(port);
        running = true;
        Thread acceptThread = new Thread("Server connector accept thread, port " + port) {
            @Override
            public void run() {
                while (running) {
                    try {
                        accept(serverSocket.accept());
                    } catch (IOException ex) {
                        // leaveUniverse clears running before closing the socket, so the exception
                        // that ends the blocked accept is not logged and the loop exits.
                        if (running) {
                            logger.warn("Failed to accept client: " + ex);
                        }
                    }
                }
            }
        };
        acceptThread.setDaemon(true);
        acceptThread.start();
        logger.info("Server started on port " + port);
    }

    private void accept(Socket socket) {
        try {
            socket.setSoTimeout(HANDSHAKE_TIMEOUT);
            ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
            // Set before the first readObject, so the filter covers every object on this stream,
            // the handshake included.
            ois.setObjectInputFilter(CSCommunicator.FILTER);
            Object hello = ois.readObject();
            // A frame shorter than three elements throws an index exception here, which the catch
            // below treats as a failed handshake.
            if (!(hello instanceof Serializable[]) || !CSMessageDescriptor.HANDSHAKE.equals(((Serializable[]) hello)[0])
                    || !(((Serializable[]) hello)[2] instanceof CSConnectorID)) {
                logger.warn("Expected handshake, received " + (hello instanceof Object[] ? Arrays.toString((Object[]) hello) : hello) + "; closing connection");
                socket.close();
                return;
            }
            CSConnectorID clientId = (CSConnectorID) ((Serializable[]) hello)[2];
            ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
            oos.writeObject(new Serializable[]{CSMessageDescriptor.HANDSHAKE, null, id});
            oos.flush();
            // From here on reads block without limit; the timeout covers only the handshake.
            socket.setSoTimeout(0);
            ClientCommunicator communicator = new ClientCommunicator(clientId, socket, ois, oos);
            // A reconnect with the same id replaces the old entry, and remove drops an entry only
            // while it still maps to the ending communicator, so the old connection's end keeps
            // the new one. Starting the reader after registering means a connection that ends at
            // once cannot be removed before it was put.
            clients.put(clientId, communicator);
            subscribe(communicator, GroupConnectorID.ALL_NODES);
            communicator.start();
            logger.debug("Client " + clientId + " connected");
        } catch (IOException | ClassNotFoundException | RuntimeException ex) {
            logger.warn("Handshake with " + socket + " failed: " + ex);
            try {
                socket.close();
            } catch (IOException ex2) {
                logger.debug("Failed to close socket: " + ex2);
            }
        }
    }

    private void subscribe(ClientCommunicator client, GroupConnectorID group) {
        // putIfAbsent makes concurrent first subscriptions to one group share one set; a repeated
        // subscription changes nothing.
        groups.putIfAbsent(group, new CopyOnWriteArraySet<ClientCommunicator>());
        groups.get(group).add(client);
    }

    private void route(ClientCommunicator from, CSMessageWrapper wrapper) {
        // One frame is shared by all receivers, and the wrapper travels as received. A group send
        // also reaches the sender when it is subscribed, as every client is to the all-nodes
        // group.
        Serializable[] frame = new Serializable[]{CSMessageDescriptor.ELLATIX_MESSAGE, null, wrapper};
        if (wrapper.receiver instanceof GroupConnectorID) {
            Set<ClientCommunicator> subscribers = groups.get(wrapper.receiver);
            // A group nobody subscribed to drops the message silently, unlike an unknown single
            // receiver.
            if (subscribers != null) {
                for (ClientCommunicator client : subscribers) {
                    send(client, frame);
                }
            }
        } else {
            ClientCommunicator client = clients.get(wrapper.receiver);
            if (client == null) {
                logger.warn("Message from " + from.remoteId + " to unknown receiver " + wrapper.receiver + " dropped");
            } else {
                send(client, frame);
            }
        }
    }

    private void send(ClientCommunicator client, Serializable[] frame) {
        try {
            client.sendObject(frame);
        } catch (IOException ex) {
            logger.debug("Failed to send message to " + client.remoteId + ": " + ex);
        }
    }

    private void remove(ClientCommunicator client) {
        clients.remove(client.remoteId, client);
        for (Set<ClientCommunicator> subscribers : groups.values()) {
            subscribers.remove(client);
        }
        logger.debug("Client " + client.remoteId + " dropped");
    }

    public void leaveUniverse() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ex) {
            logger.debug("Failed to close server socket: " + ex);
        }
        // Terminated readers run remove concurrently; the maps are cleared afterwards whatever
        // they left.
        for (ClientCommunicator client : clients.values()) {
            client.terminate("Server shutting down");
        }
        clients.clear();
        groups.clear();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * The server's end of the connection to one client.
     */
    private class ClientCommunicator extends CSCommunicator {

        ClientCommunicator(CSConnectorID remoteId, Socket socket, ObjectInputStream ois, ObjectOutputStream oos) {
            super(remoteId, socket, ois, oos, null);
        }

        /**
         * A failed write does not end the connection: the reader still routes what the client
         * has sent, and drops the client when its input ends.
         */
        @Override
        void writeFailed() {
        }

        @Override
        public void run() {
            try {
                super.run();
            } finally {
                remove(this);
            }
        }

        @Override
        void receiveMessageInternal(Serializable[] content) {
            if (CSMessageDescriptor.ELLATIX_MESSAGE.equals(content[0])) {
                route(this, (CSMessageWrapper) content[2]);
            } else if (CSMessageDescriptor.GROUP_SUBSCRIBE.equals(content[0])) {
                subscribe(this, (GroupConnectorID) content[2]);
            } else if (CSMessageDescriptor.GROUP_UNSUBSCRIBE.equals(content[0])) {
                // Unsubscribing from a group that was never created does nothing.
                Set<ClientCommunicator> subscribers = groups.get((GroupConnectorID) content[2]);
                if (subscribers != null) {
                    subscribers.remove(this);
                }
            } else {
                logger.warn("Received unhandled message from " + remoteId + ": " + content[0] + ": " + content[1]);
            }
        }
    }
}
