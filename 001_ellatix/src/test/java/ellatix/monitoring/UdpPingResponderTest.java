package ellatix.monitoring;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class UdpPingResponderTest {

    /** Sends until a reply comes, as the responder binds its port only once its thread runs. */
    static byte[] echo(DatagramSocket client, byte[] payload) throws Exception {
        DatagramPacket reply = new DatagramPacket(new byte[1000], 1000);
        for (int attempt = 0; ; attempt++) {
            client.send(new DatagramPacket(payload, payload.length, InetAddress.getLoopbackAddress(), UdpPingResponder.PORT));
            try {
                client.receive(reply);
                break;
            } catch (SocketTimeoutException ex) {
                if (attempt == 20) {
                    throw ex;
                }
            }
        }
        assertEquals(UdpPingResponder.PORT, reply.getPort(), "the reply comes from the responder's port");
        return Arrays.copyOfRange(reply.getData(), reply.getOffset(), reply.getOffset() + reply.getLength());
    }

    @Test
    void echoesEveryDatagramUntilTerminated() throws Exception {
        try (DatagramSocket probe = new DatagramSocket(UdpPingResponder.PORT)) {
            // the port is free
        } catch (SocketException ex) {
            Assumptions.abort("UDP port " + UdpPingResponder.PORT + " is taken on this host");
        }
        UdpPingResponder responder = new UdpPingResponder();
        responder.start();
        try (DatagramSocket client = new DatagramSocket()) {
            client.setSoTimeout(100);
            assertArrayEquals(UdpPingResponder.TEST_BYTES, echo(client, UdpPingResponder.TEST_BYTES));
            assertArrayEquals(new byte[]{1, 2, 3}, echo(client, new byte[]{1, 2, 3}));
        } finally {
            responder.terminate();
        }
        responder.join(2000);
        assertFalse(responder.isAlive());
        new DatagramSocket(UdpPingResponder.PORT).close();
    }

    @Test
    void aTakenPortEndsTheResponderQuietly() throws Exception {
        DatagramSocket holder;
        try {
            holder = new DatagramSocket(UdpPingResponder.PORT);
        } catch (SocketException ex) {
            holder = null; // another program holds it, which serves as well
        }
        try {
            UdpPingResponder responder = new UdpPingResponder();
            responder.start();
            responder.join(2000);
            assertFalse(responder.isAlive());
            responder.terminate();
        } finally {
            if (holder != null) {
                holder.close();
            }
        }
    }
}
