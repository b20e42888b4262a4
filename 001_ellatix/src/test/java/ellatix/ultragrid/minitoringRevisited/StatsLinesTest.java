package ellatix.ultragrid.minitoringRevisited;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.monitoring.transmissions.ReceiverToken;
import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.ultragrid.UltraGridConsumerApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class StatsLinesTest {

    static String recv(long bufferId, long received) {
        return "stats RECV bufferId " + bufferId + " expectedPackets " + bufferId + " receivedPackets " + received
                + " expectedBytes " + bufferId * 8192 + " receivedBytes " + received * 8192 + " isCorrupted 0 isDisplayed " + received
                + " timestamp 1700000000" + bufferId + " nanoPerFrameDecompress 51000 nanoPerFrameExpected 33333333 reportedFrames " + received;
    }

    @Test
    void statsLinesAreReadTokenByToken() {
        ReceiverStatsLine r = new ReceiverStatsLine(recv(12, 11));
        assertEquals(12, r.bufferId);
        assertEquals(170000000012L, r.timestamp);
        assertEquals(Arrays.asList(12L, 11L, 98304L, 90112L, 0L, 11L, 51000L, 33333333L, 11L), Arrays.asList(r.packetsExpected,
                r.packetsReceived, r.bytesExpected, r.bytesReceived, r.framesCorrupted, r.framesDisplayed,
                r.nanoPerFrameDecompress, r.nanoPerFrameExpected, r.framesReported));

        SenderStatsLine s = new SenderStatsLine("stats SEND [::1]:6012 bufferId 7 droppedFrames 1 nanoPerFrameActual 33400000"
                + " nanoPerFrameExpected 33333333 sendBytesTotal 57344 timestamp 1700000000000 compressMillis 2");
        assertEquals(7, s.bufferId);
        assertEquals(1700000000000L, s.timestamp);
        assertEquals(Arrays.asList(1L, 33400000L, 33333333L, 57344L, 2L),
                Arrays.asList(s.framesDropped, s.nanoPerFrameSend, s.nanoPerFrameExprected, s.sentBytes, s.nanoPerFrameCompress));
    }

    @Test
    void aReceiverTransmissionIsReportedOnceMatureAndEndsOnAStreamEvent() throws Exception {
        UltraGridConsumerApplication app = new UltraGridConsumerApplication(UUID.randomUUID(), UUID.randomUUID(), "viewer", "cam",
                UltraGridConsumerApplication.Priority.MEDIUM, Collections.<String, String>emptyMap());
        ModuleListener module = ModuleListener.newConsumerListener(app);
        List<TransmissionEvent> events = new ArrayList<>(module.receiveLine(null, "command receiver-port 6012"));
        events.addAll(module.receiveLine(null, recv(1, 1)));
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
}
