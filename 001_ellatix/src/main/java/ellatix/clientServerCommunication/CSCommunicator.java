package ellatix.clientServerCommunication;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * One per connection. Its thread reads frames of the form [CSMessageDescriptor, text, payload]
 * until it is terminated, and the instance lock serializes all writes.
 */
class CSCommunicator extends Thread {

    static Logger logger = Logger.getLogger(CSCommunicator.class);

    /**
     * Set on every stream that reads from a peer: accepts only what messages carry, that is the
     * program's own classes, the JDK's values and collections, and exceptions (a responder's
     * exception travels back as its reply).
     */
    static final ObjectInputFilter FILTER = new ObjectInputFilter() {
        private final ObjectInputFilter allowed = ObjectInputFilter.Config.createFilter(
                "ellatix.**;java.lang.*;java.util.*;java.math.BigInteger;java.math.BigDecimal;java.io.Serializable;!*");

        @Override
        public Status checkInput(FilterInfo info) {
            // Exception classes pass whatever their package, because a reply may carry one.
            // Everything else must match the pattern, and the trailing !* rejects the rest. A
            // rejection makes readObject throw InvalidClassException, an IOException, which ends
            // the read loop.
            return info.serialClass() != null && Throwable.class.isAssignableFrom(info.serialClass()) ? Status.ALLOWED : allowed.checkInput(info);
        }
    };

    public final CSConnectorID remoteId;
    private final Socket socket;
    final ObjectInputStream ois;
    final ObjectOutputStream oos;
    final MessageReceptor receptor;

    final AtomicBoolean terminated = new AtomicBoolean(false);
    private long messageId = 0;

    public CSCommunicator(CSConnectorID remoteId, Socket socket, ObjectInputStream ois, ObjectOutputStream oos, MessageReceptor receptor) {
        super("CS Communicator for " + remoteId);
        if (socket == null || ois == null || oos == null)
            throw new NullPointerException("Cannot create ClientCommunicator with null arguments! (" + socket + ", " + ois + ", " + oos + ")");
        this.remoteId = remoteId;
        this.socket = socket;
        this.ois = ois;
        this.oos = oos;
        this.receptor = receptor;
    }

    /**
     * Reads incoming messages from the input stream.
     * Once a message is received, it is passed to {@link #receiveMessage(Serializable[])}
     * to process.
     *
     * Once the connection is closed, terminates the connector.
     */
    @Override
    public void run() {
        try {
            while (!terminated.get()) {
                try {
                    logger.debug(remoteId + ": Reading object");
                    Object o;
                    o = ois.readObject();
                    // This is checked only after a whole object has been read, and it only logs;
                    // nothing is rejected.
                    if (ois.available() > 10_000_000) {
                        logger.warn("There is over 10Mb available to read");
                        if (logger.isDebugEnabled()) {
                            logger.debug("Stack trace:");
                            for (StackTraceElement el: Thread.currentThread().getStackTrace()) {
                                logger.debug(el);
                            }
                        }
                    }
                    logger.debug(remoteId + ": Object read " + o);
                    // Anything but an array breaks the protocol, so the socket is closed and the
                    // thrown IOException ends the loop.
                    if (!(o instanceof Serializable[])) {
                        logger.warn("Received an unknown message of class " + o.getClass() + " (expected Serializable[]). Message = " + o);
                        socket.close();
                        throw new IOException();
                    }
                    Serializable[] content = (Serializable[]) o;

                    // A wrong first element is only logged. The frame is still passed on and ends
                    // up as an unhandled message.
                    if (!(content[0] instanceof CSMessageDescriptor))
                        logger.warn("Received message with broken signature: Expected CSMessageDescriptor, received " + content[0].getClass());

                    logger.debug("Received message " + Arrays.toString(content));

                    receiveMessage(content);

                } catch (IOException ex) {
                    logger.debug("Caught an IOException within read cycle! Closing connection. Ex=" + ex);
                    terminate();
                    return;
                } catch (ClassNotFoundException ex) {
                    // An unknown class does not end the connection; the loop goes on to read the
                    // next frame.
                    logger.error("Received unknown object!" + ex, ex);
                }
            }
        } catch (IllegalStateException ex) {
            logger.debug("Message receiving thread encountered state " + ex, ex);
        } finally {
            logger.info("Message receiving thread terminating");
            terminate();
        }
    }

    /**
     * Terminates the socket connection to client with approriate message.
     *
     * @param message message to be sent with the connection termination message
     */
    public final synchronized void terminate(String message) {
        try {
            // The null third slot keeps the three-element frame layout. A failed write is ignored,
            // because the connection is closed right after either way.
            oos.writeObject(new Serializable[] {CSMessageDescriptor.CLOSE_CONNECTION, message, null});
        } catch (IOException | NullPointerException ex) {
            logger.debug("Failed to close socket: " + ex);
        }
        terminate();
    }

    /**
     * Terminates this ClientCommunicator without notifying the client.
     */
    public final synchronized void terminate() {
        // getAndSet makes repeated or concurrent calls harmless, since only the first caller goes
        // on to close anything.
        boolean wasTerminated = terminated.getAndSet(true);
        logger.debug("Terminating CSConnector " + this);
        if (wasTerminated) return;

        try {
            socket.close();
        } catch (IOException | NullPointerException ex) {
            logger.debug("Failed to close socket for " + remoteId + ": " + ex);
        }
        try {
            ois.close();
        } catch (IOException | NullPointerException ex) {
            logger.debug("Failed to close object input stream for " + remoteId + ": " + ex);
        }
        try {
            oos.close();
        } catch (IOException | NullPointerException ex) {
            logger.debug("Failed to close object output stream for " + remoteId + ": " + ex);
        }
        // Closing the socket above, not this interrupt, is what makes a blocked socket read fail.
        interrupt();
    }

    /**
     * Sends the message through the output stream.
     *
     * @param object message object to be sent
     */
    public synchronized void sendObject(Serializable object) throws IOException {
        if (logger.isDebugEnabled())
            logger.debug("Sending message " + (object instanceof Object[] ? Arrays.toString((Object[]) object) : object) + " to node " + receptor);
        // After termination a send is dropped silently, so the caller gets no exception.
        if (terminated.get()) {
            logger.trace("Attempting to send message through a closed Communicator! (remote id=" + remoteId + ") Send aborted");
            return;
        }
        try {
            // the output stream is global for each ClientCommuniocator instance
            // hence, the lock for the entire ClientCommunicator ensures that
            // the access will only be one at a time
            oos.writeUnshared(object);
            // writeUnshared only copies the top array, and nested objects still fill the stream's
            // handle table. Resetting clears that table so neither side keeps old objects.
            // messageId is read before the increment, so resets follow messages 1, 101, 201, and
            // so on.
            if (messageId++ % 100 == 0)
                oos.reset();
        } catch (IOException ex) {
            // A failed write closes the whole connection before the exception reaches the caller.
            writeFailed();
            throw ex;
        }
    }

    /**
     * Called when a write fails: terminates the connection.
     */
    void writeFailed() {
        logger.debug("Socket closed! Terminating connection to " + this);
        terminate();
    }

    /**
     * Processes the message in the format [messageHeader, messageText, messageContent]
     * according to communication protocol.
     *
     * @param content decoded message data
     */
    final void receiveMessage(Serializable[] content) {
        logger.debug("Received message " + Arrays.asList(content));
        // This method is final, so a CLOSE frame always terminates, whatever a subclass does in
        // receiveMessageInternal.
        if (CSMessageDescriptor.CLOSE_CONNECTION.equals(content[0])) {
            // recieve message in format [CSMessageDescriptor.CLOSE_CONNECTION, info, null]
            logger.info("Remote side closing connection. Message: " + content[1]);
            terminate();
            return;
        }

        receiveMessageInternal(content);
    }

    /**
     * Internal incoming message processing method overriddable by subclasses.
     * @param content decoded message content
     */
    void receiveMessageInternal(Serializable[] content) {
        if (CSMessageDescriptor.ELLATIX_MESSAGE.equals(content[0])) {
            // For ELLATIX_MESSAGE frames the third slot must hold a CSMessageWrapper.
            CSMessageWrapper message = (CSMessageWrapper) content[2];
            receptor.receive(message);
        } else {
            logger.warn("Received unhandled message: " + content[0] + ": " + content[1]);
        }
    }

    /**
     * Checks the connection status by looking at whether the socket is still open.
     *
     * @return <code>true</code> when the connection is OK, <code>false</code> otherwise
     */
    boolean reviewConnection() {
        // This only tells whether this side has closed the socket. A peer that went away is not
        // detected here.
        return !socket.isClosed();
    }

    interface MessageReceptor {
        public void receive(CSMessageWrapper message);
    }
}
