/*
 * Tests how the stats and command lines of the external programs become monitoring data. The two
 * stats line parsers are checked field by field by key. A consumer listener reports a receiver
 * transmission every ten buffers after a pause and stops it on a stream event, and a change of
 * port or target stops the old transmission. A distributor module tracks its ports from the
 * commands it sees. recv and send build lines whose values all derive from the buffer id, so the
 * expected numbers can be computed from it.
 */
package ellatix.ultragrid.minitoringRevisited;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.monitoring.transmissions.ReceiverToken;
import ellatix.monitoring.transmissions.SenderToken;
import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.monitoring.transmissions.TransmissionToken;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StatsLinesTest {

    /**
     * Builds a RECV line where expected packets equal the buffer id, bytes are packets times 8192,
     * and received, displayed and reported frames all equal received. For example, recv(12, 11)
     * gives 98304 expected and 90112 received bytes, and its timestamp text "1700000000" followed
     * by "12" reads as 170000000012.
     */
    static String recv(long bufferId, long received) {
        return "stats RECV bufferId " + bufferId + " expectedPackets " + bufferId + " receivedPackets " + received
                + " expectedBytes " + bufferId * 8192 + " receivedBytes " + received * 8192 + " isCorrupted 0 isDisplayed " + received
                + " timestamp 1700000000" + bufferId + " nanoPerFrameDecompress 51000 nanoPerFrameExpected 33333333 reportedFrames " + received;
    }

    static String send(long bufferId) {
        return "stats SEND 10.0.0.1:6012 bufferId " + bufferId + " droppedFrames 0 nanoPerFrameActual 33400000"
                + " nanoPerFrameExpected 33333333 sendBytesTotal " + bufferId * 8192 + " timestamp 1700000000" + bufferId + " compressMillis 2";
    }

    static UltraGridConsumerApplication consumer() {
        return new UltraGridConsumerApplication(UUID.randomUUID(), UUID.randomUUID(), "viewer", "cam",
                UltraGridConsumerApplication.Priority.MEDIUM, Collections.<String, String>emptyMap());
    }

    /**
     * Collects the tokens of the given events, failing the test if any event is not a
     * TransmissionStopped.
     */
    static List<TransmissionToken> tokens(List<TransmissionEvent> events) {
        List<TransmissionToken> ret = new ArrayList<>();
        for (TransmissionEvent e : events) {
            assertTrue(e instanceof TransmissionStopped);
            ret.add(e.getTransmissionToken());
        }
        return ret;
    }

    @Test
    void statsLinesAreReadTokenByToken() {
        ReceiverStatsLine r = new ReceiverStatsLine(recv(12, 11));
        assertEquals(12, r.bufferId);
        assertEquals(170000000012L, r.timestamp);
        assertEquals(Arrays.asList(12L, 11L, 98304L, 90112L, 0L, 11L, 51000L, 33333333L, 11L), Arrays.asList(r.packetsExpected,
                r.packetsReceived, r.bytesExpected, r.bytesReceived, r.framesCorrupted, r.framesDisplayed,
                r.nanoPerFrameDecompress, r.nanoPerFrameExpected, r.framesReported));

        // A bracketed IPv6 address with colons inside it comes before the key-value fields, which
        // must still be read correctly.
        SenderStatsLine s = new SenderStatsLine("stats SEND [::1]:6012 bufferId 7 droppedFrames 1 nanoPerFrameActual 33400000"
                + " nanoPerFrameExpected 33333333 sendBytesTotal 57344 timestamp 1700000000000 compressMillis 2");
        assertEquals(7, s.bufferId);
        assertEquals(1700000000000L, s.timestamp);
        // compressMillis 2 is expected as 2000000, milliseconds turned into nanoseconds by a
        // factor of one million.
        assertEquals(Arrays.asList(1L, 33400000L, 33333333L, 57344L, 2000000L),
                Arrays.asList(s.framesDropped, s.nanoPerFrameSend, s.nanoPerFrameExprected, s.sentBytes, s.nanoPerFrameCompress));
    }

    @Test
    void aReceiverTransmissionIsReportedOnceMatureAndEndsOnAStreamEvent() throws Exception {
        UltraGridConsumerApplication app = consumer();
        ModuleListener module = ModuleListener.newConsumerListener(app);
        // The receiver-port command sets port 6012, and the assertions expect that port, together
        // with the app's UUID, in the receiver token.
        List<TransmissionEvent> events = new ArrayList<>(module.receiveLine(null, "command receiver-port 6012"));
        events.addAll(module.receiveLine(null, recv(1, 1)));
        // Buffer 1 goes in before a pause of just over a second and buffers 2 to 20 after it; the
        // test then expects exactly two reports, at buffers 10 and 20.
        Thread.sleep(1050);
        for (int id = 2; id <= 20; id++) {
            events.addAll(module.receiveLine(null, recv(id, id)));
        }
        ReceiverToken token = new ReceiverToken.ReceiverTokenImpl(6012, app.uuid);
        assertEquals(2, events.size(), "a report at buffers 10 and 20");
        for (TransmissionEvent e : events) {
            assertTrue(e instanceof ReceiverReport);
            assertEquals(token, e.getTransmissionToken());
        }
        events = module.receiveLine(null, "event RECV stream ended");
        assertEquals(1, events.size());
        assertTrue(events.get(0) instanceof TransmissionStopped);
        assertEquals(token, events.get(0).getTransmissionToken());
    }

    @Test
    void aNewPortOrTargetEndsTheTransmissionToTheOldOne() throws Exception {
        UltraGridConsumerApplication viewer = consumer();
        UltraGridProducerApplication camera = new UltraGridProducerApplication(UUID.randomUUID(), UUID.randomUUID(), "camera", "cam",
                Collections.singletonMap("video-compress", ""));
        ModuleListener receiver = ModuleListener.newConsumerListener(viewer);
        ModuleListener sender = ModuleListener.newProducerListener(camera);
        ModuleListener sender2 = ModuleListener.newProducerListener(camera);
        receiver.receiveLine(null, "command receiver-port 6012");
        for (ModuleListener m : Arrays.asList(sender, sender2)) {
            m.receiveLine(null, "command receiver 10.0.0.1");
            m.receiveLine(null, "command sender-port 6012");
        }
        // Buffer 1 goes in at once and buffer 2 after a pause of just over a second; each listener
        // must then hold a transmission for the changes below to stop.
        for (int id = 1; id <= 2; id++) {
            if (id == 2) {
                Thread.sleep(1050);
            }
            receiver.receiveLine(null, recv(id, id));
            sender.receiveLine(null, send(id));
            sender2.receiveLine(null, send(id));
        }
        List<TransmissionEvent> stopped = new ArrayList<>(receiver.receiveLine(null, "command receiver-port 6016"));
        stopped.addAll(sender.receiveLine(null, "command receiver 10.0.0.2"));
        stopped.addAll(sender2.receiveLine(null, "command sender-port 6016"));
        SenderToken old = new SenderToken.SenderTokenImpl(camera.uuid, "10.0.0.1", 6012);
        assertEquals(Arrays.asList(new ReceiverToken.ReceiverTokenImpl(6012, viewer.uuid), old, old), tokens(stopped));
    }

    @Test
    void theDistributorFollowsTheCommandsItIsSentAndEndsItsTransmissionsWithThePort() throws Exception {
        HdRumDistributorApplication app = new HdRumDistributorApplication(UUID.randomUUID(), UUID.randomUUID(), "distributor",
                Collections.<String, String>emptyMap());
        DistributorModule module = new DistributorModule(app);
        // Every line is given for input port 6200, starting with PORT_START_STRING, and the module
        // maps are then read under that port.
        module.receiveLine(6200, DistributorModule.PORT_START_STRING);
        // Traced against the expected set: 5012 is created, deleted and created again, so it
        // remains. 5016 is created and then given "sock", after which it is gone. 5020 is never
        // created, yet after "recompress" it is in the set.
        module.receiveLine(6200, "command root create-port none 127.0.0.1:5012");
        module.receiveLine(6200, "command root delete-port 127.0.0.1:5012");
        module.receiveLine(6200, "command root create-port none 127.0.0.1:5012");
        module.receiveLine(6200, "command root create-port none 127.0.0.1:5016");
        module.receiveLine(6200, "command port 127.0.0.1:5016 sock");
        module.receiveLine(6200, "command port 127.0.0.1:5020 recompress");
        assertEquals(new HashSet<>(Arrays.asList("127.0.0.1:5012", "127.0.0.1:5020")), module.senderModules.get(6200).keySet());

        ModuleListener receiver = module.receiverModules.get(6200);
        receiver.receiveLine(6200, recv(1, 1));
        Thread.sleep(1050);
        receiver.receiveLine(6200, recv(2, 2));
        // Stopping the application returns exactly one stop, for the receiver on port 6200 with
        // the app's UUID, and none for the sender ports.
        assertEquals(Arrays.asList(new ReceiverToken.ReceiverTokenImpl(6200, app.uuid)),
                tokens(module.receiveLine(6200, "event application stopped")));
    }
}
