package ellatix.monitoring;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Answers the test packets of {@link UdpLinkMonitorImpl}: every datagram received on UDP port
 * {@value #PORT} is sent back to its source from that port. One responder serves all nodes of a
 * host; if the port is already taken, the responder logs it and ends.
 */
class UdpPingResponder extends Thread {
    private static final Logger logger = Logger.getLogger(UdpPingResponder.class);

    /** Port the link monitors send their test packets to. */
    static final int PORT = 9702;

    /** Payload of the test packets. */
    static final byte[] TEST_BYTES = "EllaTix UDP ping".getBytes(StandardCharsets.US_ASCII);

    private final AtomicBoolean terminated = new AtomicBoolean(false);
    /**
     * Written by the responder thread and read by terminate from another thread.
     */
    private volatile DatagramSocket socket = null;

    UdpPingResponder() {
        super("UdpPingResponder");
        setDaemon(true);
    }

    @Override
    public void run() {
        DatagramSocket s;
        try {
            // Binding fails if the port is already held. The thread then ends with socket still
            // null, and terminate only sets the flag.
            s = new DatagramSocket(PORT);
        } catch (SocketException ex) {
            logger.warn("Cannot bind UDP port " + PORT + " (" + ex.getMessage() + "); another responder on this host answers the test packets");
            return;
        }
        socket = s;
        logger.debug("Responding to test packets on UDP port " + PORT);
        byte[] buffer = new byte[UdpLinkMonitorImpl.READ_BUFFER_SIZE];
        while (!terminated.get()) {
            // A new packet each round resets its length to the whole buffer. Receive shrinks a
            // packet's length to the datagram's size, so a reused packet would truncate later,
            // longer datagrams.
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
                logger.trace("Echoing " + packet.getLength() + " bytes to " + packet.getSocketAddress());
                // The received packet already holds the source address and the received length, so
                // it goes back exactly as it came.
                s.send(packet);
            } catch (IOException ex) {
                // Closing the socket in terminate makes receive throw. The flag keeps that
                // expected exception out of the log.
                if (!terminated.get()) {
                    logger.warn("Failed to answer test packet: " + ex);
                }
            }
        }
        s.close();
        logger.debug("UdpPingResponder terminated");
    }

    /**
     * Ends the responder: closing the socket releases the blocked receive.
     */
    public void terminate() {
        // The flag is set before closing, so the loop exits instead of logging the closing
        // exception.
        terminated.set(true);
        DatagramSocket s = socket;
        if (s != null) {
            s.close();
        }
    }
}
