/*
 * Tests the dialogs that start applications on nodes: the name field that follows a default, the
 * checked advanced property panels, and the producer configuration panel built from the factory
 * options a node sends back. With a display, it also starts a producer on another node through the
 * dialog, and checks that remote stop and distributor start keep the event thread responsive.
 * Nodes are real Core instances on loopback, joined through a client connector on a port found
 * free. Every started core is recorded in cores and stopped after each test. GUI work runs through
 * EventQueue.invokeAndWait, and results that come over the network are awaited by polling against
 * a deadline.
 */
package ellatix.gui.applications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.RequestResponseService;
import ellatix.core.utils.Tools;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;
import ellatix.monitoring.TopologyAggregator;
import ellatix.tools.RemoteApplicationControl;
import ellatix.ultragrid.HdRumFactory;
import ellatix.ultragrid.UltraGridProducerFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartApplicationPanelTest {

    /**
     * Cores in start order, filled by startMuteNode, so that stopNodes can stop all of them after
     * each test.
     */
    final List<Core> cores = new ArrayList<>();

    /**
     * A node with the producer factory running the uv stand-in, answering remote requests.
     */
    Core startNode(String name, int port, boolean startServer) throws IOException {
        // This enable call, made once the core and its producer factory are set up, is the only
        // difference from startMuteNode.
        Core core = startMuteNode(name, port, startServer);
        RemoteApplicationControl.enable(core);
        return core;
    }

    /**
     * A node with the producer factory running the uv stand-in, not answering remote requests.
     */
    Core startMuteNode(String name, int port, boolean startServer) throws IOException {
        ObjectNode config = Tools.getObjectMapper().createObjectNode();
        config.put("name", name);
        // One loopback interface in subnet "local" with bandwidth 1000, the only interface the
        // node gets.
        config.putArray("interfaces").addObject().put("name", "lo").put("address", "127.0.0.1").put("subnet", "local").put("bandwidth", 1000);
        config.putObject("properties").put("gui", true);
        // startServer decides whether this core hosts the connector server on port or joins it as
        // a client at localhost. The tests start the server node before the client nodes that
        // share the port.
        config.putObject("connector").put("startServer", startServer).put("serverAddress", "localhost").put("serverPort", port);
        // The factory settings are keyed "producer", the same name given to
        // UltraGridProducerFactory below. The executable path is resolved against the working
        // directory.
        config.putObject("factories").putObject("producer").put("path", new File("stubs/uv").getAbsolutePath()).put("video", "testcard:64:64:30:UYVY");
        Core core = Core.startCore(config, ClientConnector.getConnectorFactory());
        // Recorded before the factory is added, so the core is still stopped after each test even
        // if addApplicationFactory throws.
        cores.add(core);
        core.addApplicationFactory(new UltraGridProducerFactory("producer", core));
        return core;
    }

    /**
     * Opens a server socket on port 0, reads the port the system picked, and closes it again,
     * giving a port that was free at that moment.
     */
    static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @AfterEach
    void stopNodes() {
        // Stops in reverse start order, so client nodes stop before the node that hosts the
        // connector server, which every test here starts first.
        for (int i = cores.size() - 1; i >= 0; i--) {
            cores.get(i).stop();
        }
    }

    @Test
    void nameFollowsTheDefaultUntilTheUserEditsIt() {
        // The field shows each new default until setText is called; after that, later defaults no
        // longer replace the user's text.
        StartApplicationPanel.AutoTextField field = new StartApplicationPanel.AutoTextField();
        field.setDefaultText("GL:news");
        assertEquals("GL:news", field.getText());
        field.setDefaultText("SDL:news");
        assertEquals("SDL:news", field.getText());
        field.setText("my consumer");
        field.setDefaultText("GL:sport");
        assertEquals("my consumer", field.getText());
    }

    @Test
    void advancedPanelsBuiltCheckedGiveTheirFields() {
        ObjectNode template = Tools.getObjectMapper().createObjectNode().put("factory", "consumer");
        // The consumer panel is built with a null dialog. The producer panel below needs the
        // dialog, because its "content" follows the dialog's name field, which is set only after
        // the panel exists.
        ObjectNode consumer = new CheckedConsumerPropertiesPanel("Advanced", template, true, null).get();
        assertEquals("", consumer.path("arguments").asText(null));
        assertTrue(consumer.has("properties"));
        StartProducerPanel dialog = new StartProducerPanel(null, NetworkNode.newDummyNode("node"));
        CheckedProducerPropertiesPanel producer = new CheckedProducerPropertiesPanel("Advanced", template, true, dialog);
        dialog.nameField.setText("news");
        assertEquals("news", producer.get().path("content").asText());
    }

    /**
     * Texts of the panel's radio buttons in their order, so that two panels built on the same
     * dialog can be compared.
     */
    static List<String> radioLabels(ProducerConfigPanel panel) {
        List<String> ret = new ArrayList<>();
        for (AbstractButton radio : panel.radioButtons) {
            ret.add(radio.getText());
        }
        return ret;
    }

    @Test
    void optionsOfTheNodeGiveThePresetsByNameToEveryDialog() throws Exception {
        // A real node with a server is needed, because the options come as the response to a
        // FACTORY_OPTIONS_REQUEST sent to the node's own UUID.
        Core core = startNode("node", freePort(), true);
        EllaTixMessage response = RequestResponseService.getInstance(core).requestResponse(
                EllaTixMessage.newInstance(Definitions.FACTORY_OPTIONS_REQUEST, Definitions.PRODUCER_FACTORY_NAME), core.getLocalNode().uuid);
        final StartProducerPanel dialog = new StartProducerPanel(null, core.getLocalNode());
        // The options are put on the dialog directly, and the config panels built next read them
        // from there.
        dialog.options = (FactoryOptions) response.content[0];
        assertTrue(dialog.options.getCapabilities().getCapabilities().get(Definitions.PRODUCER_VIDEO_CAPABILITIES_KEY).contains("testcard;Testing card"));

        // Two panels on one dialog must list the same presets. The first preset, "tall", is also
        // written into the dialog's name field.
        ProducerConfigPanel first = new ProducerConfigPanel(dialog).init();
        ProducerConfigPanel second = new ProducerConfigPanel(dialog).init();
        assertEquals(List.of("tall", "wide", "Custom configuration"), radioLabels(first));
        assertEquals(radioLabels(first), radioLabels(second));
        assertEquals("tall", dialog.nameField.getText());
        // The config carries the preset's own video setting in place of the factory's configured
        // one, plus the factory name, but no "name" key.
        ObjectNode config = first.get();
        assertEquals("testcard:256:512:30:UYVY", config.get("video").asText());
        assertEquals("producer", config.get("factory").asText());
        assertFalse(config.has("name"));
    }

    /**
     * Depth-first search of the component tree that returns the first button whose text equals
     * text, or null if there is none. A child is tested as a button before its own children are
     * searched.
     */
    static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The same depth-first search for the first JLabel whose text starts with prefix, giving null
     * if there is none.
     */
    static JLabel label(Container c, String prefix) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel && ((JLabel) child).getText().startsWith(prefix)) {
                return (JLabel) child;
            }
            JLabel found = child instanceof Container ? label((Container) child, prefix) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * First ProducerApplication among the node's applications. A null node is accepted, so the
     * result of a view lookup can be passed in unchecked.
     */
    static ProducerApplication producer(NetworkNode node) {
        if (node == null) {
            return null;
        }
        for (MediaApplication app : node.getApplications()) {
            if (app instanceof ProducerApplication) {
                return (ProducerApplication) app;
            }
        }
        return null;
    }

    @Test
    void startsAProducerOnAnotherNodeThroughTheDialog() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        int port = freePort();
        // The operator hosts the server and the target joins as a client on the same port. The
        // dialogs are opened from the operator's main frame, aimed at the target node.
        final Core operator = startNode("operator", port, true);
        final Core target = startNode("target", port, false);
        final AtomicReference<MainFrame> main = new AtomicReference<>();
        final AtomicReference<StartProducerPanel> dialog = new AtomicReference<>();
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                main.set(MainFrame.newInstance(operator));
                // While no producer exists, building a consumer dialog must throw
                // NoAvailableContentException.
                try {
                    new StartConsumerPanel(main.get(), target.getLocalNode()).init();
                    fail("a consumer dialog without any producer");
                } catch (StartConsumerPanel.NoAvailableContentException expected) {
                }
                // init returns before the target's factory options arrive. The config panel shows
                // up later, so the test polls for it outside the event thread, with up to 15
                // seconds.
                dialog.set(new StartProducerPanel(main.get(), target.getLocalNode()).init());
            }
        });
        long end = System.currentTimeMillis() + 15000;
        while (dialog.get().getConfigPanel() == null) {
            assertTrue(System.currentTimeMillis() < end, "no options from the target");
            Thread.sleep(100);
        }
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                assertEquals("tall", dialog.get().nameField.getText());
                // The click runs on the event thread, after the first preset has filled in the
                // name "tall".
                button(dialog.get(), "Start").doClick();
            }
        });
        end = System.currentTimeMillis() + 20000;
        // The producer is awaited in the operator's aggregated view of the target, so the start
        // request had to reach the target and the change had to travel back.
        while (producer(TopologyAggregator.getInstance(operator).getSnapshot().getCurrentView(target.getLocalNode())) == null) {
            assertTrue(System.currentTimeMillis() < end, "no producer appeared on the target");
            Thread.sleep(200);
        }
        // The target's local node must hold the producer under the preset's name.
        ProducerApplication app = producer(target.getLocalNode());
        assertEquals("tall", app.getName());
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once the producer is known, a consumer dialog on the operator offers
                    // content, and its content panel starts at "<any>".
                    StartConsumerPanel consumerDialog = new StartConsumerPanel(main.get(), operator.getLocalNode()).init();
                    assertEquals("<any>", consumerDialog.contentPanel.get());
                } catch (StartConsumerPanel.NoAvailableContentException ex) {
                    fail("the producer's content is not offered");
                }
                main.get().dispose();
            }
        });
    }

    @Test
    void remoteStopAndDistributorStartLeaveTheEventThreadFree() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        int port = freePort();
        final Core operator = startNode("operator", port, true);
        // The mute node never answers remote requests, so a stop sent from the operator's frame
        // can only fail. It is a client on the operator's port.
        final Core mute = startMuteNode("mute", port, false);
        // The distributor factory is added so that a "distributor" entry appears in the node's
        // "templates" property. The loop below waits for that entry.
        mute.addApplicationFactory(new HdRumFactory("distributor", mute));
        ObjectNode config = mute.newApplicationTemplate("producer");
        config.put("name", "news");
        // The producer is started locally on the mute node, not through the operator.
        final MediaApplication app = mute.startApplication(config);
        long end = System.currentTimeMillis() + 15000;
        NetworkNode view;
        // Waits, up to 15 seconds, until the operator sees both the producer and the distributor
        // template on the mute node.
        while (producer(view = TopologyAggregator.getInstance(operator).getSnapshot().getCurrentView(mute.getLocalNode())) == null
                || !((Map<?, ?>) view.getProperty("templates")).containsKey("distributor")) {
            assertTrue(System.currentTimeMillis() < end, "the producer does not show");
            Thread.sleep(200);
        }
        final AtomicReference<MainFrame> main = new AtomicReference<>();
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                main.set(MainFrame.newInstance(operator));
                main.get().displayComponent(app);
                AbstractButton stop = button(main.get().getContentPane(), "Stop application");
                long start = System.currentTimeMillis();
                // A MOUSE_CLICKED event with button 1 at (5,5) is dispatched straight to the
                // button while still on the event thread.
                stop.dispatchEvent(new MouseEvent(stop, MouseEvent.MOUSE_CLICKED, start, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
                // Measured on the event thread itself, so the click handler must return within 2
                // seconds rather than wait for the remote reply.
                assertTrue(System.currentTimeMillis() - start < 2000, "the stop blocks the event thread");
            }
        });
        end = System.currentTimeMillis() + 20000;
        // The failed stop is expected as a label starting with that HTML text, and it can show up
        // only after the handler has returned; the test waits up to 20 seconds.
        while (label(main.get().getContentPane(), "<html>Failed to stop application") == null) {
            assertTrue(System.currentTimeMillis() < end, "the failed stop is not reported");
            Thread.sleep(200);
        }
        EventQueue.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                main.get().displayComponent(mute.getLocalNode());
                long start = System.currentTimeMillis();
                // doClick runs the distributor start right away on the event thread, and it too
                // must return within 2 seconds.
                button(main.get().getContentPane(), "Run distributor").doClick();
                assertTrue(System.currentTimeMillis() - start < 2000, "the distributor start blocks the event thread");
                main.get().dispose();
            }
        });
    }
}
