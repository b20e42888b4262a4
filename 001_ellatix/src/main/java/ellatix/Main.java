package ellatix;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.agc.AgcPropertyParser;
import ellatix.agc.ApplicationGroupController;
import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodePropertyParser;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;
import ellatix.monitoring.ConnectivityMonitor;
import ellatix.monitoring.TopologyAggregator;
import ellatix.tools.RemoteApplicationControl;
import ellatix.tools.UniverseControlPanel;
import ellatix.ultragrid.HdRumFactory;
import ellatix.ultragrid.UltraGridConsumerFactory;
import ellatix.ultragrid.UltraGridProducerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.swing.JFrame;

/**
 * Entry points for starting a EllaTix node and attaching its optional tools.
 */
public class Main {

    /**
     * Starts a new EllaTix instance, read configuration from
     * nodeConfig.json file.
     * @throws java.io.IOException
     */
    public static Core startEllaTix() throws IOException, InterruptedException {
        // The relative name is resolved against the process working directory.
        return startEllaTix(new File("nodeConfig.json"));
    }

    /**
     * Starts a new EllaTix instance. Configure by parsing given file as node
     * configuration file.
     * @param fileName file to parse node configuration from
     * @throws java.io.IOException
     */
    public static Core startEllaTix(String fileName) throws IOException, InterruptedException {
        return startEllaTix(new File(fileName));
    }

    /**
     * Starts a new EllaTix instance. Configure by parsing given file as node
     * configuration file.
     * @param configFile file to parse node configuration from
     * @throws java.io.IOException
     */
    public static Core startEllaTix(File configFile) throws IOException, InterruptedException {
        // The cast needs the top-level JSON value to be an object; a file holding an array or a
        // scalar fails with ClassCastException.
        return startEllaTix((ObjectNode) Tools.getObjectMapper().readTree(configFile));
    }

    /**
     * Starts a new EllaTix instance. Configure using the provided {@link
     * ObjectNode} as a node config file.
     *
     * @throws java.io.IOException
     */
    public static Core startEllaTix(ObjectNode config) throws IOException, InterruptedException {
        // Logging is set up before the first log call below.
        MyLogger.setup();
        org.apache.log4j.Logger.getLogger(Main.class).info("Starting EllaTix: " + new Date());

        //Configure property parsing.
        NetworkNode.addPropertyParser("gui", NodePropertyParser.BOOLEAN_PARSER);
        NetworkNode.addPropertyParser("monitoring", NodePropertyParser.BOOLEAN_PARSER);
        NetworkNode.addPropertyParser("site", NodePropertyParser.STRING_PARSER);
        NetworkNode.addPropertyParser("agc", new AgcPropertyParser());
        NetworkNode.addPropertyParser("distributor", NodePropertyParser.BOOLEAN_PARSER);
        NetworkNode.addPropertyParser("dummy-compress", NodePropertyParser.STRING_PARSER);
        NetworkNode.addPropertyParser("dummy-distributor-compress", NodePropertyParser.STRING_PARSER);

        //Start core.
        Core core = Core.startCore(config, ClientConnector.getConnectorFactory());

        //Start monitoring.
        core.getConnector().startReceivingFromGroup(GroupConnectorID.NETWORK_MONITOR_NODES);

        //Add application factories.
        core.addApplicationFactory(new UltraGridProducerFactory("producer", core));
        core.addApplicationFactory(new UltraGridConsumerFactory("consumer", core));
        // The name "distributor" must match the template requested below when starting the
        // background distributor.
        core.addApplicationFactory(new HdRumFactory("distributor", core));

        //Start local monitor.
        ConnectivityMonitor.newInstance(core);

        //Start AGC.
        ApplicationGroupController.attachAgc(core);

        //Start background distributor.
        if (Boolean.TRUE.equals(core.getLocalNode().getProperty("distributor"))) {
            org.apache.log4j.Logger.getLogger(Main.class).debug("Starting background distributor");
            core.startApplication(core.newApplicationTemplate("distributor"));
        }

        return core;
    }

    public static TopologyAggregator startTopologyAggregator(Core core) {
        return TopologyAggregator.getInstance(core);
    }

    public static JFrame startUniverseControlPanel(Core core) {
        return UniverseControlPanel.newFrame(core, true);
    }

    public static void enableRemoteApplicationControl(Core core) {
        RemoteApplicationControl.enable(core);
    }

    /**
     * Method useful for debugging.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        // Debug start: remote application control enabled, a frame showing only new-plan messages,
        // and the control panel.
        Core core = startEllaTix();
        enableRemoteApplicationControl(core);
        ellatix.tools.Main.startMessageListenerFrame(core, "Plan", MessageType.NEW_PLAN_MESSAGE);
        startUniverseControlPanel(core);
    }
}
