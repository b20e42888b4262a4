/*
 * Drives AcoPlanManager against a fake network built with Universe: fake nodes carrying producers,
 * consumers and distributors, links measured between them, and announcements sent to the core.
 * Each test polls getPlan until the plan reaches an expected shape or a time limit passes. It then
 * changes the network: an application leaves, a node leaves, a distributor appears or the content
 * mapping changes. It checks that the next plan follows the change. planUntil and settle do the
 * polling, and feeds checks that a consumer gets its stream directly from a given sender. Every
 * test closes its Universe through try-with-resources.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.agc.plan.aco.AcoPlanManager;
import ellatix.agc.plan.aco.AcoPlanner;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.media.Format;
import ellatix.monitoring.ConnectionSet;
import ellatix.monitoring.ConnectivityMonitor;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class AcoPlanManagerTest {

    /**
     * One producer and one consumer over a single link: the consumer's target must use a
     * compression the producer offers, a consumer of unknown content must get nothing, and the
     * plan must pass validation.
     */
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
            // While links are still being measured, getPlan may give null or a plan that leaves
            // the consumer out, so the loop polls every 100 ms for up to 5 s.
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
            // Over this link the uncompressed format "none" is expected to fit and to be chosen.
            assertEquals("none", t.properties.get("video-compress"), "the best format that fits the link");
            assertTrue(plan.get(pearBasket).isEmpty());
            assertTrue(PlanValidator.validate(plan, u.aggregator.getPresentNodes()));
            // nothing changed since, so the same plan comes back
            assertEquals(plan.elements, manager.getPlan().elements);
        }
    }

    /** Polls getPlan until the plan passes the check or 5 s have passed; returns the last plan. */
    private static Plan planUntil(AcoPlanManager manager, Predicate<Plan> done) throws InterruptedException {
        Plan plan = null;
        long end = System.currentTimeMillis() + 5000;
        // A null plan never counts as done, and the last plan is returned even if it never passed,
        // so callers assert on the result themselves.
        while ((plan == null || !done.test(plan)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            plan = manager.getPlan();
        }
        return plan;
    }

    /** Polls getPlan until it keeps returning the same plan (nothing left to plan) or 5 s have passed. */
    private static Plan settle(AcoPlanManager manager) throws InterruptedException {
        Plan last = null;
        Plan plan = manager.getPlan();
        long end = System.currentTimeMillis() + 5000;
        // plan != last compares references, so a plan that is equal but newly built counts as a
        // change and polling goes on; it stops after two reads 200 ms apart give the same object.
        while ((plan == null || plan != last) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            last = plan;
            plan = manager.getPlan();
        }
        return plan;
    }

    /**
     * True only when the receiver has exactly one plan element and its predecessor is the sender,
     * meaning no distributor lies between them; an empty or longer list gives false.
     */
    private static boolean feeds(Plan plan, MediaApplication sender, MediaApplication receiver) {
        List<PlanElement> pes = plan.get(receiver);
        return pes.size() == 1 && sender.getUuid().equals(pes.get(0).predecessorUuid);
    }

    /**
     * Lets a test choose the consumer's UUID and add one extra property, such as ancestor,
     * priority or fixated_path, next to the compressions Universe offers.
     */
    private static UltraGridConsumerApplication consumer(Universe.FakeNode node, UUID uuid, String content, String name, String key, String value) {
        Map<String, String> props = new HashMap<>();
        props.put("video-compress", Universe.COMPRESSIONS);
        props.put(key, value);
        UltraGridConsumerApplication app = new UltraGridConsumerApplication(uuid, node.uuid, name, content,
                UltraGridConsumerApplication.Priority.MEDIUM, props);
        // The application is only added to the node's list; the caller must announce the node
        // before the planner sees it.
        node.apps.add(app);
        return app;
    }

    /**
     * Makes a distributor with a chosen UUID and properties, for example to set its order in the
     * planner's set or to make it a blender; like consumer, it does not announce the node.
     */
    private static HdRumDistributorApplication distributor(Universe.FakeNode node, UUID uuid, String name, Map<String, String> props) {
        HdRumDistributorApplication app = new HdRumDistributorApplication(uuid, node.uuid, name, props);
        node.apps.add(app);
        return app;
    }

    /**
     * Node a holds the distributor that sorts first, and node b holds a second one. After a's
     * distributor is removed and a is announced again, the direct route from producer to basket
     * must still hold.
     */
    @Test
    void aNodeLosingItsDistributorWhileAnotherStaysIsPlanned() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.2");
            UltraGridProducerApplication apples = a.producer("apples");
            Map<String, String> props = Collections.singletonMap("video-compress", "none RTDXT:DXT1");
            // these UUIDs put the leaving distributor first in the planner's distributor set
            HdRumDistributorApplication leaving = distributor(a, new UUID(0, 1), "leaving", props);
            distributor(b, new UUID(0, 2), "staying", props);
            UltraGridConsumerApplication basket = b.consumer("apples", "apple basket");
            a.linkUp(b);
            u.announce(a, b);
            // Waits for the direct route, then asserts it, so a timeout fails at this point.
            assertTrue(feeds(planUntil(manager, p -> feeds(p, apples, basket)), apples, basket));

            a.apps.remove(leaving);
            u.announce(a);
            // The plan is read once, not polled: right after the announcement it must already feed
            // the basket.
            Plan plan = manager.getPlan();
            assertTrue(feeds(plan, apples, basket), "plan " + plan);
        }
    }

    /**
     * The bowl on c asks, through its "ancestor" property, for a route through the hub, and it
     * sorts first among the consumers. Once it leaves, the basket on b, with priority 10, must no
     * longer be routed through the hub.
     */
    @Test
    void aConsumerThatLeftNoLongerSteersThePlan() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode d = new Universe.FakeNode("d", "127.0.0.2");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.3");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.4");
            UltraGridProducerApplication apples = a.producer("apples");
            HdRumDistributorApplication hub = d.distributor("hub");
            // the consumer on c wants its stream through the hub; these UUIDs put it first in the
            // planner's consumer set
            UltraGridConsumerApplication bowl = consumer(c, new UUID(0, 1), "apples", "apple bowl", "ancestor", "hub");
            UltraGridConsumerApplication basket = consumer(b, new UUID(0, 2), "apples", "apple basket", "priority", "10");
            a.linkUp(d);
            a.linkUp(b);
            a.linkUp(c);
            d.linkUp(b);
            d.linkUp(c);
            c.linkUp(b);
            u.announce(a, d, b, c);
            // The result is not asserted; this only waits for the layout through the hub before
            // the bowl is removed.
            planUntil(manager, p -> feeds(p, hub, basket) && feeds(p, hub, bowl));

            // once it has left, the basket is fed straight from the producer
            c.apps.remove(bowl);
            u.announce(c);
            // Polls until the basket is fed straight from the producer, then asserts it so a
            // timeout shows the last plan.
            Plan plan = planUntil(manager, p -> feeds(p, apples, basket));
            assertTrue(feeds(plan, apples, basket), "plan " + plan);
        }
    }

    /**
     * Two consumers and no distributor: every planning run fails, the worker threads it started
     * must end, and once one consumer leaves, the other must be served.
     */
    @Test
    void aRunThatCannotServeEndsItsThreadsAndTheConsumerLeftIsServed() throws Exception {
        try (Universe u = new Universe()) {
            // The threads alive before the manager starts are recorded, so threads started during
            // the test can be told apart later.
            Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.2");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.3");
            UltraGridProducerApplication apples = a.producer("apples");
            UltraGridConsumerApplication basket = b.consumer("apples", "apple basket");
            UltraGridConsumerApplication bowl = c.consumer("apples", "apple bowl");
            a.linkUp(b);
            a.linkUp(c);
            c.linkUp(b);
            u.announce(a, b, c);
            // without a distributor two consumers cannot be served, so every run fails
            Plan plan = settle(manager);
            // With both consumers present, the basket receives nothing.
            assertTrue(plan.get(basket).isEmpty());
            Set<Thread> left = new HashSet<>();
            // Threads that appeared during the test and carry the default executor name prefix
            // "pool-" are taken as planner workers; each must end within 2 s.
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(t) && t.getName().startsWith("pool-")) {
                    left.add(t);
                }
            }
            for (Thread t : left) {
                t.join(2000);
                assertTrue(!t.isAlive(), "planner thread left running: " + t);
            }

            // With the bowl gone, one consumer is left, and a direct route from the producer
            // becomes possible.
            c.apps.remove(bowl);
            u.announce(c);
            plan = planUntil(manager, p -> feeds(p, apples, basket));
            assertTrue(feeds(plan, apples, basket), "plan " + plan);
        }
    }

    /**
     * The content mapping is changed from another thread while a planning run is in progress, and
     * the next plan must use the new mapping.
     */
    @Test
    void aMappingSetWhilePlanningIsPlannedNext() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.2");
            UltraGridProducerApplication apples = a.producer("apples");
            UltraGridConsumerApplication basket = b.consumer("fruit", "fruit basket");
            a.linkUp(b);
            u.announce(a, b);
            settle(manager);

            // another thread maps "fruit" to apples while a plan is being made
            manager.setContentMapping(Collections.<String, String>emptyMap());
            Logger planner = Logger.getLogger(AcoPlanner.class);
            // This log4j appender on AcoPlanner's logger reacts to the first "Running ACO" message
            // logged during planning. It maps "fruit" to apples from a second thread, and done
            // keeps this to a single time.
            AppenderSkeleton hook = new AppenderSkeleton() {
                private boolean done;

                @Override
                protected void append(LoggingEvent event) {
                    if (!done && String.valueOf(event.getMessage()).startsWith("Running ACO")) {
                        done = true;
                        Thread t = new Thread(() -> manager.setContentMapping(Collections.singletonMap("fruit", "apples")));
                        t.start();
                        try {
                            // Joining blocks the planning thread until the mapping has been set,
                            // so the change is certain to land while this run is still going.
                            t.join();
                        } catch (InterruptedException ex) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }

                @Override
                public void close() {
                }

                @Override
                public boolean requiresLayout() {
                    return false;
                }
            };
            planner.addAppender(hook);
            try {
                // The run in progress used the empty mapping, so the basket gets nothing; the
                // appender is removed in finally so it cannot fire during later runs.
                assertTrue(manager.getPlan().get(basket).isEmpty());
            } finally {
                planner.removeAppender(hook);
            }
            Plan plan = manager.getPlan();
            // The next run must pick up the mapping set during the previous one and feed the
            // basket straight from the producer.
            assertTrue(feeds(plan, apples, basket), "plan " + plan);
        }
    }

    /**
     * The network is p to one, one to c, one to two, and two to e. Node two holds a plain
     * distributor and a blender called mixer. Mapping "live" to cam must route the screen on c
     * through first, while the monitor on e keeps its route through second.
     */
    @Test
    void aBlenderOffTheLiveConsumersPathIsPlanned() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode p = new Universe.FakeNode("p", "127.0.0.1");
            Universe.FakeNode one = new Universe.FakeNode("one", "127.0.0.2");
            Universe.FakeNode two = new Universe.FakeNode("two", "127.0.0.3");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.4");
            Universe.FakeNode e = new Universe.FakeNode("e", "127.0.0.5");
            UltraGridProducerApplication cam = p.producer("cam");
            HdRumDistributorApplication first = one.distributor("first");
            HdRumDistributorApplication second = two.distributor("second");
            Map<String, String> blender = new HashMap<>();
            blender.put("video-compress", "none RTDXT:DXT1");
            blender.put("blending", "true");
            distributor(two, UUID.randomUUID(), "mixer", blender);
            UltraGridConsumerApplication screen = c.consumer("live", "live screen");
            UltraGridConsumerApplication monitor = e.consumer("cam", "cam monitor");
            p.linkUp(one);
            one.linkUp(c);
            one.linkUp(two);
            two.linkUp(e);
            u.announce(p, one, two, c, e);
            // Waits until the monitor is served through second before the mapping is set.
            planUntil(manager, plan -> feeds(plan, second, monitor));

            // "live" shows cam; the blender on two is not on the way to the live screen
            manager.setContentMapping(Collections.singletonMap("live", "cam"));
            // Read once right after the mapping changes, so this plan must already cover the live
            // screen.
            Plan plan = manager.getPlan();
            assertTrue(feeds(plan, first, screen), "plan " + plan);
            assertTrue(feeds(plan, second, monitor), "plan " + plan);
        }
    }

    /**
     * Links through one carry the value 5 and links through two carry 1. The basket has
     * fixated_path set, and it must stay on the distributor it got first after a distributor
     * appears on two.
     */
    @Test
    void aConsumerWithFixatedPathKeepsItAfterABetterRouteAppears() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode one = new Universe.FakeNode("one", "127.0.0.2");
            Universe.FakeNode two = new Universe.FakeNode("two", "127.0.0.3");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.4");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.5");
            a.producer("apples");
            HdRumDistributorApplication slow = one.distributor("slow");
            UltraGridConsumerApplication basket = consumer(b, UUID.randomUUID(), "apples", "apple basket", "fixated_path", "true");
            UltraGridConsumerApplication bowl = c.consumer("apples", "apple bowl");
            a.linkUp(one, 5);
            one.linkUp(b, 5);
            one.linkUp(c, 5);
            a.linkUp(two, 1);
            two.linkUp(b, 1);
            two.linkUp(c, 1);
            u.announce(a, one, two, b, c);
            // Waits until both consumers are served through slow, which is the only distributor at
            // first.
            planUntil(manager, p -> feeds(p, slow, basket) && feeds(p, slow, bowl));

            // a distributor on two opens a faster route
            two.distributor("fast");
            u.announce(two);
            // After the network settles with the new distributor, only the fixated basket is
            // checked; the bowl may move.
            Plan plan = settle(manager);
            assertTrue(feeds(plan, slow, basket), "plan " + plan);
        }
    }

    /**
     * In the gap between two plans, a consumer starts on b, the link from a to c is measured
     * again, and c leaves. The next plan must still feed the new basket directly.
     */
    @Test
    void aNodeLeavingWithItsLinkJustUpdatedIsPlanned() throws Exception {
        try (Universe u = new Universe()) {
            AcoPlanManager manager = new AcoPlanManager(u.core, null);
            Universe.FakeNode a = new Universe.FakeNode("a", "127.0.0.1");
            Universe.FakeNode b = new Universe.FakeNode("b", "127.0.0.2");
            Universe.FakeNode c = new Universe.FakeNode("c", "127.0.0.3");
            UltraGridProducerApplication apples = a.producer("apples");
            UltraGridConsumerApplication bowl = c.consumer("apples", "apple bowl");
            a.linkUp(b, 1);
            a.linkUp(c, 1);
            u.announce(a, b, c);
            planUntil(manager, p -> feeds(p, apples, bowl));

            // between two plans: a consumer starts on b, the link to c is measured anew, c leaves
            UltraGridConsumerApplication basket = b.consumer("apples", "apple basket");
            // Announces the new consumer, then clears a's measured connections so that only the
            // new measurements below, with c's link now at 2, go out in a's node update.
            u.announce(b);
            ((ConnectionSet) a.properties.get(ConnectivityMonitor.PROPERTY_NAME)).clear();
            a.linkUp(b, 1);
            a.linkUp(c, 2);
            u.core.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NODE_UPDATE_MESSAGE, a.node()),
                    GroupConnectorID.ALL_NODES);
            // Gives the update half a second to be handled before c's leaving message is sent.
            Thread.sleep(500);
            u.core.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NODE_LEAVING_MESSAGE, c.node()),
                    GroupConnectorID.ALL_NODES);
            long end = System.currentTimeMillis() + 5000;
            // Waits up to 5 s for the aggregator to drop c, then reads the plan once; the basket
            // on b must be fed straight from the producer.
            while (c.isPresentIn(u.aggregator) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            Plan plan = manager.getPlan();
            assertTrue(feeds(plan, apples, basket), "plan " + plan);
        }
    }
}
