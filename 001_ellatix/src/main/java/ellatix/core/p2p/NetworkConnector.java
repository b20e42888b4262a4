package ellatix.core.p2p;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Connects a node to the universe. Messages go to a group of nodes or to a
 * single node; received messages are handed, in order, to the listeners of
 * their type and to the global listeners on the connector's own delivery
 * thread. A node subscribed to a group also receives the messages it sends
 * to that group.
 */
public abstract class NetworkConnector {

    private static final Logger logger = Logger.getLogger(NetworkConnector.class);

    private final ConnectorID connectorID;
    /**
     * One set per type, created on first attach and never removed.
     */
    private final Map<MessageType, Set<MessageListener>> listeners = new ConcurrentHashMap<>();
    private final Set<MessageListener> globalListeners = new CopyOnWriteArraySet<>();
    /**
     * Unbounded: a slow listener makes messages pile up here, not at the sender.
     */
    private final LinkedBlockingQueue<EllaTixMessage> incoming = new LinkedBlockingQueue<>();
    private final AtomicBoolean left = new AtomicBoolean(false);
    private final Thread deliveryThread;

    protected NetworkConnector(ConnectorID connectorID) {
        this.connectorID = connectorID;
        // A single thread, so listeners get messages in arrival order and never concurrently.
        deliveryThread = new Thread("Message delivery for " + connectorID) {
            @Override
            public void run() {
                try {
                    // Checked before each take. Messages still queued after leaving are never
                    // delivered.
                    while (!left.get()) {
                        deliver(incoming.take());
                    }
                } catch (InterruptedException ex) {
                    // left the universe
                }
            }
        };
        // Daemon, so it does not keep the JVM alive.
        deliveryThread.setDaemon(true);
    }

    protected abstract void joinUniverseInternal() throws IOException;

    protected abstract void leaveUniverseInternal();

    protected abstract void sendMessageToGroupInternal(EllaTixMessage message) throws IOException;

    protected abstract void sendMessageToNodeInternal(EllaTixMessage message) throws IOException;

    public abstract void startReceivingFromGroup(GroupConnectorID groupId);

    public abstract void stopReceivingFromGroup(GroupConnectorID groupId);

    public void joinUniverse() throws IOException {
        // The thread starts before joining, so messages received during the join are delivered. A
        // second call throws, as a thread starts only once.
        deliveryThread.start();
        joinUniverseInternal();
    }

    /**
     * Leaves the universe; later calls do nothing.
     */
    public void leaveUniverse() {
        if (left.getAndSet(true)) {
            return;
        }
        // The interrupt wakes the blocked take.
        deliveryThread.interrupt();
        leaveUniverseInternal();
    }

    public void sendMessageToGroup(EllaTixMessage message, GroupConnectorID group) {
        try {
            // An addressed copy is sent and the caller's message stays unaddressed. Failures are
            // only logged; the caller cannot tell.
            sendMessageToGroupInternal(message.addressed(connectorID, group));
        } catch (IOException ex) {
            logger.error("Failed to send message " + message + " to group " + group, ex);
        }
    }

    public void sendMessageToNode(EllaTixMessage message, ConnectorID node) {
        try {
            sendMessageToNodeInternal(message.addressed(connectorID, node));
        } catch (IOException ex) {
            logger.error("Failed to send message " + message + " to node " + node, ex);
        }
    }

    public void attachMessageListener(MessageListener listener, MessageType... types) {
        for (MessageType type : types) {
            // putIfAbsent then get, so concurrent first attaches for one type share a single set.
            listeners.putIfAbsent(type, new CopyOnWriteArraySet<MessageListener>());
            listeners.get(type).add(listener);
        }
    }

    /**
     * The listener receives every message.
     */
    public void attachGlobalMessageListener(MessageListener listener) {
        globalListeners.add(listener);
    }

    /**
     * Removes the listener from every type it was attached to, and from the global listeners.
     */
    public void detachMessageListener(MessageListener listener) {
        globalListeners.remove(listener);
        for (Set<MessageListener> set : listeners.values()) {
            set.remove(listener);
        }
    }

    /**
     * Queues a received message for delivery to the listeners.
     */
    protected void receiveMessage(EllaTixMessage message) {
        incoming.add(message);
    }

    private void deliver(EllaTixMessage message) {
        // Type listeners run before the global ones.
        Set<MessageListener> typeListeners = listeners.get(message.type);
        if (typeListeners != null) {
            for (MessageListener l : typeListeners) {
                deliver(l, message);
            }
        }
        // A listener attached both to the type and globally receives the message twice.
        for (MessageListener l : globalListeners) {
            deliver(l, message);
        }
    }

    private void deliver(MessageListener listener, EllaTixMessage message) {
        try {
            listener.onMessageArrived(message);
        } catch (RuntimeException ex) {
            // One listener's RuntimeException does not stop delivery to the rest. An Error escapes
            // and ends the delivery thread.
            logger.error("Listener " + listener + " failed on message " + message, ex);
        }
    }
}
