/*
 * Checks the plans DummyAgcLoopThread.doMatch builds from nodes announced to a Universe. A content
 * with one producer and one consumer is sent directly, and one with several consumers goes through
 * a distributor on the producer's node. A content nobody produces leaves its consumer with no
 * receiving port, and producers and distributors nobody needs are marked Inactive. Without any
 * distributor, a producer with more than one consumer leaves all of them Inactive. Every plan
 * built here must also pass PlanValidator against the aggregator's present nodes.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DummyAgcLoopThreadTest {

    /** The consumer's element and the one target sending to it, checked against each other. */
    static PlanElement.Target assertFeeds(Plan plan, MediaApplication sender, MediaApplication consumer, String address) {
        // The consumer must have exactly one element, and that element must name the sender as its
        // predecessor.
        List<PlanElement> pes = plan.get(consumer);
        assertEquals(1, pes.size());
        PlanElement pe = pes.get(0);
        assertEquals(sender.getUuid(), pe.predecessorUuid);
        // getPredecessorPlanElement finds the sender's element and getTarget(pe) picks its target
        // for this consumer, so the check ties both ends of one link together.
        PlanElement.Target t = plan.getPredecessorPlanElement(pe).getTarget(pe);
        assertEquals(address, t.ip);
        // port is boxed so that both sides are compared as Integer values, which matches the
        // element's Integer receivingPort.
        assertEquals(pe.receivingPort, Integer.valueOf(t.port));
        return t;
    }

    /**
     * For each app, its one element must be described "Inactive", with no receiving port and no
     * targets.
     */
    static void assertInactive(Plan plan, MediaApplication... apps) {
        for (MediaApplication app : apps) {
            List<PlanElement> pes = plan.get(app);
            assertEquals(1, pes.size());
            assertEquals("Inactive", pes.get(0).descriptor);
            assertNull(pes.get(0).receivingPort);
            assertTrue(pes.get(0).getTargets().isEmpty());
        }
    }

    @Test
    void directWhenEnoughProducersElseThroughDistributorAndUnknownContentPauses() throws Exception {
        try (Universe u = new Universe()) {
            Universe.FakeNode p = new Universe.FakeNode("p", "127.0.0.1");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.2");
            UltraGridProducerApplication apples = p.producer("apples");
            UltraGridProducerApplication cherries = p.producer("cherries");
            UltraGridProducerApplication plums = p.producer("plums");
            HdRumDistributorApplication nearProducer = p.distributor("near");
            HdRumDistributorApplication far = c.distributor("far");
            UltraGridConsumerApplication appleBasket = c.consumer("apples", "apple basket");
            UltraGridConsumerApplication cherryBasket = c.consumer("cherries", "cherry basket");
            UltraGridConsumerApplication cherryJar = c.consumer("cherries", "cherry jar");
            UltraGridConsumerApplication pearBasket = c.consumer("pears", "pear basket");
            u.announce(p, c);

            DummyAgcLoopThread loop = new DummyAgcLoopThread(u.core);
            // The field is set directly, so the round starts from an empty plan with no earlier
            // ports to carry over.
            loop.currentPlan = Plan.EMPTY_PLAN;
            Plan plan = loop.doMatch();

            // apples: one producer, one consumer, sent directly
            assertFeeds(plan, apples, appleBasket, "127.0.0.2");
            // The producer's single target is the basket itself, with no distributor in between.
            assertEquals(appleBasket.getUuid(), plan.get(apples).get(0).getTarget().uuid);
            // cherries: one producer, two consumers, through the distributor on the producer's node
            assertEquals(nearProducer.getUuid(), plan.get(cherries).get(0).getTarget().uuid);
            assertFeeds(plan, cherries, nearProducer, "127.0.0.1");
            assertFeeds(plan, nearProducer, cherryBasket, "127.0.0.2");
            assertFeeds(plan, nearProducer, cherryJar, "127.0.0.2");
            // pears: nobody produces them, so the consumer gets an element without a port
            assertNull(plan.get(pearBasket).get(0).receivingPort);
            // nobody requests plums and the far distributor is not needed: both are marked Inactive
            assertInactive(plan, plums, far);

            // The plan is validated against the nodes the aggregator currently sees, which are the
            // two announced fake nodes.
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));
            Set<Integer> ports = new HashSet<>();
            for (UUID uuid : new UUID[]{appleBasket.getUuid(), cherryBasket.getUuid(), cherryJar.getUuid()}) {
                ports.add(plan.get(uuid).get(0).receivingPort);
            }
            assertEquals(3, ports.size());
        }
    }

    @Test
    void moreConsumersThanProducersWithoutAnyDistributorAreLeftInactive() throws Exception {
        try (Universe u = new Universe()) {
            Universe.FakeNode p = new Universe.FakeNode("p", "127.0.0.1");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.2");
            UltraGridProducerApplication apples = p.producer("apples");
            UltraGridConsumerApplication basket = c.consumer("apples", "apple basket");
            UltraGridConsumerApplication jar = c.consumer("apples", "apple jar");
            u.announce(p, c);

            DummyAgcLoopThread loop = new DummyAgcLoopThread(u.core);
            loop.currentPlan = Plan.EMPTY_PLAN;
            Plan plan = loop.doMatch();

            // One producer with two consumers and no distributor anywhere: the producer and both
            // consumers end up Inactive, and neither consumer is fed alone.
            assertInactive(plan, apples, basket, jar);
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));
        }
    }
}
