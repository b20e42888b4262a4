/*
 * Runs a source node as server and a target node as client, both on loopback, and drives
 * RemoteApplicationControl from one to the other. The tests cover starting and stopping an
 * application remotely, the error for an unknown factory, and timeouts when the target does not
 * answer or the server is gone. The last test checks which messages Main's listener frames show.
 * Only the target has the dummy factory, so every remote start goes to it.
 */
package ellatix.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.utils.Tools;
import ellatix.dummyApplication.DummyApplicationFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RemoteApplicationControlTest {

    /**
     * source runs the server that target connects to, so stopping source cuts target off from all
     * messages.
     */
    Core source, target;

    /**
     * Builds the configuration as a tree: one loopback interface, "gui" set to true, a connector
     * that either runs the server or connects to it, and a "dummy" factory with prefix DUMMY.
     */
    static Core startNode(String name, int port, boolean startServer) throws IOException {
        ObjectNode config = Tools.getObjectMapper().createObjectNode();
        config.put("name", name);
        config.putArray("interfaces").addObject().put("name", "lo").put("address", "127.0.0.1").put("subnet", "local").put("bandwidth", 1000);
        config.putObject("properties").put("gui", true);
        config.putObject("connector").put("startServer", startServer).put("serverAddress", "localhost").put("serverPort", port);
        config.putObject("factories").putObject("dummy").put("prefix", "DUMMY");
        return Core.startCore(config, ClientConnector.getConnectorFactory());
    }

    @BeforeEach
    void startNodes() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        source = startNode("source", port, true);
        // target connects to the server that source has just started on port, so it must start
        // second.
        target = startNode("target", port, false);
        target.addApplicationFactory(new DummyApplicationFactory("dummy"));
    }

    @AfterEach
    void stopNodes() {
        // The nodes stop in the reverse of their start order.
        target.stop();
        source.stop();
    }

    /**
     * Takes the dummy factory's template and overwrites its "factory" field, so one template can
     * also name a factory the target does not have.
     */
    ObjectNode dummyConfig(String factory) {
        ObjectNode config = target.newApplicationTemplate("dummy");
        config.put("factory", factory);
        config.put("title", "remote");
        return config;
    }

    @Test
    void startsAndStopsAnApplicationOnAnotherNode() throws Exception {
        // enable is called twice here. The start and stop below must still work after the repeated
        // call.
        RemoteApplicationControl.enable(target);
        RemoteApplicationControl.enable(target);

        // The name is the factory prefix joined to the title: "DUMMY" and "remote" give "DUMMY -
        // remote".
        MediaApplication app = RemoteApplicationControl.startRemoteApplicationAndWait(source, target.getLocalNode(), dummyConfig("dummy"));
        assertEquals("DUMMY - remote", app.getName());
        assertNotNull(target.getLocalNode().getApplication(app.getUuid()));

        // The first stop returns true and removes the application from the target. A second stop
        // on the same application returns false.
        assertTrue(RemoteApplicationControl.stopRemoteApplicationAndWait(source, target.getLocalNode(), app));
        assertNull(target.getLocalNode().getApplication(app.getUuid()));
        assertFalse(RemoteApplicationControl.stopRemoteApplicationAndWait(source, target.getLocalNode(), app));
    }

    /**
     * The timeout takes the service's 10 s.
     */
    @Test
    void unknownFactoryIsAnsweredWithAnErrorAndANodeWithoutControlTimesOut() throws Exception {
        // The target has not enabled remote control yet, so nothing answers, and the request ends
        // with a TimeoutException after the service's limit.
        try {
            RemoteApplicationControl.startRemoteApplicationAndWait(source, target.getLocalNode(), dummyConfig("dummy"));
            fail("started without remote control enabled");
        } catch (TimeoutException expected) {
        }
        assertTrue(target.getLocalNode().getApplications().isEmpty());

        RemoteApplicationControl.enable(target);
        try {
            // With control enabled, an unknown factory is answered with a RemoteException whose
            // cause is an IllegalArgumentException.
            RemoteApplicationControl.startRemoteApplicationAndWait(source, target.getLocalNode(), dummyConfig("no such factory"));
            fail("started with an unknown factory");
        } catch (RemoteException expected) {
            assertInstanceOf(IllegalArgumentException.class, expected.getCause());
        }
    }

    /** With the server gone no message reaches the requester, so only the service's own 10 s limit ends the wait. */
    @Test
    void aRequestTimesOutWithoutAnyOtherTraffic() {
        source.stop();
        // The request goes from target to the stopped source. The 15 s preemptive bound sits above
        // the service's 10 s limit, so the inner assertion can see the TimeoutException.
        assertTimeoutPreemptively(Duration.ofSeconds(15), () -> assertThrows(TimeoutException.class,
                () -> RemoteApplicationControl.startRemoteApplicationAndWait(target, source.getLocalNode(), dummyConfig("dummy"))));
    }

    /**
     * Searches the frame's component tree depth first and returns the text of the first JTextArea
     * found, or null if there is none.
     */
    static String text(Container frame) {
        for (Component c : frame.getComponents()) {
            if (c instanceof JTextArea) {
                return ((JTextArea) c).getText();
            }
            String found = c instanceof Container ? text((Container) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void messageFrameWithoutTypesListsEveryMessage() throws Exception {
        // Skipped on machines without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        MessageType custom = MessageType.createCustomMessageType("CUSTOM_TEST", "text");
        // A frame given no message types shows every message, while the frame given
        // NODE_UPDATE_MESSAGE shows only that type.
        final JFrame all = Main.startMessageListenerFrame(source, "All");
        final JFrame updates = Main.startMessageListenerFrame(source, "Updates", MessageType.NODE_UPDATE_MESSAGE);
        source.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(custom, "hello"), GroupConnectorID.ALL_NODES);
        long end = System.currentTimeMillis() + 5000;
        // Polls every 100 ms for up to 5 s until the custom message and a node update reach the
        // unfiltered frame and a node update reaches the filtered one. On timeout, the assertion
        // message prints both texts.
        while (!(text(all).contains("CUSTOM_TEST:[hello]") && text(all).contains("NODE_UPDATE") && text(updates).contains("NODE_UPDATE"))) {
            assertTrue(System.currentTimeMillis() < end, "all: " + text(all) + "\nupdates: " + text(updates));
            Thread.sleep(100);
        }
        assertFalse(text(updates).contains("CUSTOM_TEST"));
        // The frames are disposed on the Swing event thread, and invokeAndWait blocks until that
        // is done.
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                all.dispose();
                updates.dispose();
            }
        });
    }
}
