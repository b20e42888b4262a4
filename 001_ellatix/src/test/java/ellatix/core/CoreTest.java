/*
 * Runs real cores on localhost with the dummy application factory and observes them from outside.
 * Node updates and leave messages are seen through listeners on the connector. Controller activity
 * is seen through a log4j appender on DummyController's logger that queues each rendered message.
 * The tests check that nodes see each other and each other's applications, that config properties
 * and interfaces are parsed, and that templates pick their factory. They also check that a failed
 * patch is applied again with the next plan and that controllers get only changed patches and stop
 * once. Every started core is recorded in cores and stopped after each test.
 */
package ellatix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.controllers.Controller;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.Tools;
import ellatix.dummyApplication.DummyApplication;
import ellatix.dummyApplication.DummyApplicationFactory;
import ellatix.dummyApplication.DummyController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CoreTest {

    /** Collects what the dummy controllers log: they show started, patched and stopped there. */
    final LinkedBlockingQueue<String> dummyLog = new LinkedBlockingQueue<>();
    /**
     * Forwards the rendered text of every event to dummyLog; it needs no layout and has nothing to
     * release on close.
     */
    final AppenderSkeleton appender = new AppenderSkeleton() {
        @Override
        protected void append(LoggingEvent event) {
            dummyLog.add(event.getRenderedMessage());
        }

        @Override
        public void close() {
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }
    };
    /**
     * Every core started through start is kept here, so tearDown stops it even when a test fails
     * midway.
     */
    final List<Core> cores = new ArrayList<>();
    int port;

    @BeforeEach
    void setUp() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Logger.getLogger(DummyController.class).addAppender(appender);
        // Parsers are set for "gui" as boolean and "site" as string, and "cpu_cores" gets no
        // parser; nodePropertiesAndInterfacesAreReadFromTheConfig shows the results.
        NetworkNode.addPropertyParser("gui", NodePropertyParser.BOOLEAN_PARSER);
        NetworkNode.addPropertyParser("site", NodePropertyParser.STRING_PARSER);
    }

    @AfterEach
    void tearDown() {
        for (Core core : cores) {
            core.stop();
        }
        Logger.getLogger(DummyController.class).removeAppender(appender);
    }

    ObjectNode config(String name, boolean startServer) {
        // Two interfaces in subnets "local" and "lan", and properties that mix a boolean given as
        // text, a string and a number. The dummy factory gets the prefix "DUMMY", which shows up
        // in application names as "DUMMY - <title>".
        return Tools.fromString("{\"name\": \"" + name + "\", \"description\": \"test node\","
                + " \"interfaces\": [{\"name\": \"lo\", \"address\": \"127.0.0.1\", \"subnet\": \"local\", \"bandwidth\": 100},"
                + " {\"name\": \"eth\", \"address\": \"10.0.0.1\", \"subnet\": \"lan\", \"bandwidth\": 1000}],"
                + " \"properties\": {\"gui\": \"true\", \"site\": \"brno\", \"cpu_cores\": 4},"
                + " \"connector\": {\"startServer\": " + startServer + ", \"serverAddress\": \"localhost\", \"serverPort\": " + port + "},"
                + " \"factories\": {\"dummy\": {\"prefix\": \"DUMMY\"}}}");
    }

    Core start(String name, boolean startServer) throws Exception {
        Core core = Core.startCore(config(name, startServer), ClientConnector.getConnectorFactory());
        cores.add(core);
        return core;
    }

    static LinkedBlockingQueue<EllaTixMessage> listen(Core core, MessageType... types) {
        final LinkedBlockingQueue<EllaTixMessage> inbox = new LinkedBlockingQueue<>();
        // Only messages arriving after this call are queued, so listeners are attached right after
        // a core starts.
        core.getConnector().attachMessageListener(new MessageListener() {
            @Override
            public void onMessageArrived(EllaTixMessage message) {
                inbox.add(message);
            }
        }, types);
        return inbox;
    }

    /** Waits for a node update of the named node matching the predicate on its application count. */
    static NetworkNode awaitNode(LinkedBlockingQueue<EllaTixMessage> inbox, String name, int apps) throws InterruptedException {
        // Polls every 100 ms for up to 5 s. Updates of other nodes or with another application
        // count are consumed and dropped, so a later call cannot see them.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            EllaTixMessage m = inbox.poll(100, TimeUnit.MILLISECONDS);
            if (m != null && ((NetworkNode) m.content[0]).getName().equals(name)
                    && ((NetworkNode) m.content[0]).getApplications().size() == apps) {
                return (NetworkNode) m.content[0];
            }
        }
        return null;
    }

    /**
     * Same scheme over the log with a 2 s deadline; lines not starting with prefix are discarded.
     */
    String awaitLog(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            String line = dummyLog.poll(100, TimeUnit.MILLISECONDS);
            if (line != null && line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    static void sendPlan(Core core, PlanElement... elements) {
        Plan.PlanBuilder builder = new Plan.PlanBuilder();
        for (PlanElement pe : elements) {
            builder.add(pe);
        }
        // Sent to ALL_NODES, which includes the sending core, so a single core receives its own
        // plans.
        core.getConnector().sendMessageToGroup(new EllaTixMessage(MessageType.NEW_PLAN_MESSAGE, new Plan[]{builder.getPlan()}), GroupConnectorID.ALL_NODES);
    }

    static ObjectNode dummyTemplate(Core core, String title) {
        // The template already names its factory under Core.FACTORY_KEY, as the check at 873
        // shows; only the title is added.
        ObjectNode template = core.newApplicationTemplate("dummy");
        template.put("title", title);
        return template;
    }

    @Test
    void twoNodesSeeEachOtherAndTheirApplicationsAndPlans() throws Exception {
        Core a = start("A", true);
        LinkedBlockingQueue<EllaTixMessage> atA = listen(a, MessageType.NODE_UPDATE_MESSAGE, MessageType.NODE_LEAVING_MESSAGE);
        Thread.sleep(200);
        Core b = start("B", false);
        LinkedBlockingQueue<EllaTixMessage> atB = listen(b, MessageType.NODE_UPDATE_MESSAGE);
        // Each node receives updates both of the other node and of itself.
        assertTrue(awaitNode(atB, "A", 0) != null, "the later node sees the earlier one");
        assertTrue(awaitNode(atB, "B", 0) != null, "a node receives its own updates");
        assertTrue(awaitNode(atA, "B", 0) != null);

        b.addApplicationFactory(new DummyApplicationFactory("dummy"));
        // The name is built from the factory prefix and the title: "DUMMY" and "MyTitle" give
        // "DUMMY - MyTitle".
        MediaApplication app = b.startApplication(dummyTemplate(b, "MyTitle"));
        assertEquals("DUMMY - MyTitle", app.getName());
        assertEquals(app, b.getLocalNode().getApplication(app.getUuid()));
        NetworkNode seen = awaitNode(atA, "B", 1);
        assertEquals(app.getName(), seen.getApplication(app.getUuid()).getName());
        // B's published node lists the added factory under its "templates" property.
        assertTrue(((java.util.Map<?, ?>) seen.getProperty("templates")).containsKey("dummy"));

        // The plan is sent from A, yet B's controller for app logs the patch, so plans reach the
        // node that owns the application.
        sendPlan(a, new PlanElement.PlanElementBuilder(app.getUuid(), "dummy").setDescriptor("for MyTitle").buildPlanElement());
        assertTrue(awaitLog("Received patch: [PlanElement for MyTitle").length() > 0);

        b.stop();
        EllaTixMessage leaving;
        // Skips node updates until another message type arrives or 5 s pass; the first other
        // message must be B's leave.
        do {
            leaving = atA.poll(5, TimeUnit.SECONDS);
        } while (leaving != null && leaving.type.equals(MessageType.NODE_UPDATE_MESSAGE));
        assertEquals(MessageType.NODE_LEAVING_MESSAGE, leaving.type);
        assertEquals("B", ((NetworkNode) leaving.content[0]).getName());
        // Stopping B also stopped its application's controller.
        assertTrue(awaitLog("Application stopped") != null);
    }

    @Test
    void nodePropertiesAndInterfacesAreReadFromTheConfig() throws Exception {
        NetworkNode node = NetworkNode.fromConfig(config("N", true));
        // BOOLEAN_PARSER does not accept the text "true", so the property is left out.
        assertNull(node.getProperty("gui"), "a boolean property given as text is absent");
        assertEquals("brno", node.getProperty("site"));
        // With no parser registered, the number is still read, as the Integer 4.
        assertEquals(4, node.getProperty("cpu_cores"));
        assertEquals("lo", node.getInterfaces().iterator().next().getName(), "interfaces keep their order");
        assertEquals("10.0.0.1", node.getInterface("lan").getAddress());
        assertEquals(node.uuid, node.getInterface("lan").parentNodeUuid);
    }

    @Test
    void applicationsStartByTheFactoryTheirTemplateNames() throws Exception {
        Core a = start("A", true);
        a.addApplicationFactory(new DummyApplicationFactory("dummy"));
        assertEquals("dummy", a.newApplicationTemplate("dummy").get(Core.FACTORY_KEY).asText());
        ObjectNode noFactory = Tools.fromString("{\"title\": \"x\"}");
        // When the template names no factory, the factory name given as the second argument is
        // used.
        assertEquals("DUMMY - x", a.startApplication(noFactory, "dummy").getName());
    }

    @Test
    void aPatchThatFailedIsAppliedAgainWithTheNextPlan() throws Exception {
        Core a = start("A", true);
        final AtomicBoolean failed = new AtomicBoolean(false);
        a.addApplicationFactory(new DummyApplicationFactory("dummy") {
            @Override
            public Controller startApplication(UUID uuid, ObjectNode config) {
                return new DummyController(new DummyApplication("failing", uuid)) {
                    @Override
                    public synchronized void applyPatch(List<PlanElement> patch) throws IOException {
                        // getAndSet makes only the very first call fail; every later call applies
                        // the patch normally.
                        if (!failed.getAndSet(true)) {
                            throw new IOException("the port is still taken");
                        }
                        super.applyPatch(patch);
                    }
                };
            }
        });
        MediaApplication app = a.startApplication(dummyTemplate(a, "x"));
        PlanElement element = new PlanElement.PlanElementBuilder(app.getUuid(), "dummy").setDescriptor("retried").buildPlanElement();
        sendPlan(a, element);
        // The second plan is identical to the first but is applied again, because the first patch
        // failed.
        sendPlan(a, element);
        assertNotNull(awaitLog("Received patch: [PlanElement retried"), "the failed patch comes again with the next plan");
    }

    @Test
    void eachControllerGetsItsOwnPlanElementsOnceAndStopsOnce() throws Exception {
        Core a = start("A", true);
        a.addApplicationFactory(new DummyApplicationFactory("dummy"));
        MediaApplication first = a.startApplication(dummyTemplate(a, "first"));
        MediaApplication second = a.startApplication(dummyTemplate(a, "second"));
        // The builder is reused: the same element goes out twice, then its predecessor port
        // changes from 5000 to 5004, so only the third plan differs.
        PlanElement.PlanElementBuilder forFirst = new PlanElement.PlanElementBuilder(first.getUuid(), "c").setDescriptor("one");
        forFirst.setPredecessor(second.getUuid(), "127.0.0.1", 5000);
        sendPlan(a, forFirst.buildPlanElement());
        sendPlan(a, forFirst.buildPlanElement());
        sendPlan(a, forFirst.setPredecessor(second.getUuid(), "127.0.0.1", 5004).buildPlanElement());
        List<String> patches = new ArrayList<>();
        String line;
        while ((line = awaitLog("Received patch")) != null) {
            patches.add(line);
        }
        // The first plan gives first its 5000 element and gives second an empty patch, the
        // identical second plan gives nothing, and the third gives first its 5004 element, for
        // three patches in total.
        assertEquals(3, patches.size(), "the repeated plan is not applied again, a new receiving port is: " + patches);
        assertTrue(patches.contains("Received patch: [PlanElement one {" + first.getUuid() + ", receiving at 5000, sending to []}]"));
        assertTrue(patches.contains("Received patch: []"));
        assertTrue(patches.contains("Received patch: [PlanElement one {" + first.getUuid() + ", receiving at 5004, sending to []}]"));

        // Stopping works once per application: true the first time, false for an application
        // already stopped.
        assertTrue(a.stopApplication(second.getUuid()));
        assertFalse(a.stopApplication(second.getUuid()));
        assertEquals(1, a.getLocalNode().getApplications().size());
        // The second stop must not stop anything again: the two logged stops are second's, through
        // stopApplication, and first's, through the first a.stop().
        a.stop();
        a.stop();
        int stops = 0;
        while ((line = awaitLog("Application stopped")) != null) {
            stops++;
        }
        assertEquals(2, stops);
    }
}
