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
            IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> loop.doMatch());
            assertEquals("No distributor available", ex.getMessage());

            HdRumDistributorApplication jimmy = c.distributor("jimmy");
            u.announce(c);
            Plan plan = loop.doMatch();

            assertEquals(jimmy.getUuid(), plan.get(apples).get(0).getTarget().uuid);
            PlanElement.Target toJimmy = DummyAgcLoopThreadTest.assertFeeds(plan, apples, jimmy, "127.0.0.2");
            PlanElement.Target toBasket = DummyAgcLoopThreadTest.assertFeeds(plan, jimmy, appleBasket, "127.0.0.2");
            assertTrue(plan.get(pearBasket).isEmpty());
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));

            // the next round keeps the streams on their ports
            loop.currentPlan = plan;
            Plan next = loop.doMatch();
            assertEquals(toJimmy, DummyAgcLoopThreadTest.assertFeeds(next, apples, jimmy, "127.0.0.2"));
            assertEquals(toBasket, DummyAgcLoopThreadTest.assertFeeds(next, jimmy, appleBasket, "127.0.0.2"));
        }
    }
}
