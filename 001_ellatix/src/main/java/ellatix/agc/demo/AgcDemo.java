/*
 * Starts a core from a JSON configuration and runs a DummyAgcLoopThread against a fixed set of
 * producer, consumer and distributor applications. It loads the configuration, starts the core
 * with the client connector factory and joins the network-monitor group. Two listener frames show
 * all messages and only new-plan messages. Then it fetches the topology aggregator, starts the AGC
 * thread, registers three application factories and starts four producers, five consumers and one
 * distributor, pausing 10 ms after each start.
 */
package ellatix.agc.demo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.agc.AgcLoopThread;
import ellatix.agc.DummyAgcLoopThread;
import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.ConnectorFactory;
import ellatix.core.Core;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.NetworkConnector;
import ellatix.core.utils.MessageListenerFrame;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;
import ellatix.monitoring.TopologyAggregator;
import ellatix.ultragrid.HdRumFactory;
import ellatix.ultragrid.UltraGridConsumerFactory;
import ellatix.ultragrid.UltraGridProducerFactory;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AgcDemo {
    private final static Logger logger = Logger.getLogger(AgcDemo.class);

        
    public static void main(String[] args) throws IOException, InterruptedException {
        MyLogger.setup();
        // The path is relative to the working directory, so the demo must be launched from the
        // directory that contains src.
        File configFile = new File("src/ellatix/agc/demo/agcDemo.json");
        final ObjectMapper mapper = Tools.getObjectMapper();
        ObjectNode root = (ObjectNode) mapper.readTree(configFile);
        logger.debug("Loaded configuration: "+root);
                

		ConnectorFactory connectorFactory = ClientConnector.getConnectorFactory();
		
        Core core = Core.startCore(root, connectorFactory);
        
        NetworkConnector connector = core.getConnector();
        // Joining the network-monitor group happens before the listener frames and the AGC thread
        // are attached.
        connector.startReceivingFromGroup(GroupConnectorID.NETWORK_MONITOR_NODES);
        MessageListenerFrame frame = new MessageListenerFrame("All messages",connector);
        frame.attachGlobal();
        MessageListenerFrame planMessagesFrame = new MessageListenerFrame("Plan messages",connector);
        planMessagesFrame.attachTo(MessageType.NEW_PLAN_MESSAGE);

        // The shared aggregator is created or fetched before the AGC thread is built, so both work
        // with the same instance for this core.
        TopologyAggregator.getInstance(core);
        AgcLoopThread agcThread = new DummyAgcLoopThread(core);
        agcThread.start();
        
        

        // The names given here, producer, consumer and distributor, are the keys that
        // newApplicationTemplate and startApplication use below.
        core.addApplicationFactory(new UltraGridProducerFactory("producer", core));
        core.addApplicationFactory(new UltraGridConsumerFactory("consumer", core));
        core.addApplicationFactory(new HdRumFactory("distributor", core));
        

        ObjectNode template   = core.newApplicationTemplate("producer");
        template.put("content", "apples");
        template.put("name", "Apple tree");
        template.put("width",128);
        template.put("height",64);
        template.put("fps", 60);

        core.startApplication(template, "producer");
        TimeUnit.MILLISECONDS.sleep(10);
        // The same template object is overwritten and passed again to start a second producer with
        // different content and size.
        template.put("content", "oranges");
        template.put("name", "Orange tree");
        template.put("width",128);
        template.put("height",128);
        template.put("fps", 60);

        core.startApplication(template, "producer");
        TimeUnit.MILLISECONDS.sleep(10);
        
        ObjectNode template1   = core.newApplicationTemplate("consumer");
        // Consumers name the content they want under source, and it must equal a producer's
        // content string to match.
        template1.put("source", "apples");
        template1.put("name", "Apple basket");

        core.startApplication(template1, "consumer");
        TimeUnit.MILLISECONDS.sleep(10);
        template1.put("source", "oranges");
        template1.put("name", "Orange basket");
        core.startApplication(template1, "consumer");
       TimeUnit.MILLISECONDS.sleep(10);

        ObjectNode template2   = core.newApplicationTemplate("producer");
        
        template2.put("content", "cherries");
        template2.put("name", "Cherry tree");
        template2.put("width",256);
        template2.put("height",256);
        template2.put("fps", 60);

        core.startApplication(template2, "producer");
        TimeUnit.MILLISECONDS.sleep(10);
        template2.put("content", "blueberries");
        template2.put("name", "Blueberry bush");
        template2.put("width",128);
        template2.put("height",256);
        template2.put("fps", 60);
        core.startApplication(template2, "producer");
        TimeUnit.MILLISECONDS.sleep(10);

        ObjectNode template3   = core.newApplicationTemplate("consumer");
        template3.put("source", "cherries");
        template3.put("name", "Cherry basket");

        core.startApplication(template3, "consumer");
        TimeUnit.MILLISECONDS.sleep(10);
        template3.put("source", "blueberries");
        template3.put("name", "Blueberry basket");
        core.startApplication(template3, "consumer");
        TimeUnit.MILLISECONDS.sleep(10);

        // A single distributor is started, and it sets only a name.
        ObjectNode template4   = core.newApplicationTemplate("distributor");
        template4.put("name", "Jimmy");
        

        core.startApplication(template4, "distributor");
        TimeUnit.MILLISECONDS.sleep(10);

        TimeUnit.MILLISECONDS.sleep(10);
        ObjectNode template5   = core.newApplicationTemplate("consumer");
        // A fifth consumer asks for apples again, so that content ends up with two consumers.
        template5.put("source", "apples");
        template5.put("name", "Compost");

        core.startApplication(template5, "consumer");
    
    }
}
