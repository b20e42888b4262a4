/*
 * Exercises SimpleAgcLoopThread.doMatch over fake nodes. It refuses to plan without any
 * distributor and routes every produced stream through a distributor. Content nobody produces gets
 * no element, and across rounds a stream keeps the ports it already had. The round helper feeds
 * each plan back as currentPlan, which lets a later round see the ports of the earlier one.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import org.junit.jupiter.api.Test;

class SimpleAgcLoopThreadTest {

    @Test
    void everyStreamGoesThroughTheDistributorAndKeepsItsPorts() throws Exception {
        try (Universe u = new Universe()) {
            Universe.FakeNode p = new Universe.FakeNode("p", "127.0.0.1");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.2");
            UltraGridProducerApplication apples = p.producer("apples");
            UltraGridConsumerApplication appleBasket = c.consumer("apples", "apple basket");
            UltraGridConsumerApplication pearBasket = c.consumer("pears", "pear basket");
            u.announce(p, c);

            SimpleAgcLoopThread loop = new SimpleAgcLoopThread(u.core);
            loop.currentPlan = Plan.EMPTY_PLAN;
            // With no distributor announced, doMatch throws instead of returning a plan.
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> loop.doMatch());
            assertEquals("No distributor available", ex.getMessage());

            HdRumDistributorApplication jimmy = c.distributor("jimmy");
            // Re-announcing c sends its new application list, and announce waits until the
            // aggregator lists all of c's apps, jimmy included.
            u.announce(c);
            Plan plan = loop.doMatch();

            assertEquals(jimmy.getUuid(), plan.get(apples).get(0).getTarget().uuid);
            PlanElement.Target toJimmy = DummyAgcLoopThreadTest.assertFeeds(plan, apples, jimmy, "127.0.0.2");
            PlanElement.Target toBasket = DummyAgcLoopThreadTest.assertFeeds(plan, jimmy, appleBasket, "127.0.0.2");
            // The pear basket gets an empty element list here, whereas DummyAgcLoopThread gives
            // such a consumer an element without a port.
            assertTrue(plan.get(pearBasket).isEmpty());
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));

            // the next round keeps the streams on their ports
            loop.currentPlan = plan;
            Plan next = loop.doMatch();
            // Starting from the first plan, the second round yields targets equal to the first
            // round's, for both the producer link and the distributor link.
            assertEquals(toJimmy, DummyAgcLoopThreadTest.assertFeeds(next, apples, jimmy, "127.0.0.2"));
            assertEquals(toBasket, DummyAgcLoopThreadTest.assertFeeds(next, jimmy, appleBasket, "127.0.0.2"));
        }
    }

    /**
     * Stores each result as the loop's current plan, so the next doMatch starts from it.
     */
    static Plan round(SimpleAgcLoopThread loop) {
        loop.currentPlan = loop.doMatch();
        return loop.currentPlan;
    }

    @Test
    void aDepartedDistributorIsReplacedAndItsConsumerKeepsAPortOfItsOwn() throws Exception {
        try (Universe u = new Universe()) {
            Universe.FakeNode p = new Universe.FakeNode("p", "127.0.0.1");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.2");
            Universe.FakeNode d = new Universe.FakeNode("d", "127.0.0.3");
            UltraGridProducerApplication apples = p.producer("apples");
            UltraGridConsumerApplication basket = c.consumer("apples", "apple basket");
            d.distributor("jimmy");
            d.distributor("joe");
            u.announce(p, c, d);

            SimpleAgcLoopThread loop = new SimpleAgcLoopThread(u.core);
            loop.currentPlan = Plan.EMPTY_PLAN;
            PlanElement before = round(loop).get(basket).get(0);

            // the chosen distributor leaves while the idle one is still new to the plan
            d.apps.removeIf(app -> app.getUuid().equals(before.predecessorUuid));
            u.announce(d);
            // d held jimmy and joe, so after the removal the remaining distributor is the only app
            // left at index 0.
            MediaApplication other = d.apps.get(0);
            // The basket is now fed by the remaining distributor on the same receiving port it had
            // before.
            assertEquals(before.receivingPort, DummyAgcLoopThreadTest.assertFeeds(round(loop), other, basket, "127.0.0.2").port);

            // a later consumer on the basket's node gets another port
            round(loop);
            UltraGridConsumerApplication jar = c.consumer("apples", "apple jar");
            u.announce(c);
            Plan plan = round(loop);
            // The jar sits on the basket's node, so validate also checks that it received a port
            // different from the basket's.
            DummyAgcLoopThreadTest.assertFeeds(plan, other, jar, "127.0.0.2");
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));
        }
    }
}
