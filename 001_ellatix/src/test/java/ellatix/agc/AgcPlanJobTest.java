/*
 * Starts two real nodes on one shared port, node a with the "dummy" AGC and node b without one. It
 * then starts a producer of "apples" on a and a consumer on b, and listens on b for plan and stats
 * messages. The test passes when a plan routes the producer to the consumer and the consumer later
 * reports received frames on the port that plan gave it. Both nodes are stopped in finally, and b
 * only if it started.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.Main;
import ellatix.core.Core;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.ultragrid.StatsRecord;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Two nodes, one with "agc": "dummy"; a producer of "apples" on one and a consumer of
 * "apples" on the other (video stand-ins). A plan arrives that sends the producer to the consumer,
 * and the consumer reports frames.
 */
class AgcPlanJobTest {

    /**
     * Fills a factory's fresh template with the content to produce or ask for.
     */
    static ObjectNode template(Core core, String factory, String content) {
        ObjectNode template = core.newApplicationTemplate(factory);
        template.put("content", content);
        return template;
    }

    @Test
    void plannerSendsTheProducerToTheConsumer() throws Exception {
        int port = Universe.freePort();
        Core a = Main.startEllaTix(Universe.config("node-a", true, port, "dummy"));
        Core b = null;
        try {
            b = Main.startEllaTix(Universe.config("node-b", false, port, null));
            final LinkedBlockingQueue<EllaTixMessage> inbox = new LinkedBlockingQueue<>();
            // The listener is attached before the applications start, so no plan or stats message
            // is missed; messages are queued for the test thread.
            b.getConnector().attachMessageListener(new MessageListener() {
                @Override
                public void onMessageArrived(EllaTixMessage message) {
                    inbox.add(message);
                }
            }, MessageType.NEW_PLAN_MESSAGE, StatsRecord.STATS_MESSAGE);
            MediaApplication producer = a.startApplication(template(a, "producer", "apples"));
            MediaApplication consumer = b.startApplication(template(b, "consumer", "apples"));

            PlanElement.Target target = null;
            StatsRecord frames = null;
            long end = System.currentTimeMillis() + 30000;
            // Polls every 100 ms for up to 30 s. Only the first plan naming the consumer is
            // checked, and stats count only after that plan's target is known.
            while (frames == null && System.currentTimeMillis() < end) {
                EllaTixMessage m = inbox.poll(100, TimeUnit.MILLISECONDS);
                if (m != null && m.type.equals(MessageType.NEW_PLAN_MESSAGE) && target == null) {
                    Plan plan = (Plan) m.content[0];
                    if (!plan.get(consumer).isEmpty()) {
                        // The target is kept so that its port can be compared with the port where
                        // the frames arrive.
                        target = DummyAgcLoopThreadTest.assertFeeds(plan, producer, consumer, "127.0.0.1");
                    }
                } else if (m != null && m.type.equals(StatsRecord.STATS_MESSAGE) && target != null) {
                    StatsRecord r = (StatsRecord) m.content[0];
                    // Only a "stats RECV" line from the consumer itself counts as frames arriving.
                    if (r.appUuid.equals(consumer.getUuid()) && r.line.startsWith("stats RECV")) {
                        frames = r;
                    }
                }
            }
            assertNotNull(target, "no plan for the consumer");
            assertNotNull(frames, "no frames at the consumer");
            // The frames must arrive on the port the plan told the producer to send to.
            assertEquals(target.port, frames.port);
        } finally {
            if (b != null) {
                b.stop();
            }
            a.stop();
        }
    }
}
