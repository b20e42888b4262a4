/*
 * Runs a whole node end to end: a Core with a local server and producer, consumer and distributor
 * factories pointing at programs under stubs/. It starts a producer and a consumer on content
 * "cam", broadcasts a plan that sends the producer to the consumer's port, and then watches the
 * published StatsRecord messages. The test passes when the consumer reports at least ten displayed
 * frames on the planned port, the producer reports sending to that consumer and port, and stopping
 * both applications leaves no stubs/ process running. The core is stopped in the finally block
 * even if an assertion fails.
 */
package ellatix.ultragrid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.Tools;
import ellatix.ultragrid.minitoringRevisited.ReceiverStatsLine;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A node with the stand-ins of stubs/: a plan sending a producer to a consumer's port makes
 * the consumer's published stats show the frames arriving.
 */
class UltraGridNodeTest {

    @Test
    void aPlanSendsTheProducerToTheConsumerAndStoppingEndsTheProcesses() throws Exception {
        // Binding port 0 lets the system pick a free TCP port, and closing the socket right away
        // frees that port for the core's server.
        int serverPort;
        try (ServerSocket s = new ServerSocket(0)) {
            serverPort = s.getLocalPort();
        }
        // Picks a free UDP port for the video stream in the same way.
        int videoPort;
        try (DatagramSocket s = new DatagramSocket(0)) {
            videoPort = s.getLocalPort();
        }
        // Every factory key in this configuration must match the name passed to the matching
        // factory constructor below, or that factory finds no settings.
        Core core = Core.startCore(Tools.fromString("{\"name\": \"ug-node\","
                + " \"interfaces\": [{\"name\": \"lo\", \"address\": \"127.0.0.1\", \"subnet\": \"local\", \"bandwidth\": 1000}],"
                + " \"connector\": {\"startServer\": true, \"serverAddress\": \"localhost\", \"serverPort\": " + serverPort + "},"
                + " \"factories\": {\"producer\": {\"path\": \"stubs/uv\", \"arguments\": \"\", \"video\": \"testcard:64:64:30:UYVY\"},"
                + " \"consumer\": {\"path\": \"stubs/uv\", \"arguments\": \"\", \"video\": \"sdl\"},"
                + " \"distributor\": {\"path\": \"stubs/hd-rum-transcode\", \"arguments\": \"8M\"}}}"),
                ClientConnector.getConnectorFactory());
        try {
            core.addApplicationFactory(new UltraGridProducerFactory("producer", core));
            core.addApplicationFactory(new UltraGridConsumerFactory("consumer", core));
            core.addApplicationFactory(new HdRumFactory("distributor", core));
            final LinkedBlockingQueue<StatsRecord> stats = new LinkedBlockingQueue<>();
            // The first content item of each stats message is cast to StatsRecord and queued for
            // the polling loop.
            core.getConnector().attachMessageListener(m -> stats.add((StatsRecord) m.content[0]), StatsRecord.STATS_MESSAGE);

            ObjectNode producerConfig = core.newApplicationTemplate("producer");
            producerConfig.put("content", "cam");
            MediaApplication producer = core.startApplication(producerConfig);
            ObjectNode consumerConfig = core.newApplicationTemplate("consumer");
            consumerConfig.put("content", "cam");
            MediaApplication consumer = core.startApplication(consumerConfig);

            // The plan describes one link from both ends: the producer gets a target at the
            // consumer's UUID and videoPort with video-compress none, and the consumer gets the
            // producer as predecessor at the same address and port.
            Plan plan = new Plan.PlanBuilder()
                    .add(new PlanElement.PlanElementBuilder(producer.getUuid(), "cam")
                            .addTarget(consumer.getUuid(), "127.0.0.1", videoPort, Collections.singletonMap("video-compress", "none"))
                            .buildPlanElement())
                    .add(new PlanElement.PlanElementBuilder(consumer.getUuid(), "cam")
                            .setPredecessor(producer.getUuid(), "127.0.0.1", videoPort).buildPlanElement())
                    .getPlan();
            core.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NEW_PLAN_MESSAGE, plan), GroupConnectorID.ALL_NODES);

            StatsRecord received = null;
            StatsRecord sent = null;
            long deadline = System.currentTimeMillis() + 15_000;
            // Runs until both records are found or 15 seconds pass. Consumer records with fewer
            // than ten displayed frames are skipped, and each later producer record replaces the
            // earlier one.
            while ((received == null || sent == null) && System.currentTimeMillis() < deadline) {
                StatsRecord r = stats.poll(500, TimeUnit.MILLISECONDS);
                if (r != null && r.appUuid.equals(consumer.getUuid()) && new ReceiverStatsLine(r.line).framesDisplayed >= 10) {
                    received = r;
                } else if (r != null && r.appUuid.equals(producer.getUuid())) {
                    sent = r;
                }
            }
            assertTrue(received != null, "the consumer reports frames arriving");
            assertEquals(videoPort, received.port);
            assertTrue(sent != null, "the producer reports frames sent");
            assertEquals(consumer.getUuid(), sent.targetUuid);
            assertEquals(videoPort, sent.port);

            assertTrue(core.stopApplication(producer.getUuid()));
            assertTrue(core.stopApplication(consumer.getUuid()));
            // Looks at every descendant of this JVM, so a process left behind by either stop fails
            // the test.
            assertEquals(0, ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains("stubs/")).count(),
                    "stopping each application ends its process");
        } finally {
            core.stop();
        }
    }
}
