package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.agc.plan.aco.AcoPlanManager;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.media.Format;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import org.junit.jupiter.api.Test;

class AcoPlanManagerTest {

    @Test
    void plansTheProducerToTheConsumerOverTheMeasuredLink() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.2");
            UltraGridProducerApplication apples = a.producer("apples");
            UltraGridConsumerApplication appleBasket = b.consumer("apples", "apple basket");
            UltraGridConsumerApplication pearBasket = b.consumer("pears", "pear basket");
            a.linkUp(b);
            b.linkUp(a);
            u.announce(a, b);

            Plan plan = null;
            long end = System.currentTimeMillis() + 5000;
            while ((plan == null || plan.get(appleBasket).isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                plan = manager.getPlan();
            }
            assertNotNull(plan);

            PlanElement.Target t = DummyAgcLoopThreadTest.assertFeeds(plan, apples, appleBasket, "127.0.0.2");
            assertEquals(appleBasket.getUuid(), plan.get(apples).get(0).getTarget().uuid);
            boolean offered = false;
            for (Format f : apples.getFormats()) {
                offered |= f.getName().equals(t.properties.get("video-compress"));
            }
            assertTrue(offered, "format " + t.properties);
            assertTrue(plan.get(pearBasket).isEmpty());
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));
            // nothing changed since, so the same plan comes back
            assertEquals(plan.elements, manager.getPlan().elements);
        }
    }
}
