/*
 * Builds a plan that sends each content stream from its producer through one distributor to its
 * consumers, rebuilding it from the present nodes and the previous plan on every match. doMatch
 * collects the UltraGrid applications of present nodes and sorts their UUIDs into came, stayed and
 * left against currentPlan. It then rebuilds Stream records from the kept plan elements and adds
 * the new apps, taking receiving ports from a PortManager kept per node in portMapping. Streams
 * without a distributor get a known one, and streams without a producer give their ports back and
 * stay out of the plan. last keeps each app's node between matches, so ports of apps that have
 * since left can go back to the right pool.
 */
package ellatix.agc;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.monitoring.NodePresenceListener;
import ellatix.monitoring.TopologyAggregator;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * This AGC does not deal with descriptor translation
 *
 */
public class SimpleAgcLoopThread extends AgcLoopThread {
    private static final Logger	logger = Logger.getLogger(SimpleAgcLoopThread.class);	
    private final String DEFAULT_PRODUCER_COMPRESSION;
    private final String DEFAULT_DISTRIBUTOR_COMPRESSION;

    protected final TopologyAggregator nodesMonitor;
            
    /**
     * Only the first interface counts: its address is returned, later interfaces are ignored, and
     * a node without interfaces yields null.
     */
    private static String getAddress(NetworkNode node) {
        for(NodeInterface iface: node.getInterfaces()) {
            return iface.address;
        }
        return null;
    }
    
    /**
     * Linear search by first-interface address; a node with no interfaces gives null and so never
     * matches, while a null address argument throws NullPointerException at equals.
     */
    private static NetworkNode getNodeByAddress(Set<NetworkNode> nodes, String address) {
        for(NetworkNode n: nodes) {
            if(address.equals(getAddress(n))) {
                return n;
            }
        }
        return null;
    }

    
    /* This maps a Node to PortManager. */
    protected volatile Map<NetworkNode,PortManager> portMapping = new HashMap<>(); 
    
    /**
     * Node of each UltraGrid application as recorded by the previous completed match; departed
     * apps are absent from currentAppsMap, so their pools are found through this map.
     */
    Map<UUID,NetworkNode> last = new HashMap<>();

    
    /**
     * Both compression values are read once here and sent unchanged as the video-compress option
     * of every producer target and every distributor target.
     */
    public SimpleAgcLoopThread(Core core) {
        super(core);
        nodesMonitor = TopologyAggregator.getInstance(core);
        logger.info("Starting dummy AGC");
        DEFAULT_PRODUCER_COMPRESSION  = (String) core.getLocalNode().getProperty("dummy-compress");
        DEFAULT_DISTRIBUTOR_COMPRESSION  = (String) core.getLocalNode().getProperty("dummy-distributor-compress");
    }

    private NetworkNode getNodeByUUID(Map<UUID,NetworkNode> currentAppsMap, UUID app){
        return currentAppsMap.get(app);
        }    

    /**
     * Returns the Stream for a content key, creating it on first use; the put runs for existing
     * entries too and then only rewrites the same mapping, and a null content is a valid HashMap
     * key.
     */
    private Stream getStream(Map<String,Stream> mapping, String content) {
        Stream stream = mapping.get(content);
        if(stream == null) {
            stream = new Stream();
            stream.content = content;
        }
        mapping.put(content, stream);
        return stream;
    }
    @Override
    protected Plan warmUp() {
        // Register listener to node monitor
        nodesMonitor.addListener(new NodePresenceListener() {
            // All four callbacks do the same thing, interrupt this thread, whichever node
            // appeared, changed or left.
            @Override
            public void onNewNodeAppeared(NetworkNode node) {
                interrupt();
            }

            @Override
            public void onNodeChanged(NetworkNode node) {
                interrupt();
            }

            @Override
            public void onNodeLeft(NetworkNode node) {
                interrupt();
            }

            @Override
            public void init(Set<NetworkNode> nodes) {
                interrupt();
            }
        });

        logger.trace("Warm up started");
        waitUninterruptibly(5000);
       

        
        // An empty plan, so nothing is routed until the first match runs.
        return new Plan.PlanBuilder().getPlan();
    }
    
    /**
     * Throws IllegalArgumentException when a stream needs a distributor and none is known; by then
     * portMapping may already hold new PortManagers, while last keeps its earlier value.
     */
    @Override
    protected Plan doMatch() {
        Set<NetworkNode> nodes = nodesMonitor.getPresentNodes();
        Map<UUID,NetworkNode> currentAppsMap = new HashMap<>();
        Set<UUID> distributors = new HashSet<>();
        for(NetworkNode node: nodes) {
            // Each present node gets one PortManager the first time it is seen, and later matches
            // reuse it.
            PortManager portManager = portMapping.get(node);
	        // Create a port pool (if needed) for the node
	            if(portManager == null) {
	                portManager = new PortManager();
	                portMapping.put(node, portManager);
	            }

            // Making a map of uuid+node of ultragridapplications
            for(MediaApplication app: node.getApplications()){
                // Only UltraGridApplication instances are tracked; any other media application on
                // a node plays no part in planning.
                if(app instanceof UltraGridApplication) currentAppsMap.put(app.getUuid() , node);
            }
        }    
        Set<UUID> came = new HashSet<UUID>();
        Set<UUID> uuidsFromPlan = new HashSet<UUID>();
        Set<UUID> stayed = new HashSet<UUID>();
        for(PlanElement planElement: currentPlan.getPlanElements()) {
            uuidsFromPlan.add(planElement.uuid);
            
        }  
        // Example: the plan holds A and B, present apps are B and C, so came is {C}, stayed is
        // {B}, and after the removeAll below left is {A}.
        for(UUID uuid: currentAppsMap.keySet()){
            if(!uuidsFromPlan.contains(uuid)) {
                came.add(uuid);
            }
            else {
                stayed.add(uuid);
            }
        }
        // left is the same set object as uuidsFromPlan, so removeAll changes both; uuidsFromPlan
        // is not read after this.
        Set<UUID> left = uuidsFromPlan;
        left.removeAll(stayed);
        Map<String,Stream> streams = new HashMap<>();
        for(PlanElement planElement: currentPlan.getPlanElements()) {
            // Skip elements of apps that are gone
            if(left.contains(planElement.uuid)) { 
                continue;
            }
            
            Stream s = getStream(streams,planElement.content);
            // Elements of departed apps were skipped above, so every uuid reaching this lookup
            // belongs to a present node.
            MediaApplication app = getNodeByUUID(currentAppsMap, planElement.uuid).getApplication(planElement.uuid);
            if (app instanceof UltraGridConsumerApplication && Objects.equals(s.content, planElement.content) ) {
                ReceivingTuple recievingTuple = new ReceivingTuple(planElement.receivingPort, planElement.uuid);
                s.receivingTuple.add(recievingTuple);
            }
            else if(app instanceof UltraGridProducerApplication && Objects.equals(s.content, planElement.content) ) {
                // If several kept elements of one content are producers, the last one processed
                // wins; the same holds for distributor below.
                s.producer = planElement.uuid;
            }
            else if(app instanceof HdRumDistributorApplication && Objects.equals(s.content, planElement.content) ) {
                DistributorTuple distributorTuple = new DistributorTuple(planElement.receivingPort, planElement.uuid);
                s.distributor = distributorTuple;
                // Distributors already in the plan become candidates for streams that lack one.
                distributors.add(planElement.uuid);
            }
        }

        // added apps, add sending and receiving ports
        for(UUID uuid: came){
            // Producers only set their stream's producer, consumers take a fresh receiving port
            // from their own node's pool, and distributors just join the candidate set without a
            // port yet.
            NetworkNode node = getNodeByUUID(currentAppsMap,uuid);
            PortManager portManager = portMapping.get(node);

            MediaApplication app = currentAppsMap.get(uuid).getApplication(uuid);
            if (app instanceof UltraGridProducerApplication) {
                UltraGridProducerApplication producer = (UltraGridProducerApplication)app;
                String content = producer.getProvidedContentDescriptor();
                getStream(streams, content).producer = uuid;
            }
            else if(app instanceof UltraGridConsumerApplication) {
                
                UltraGridConsumerApplication consumer = (UltraGridConsumerApplication)app;
                
                String content = consumer.getRequestedContentDescriptor();
                
                ReceivingTuple rt = new ReceivingTuple(portManager.getReceivingPort(),uuid);
                System.out.println( "\n\n\n\n\n "+rt.consumerUUID+":"+rt.receivingPort );
                
                getStream(streams, content).receivingTuple.add(rt);

            }
            else if(app instanceof HdRumDistributorApplication) {
                distributors.add(uuid);

            }
        }

        
        // if there are streams without a distributor, try to choose one
        for(Stream stream: streams.values()) {
            // distributors is a HashSet, so the distributor picked is the first in hash order, not
            // the earliest to appear.
            if(stream.distributor == null) {
                // Take the first known distributor, fail if there is none
                try {
                    // next() on an empty set throws NoSuchElementException, which is rethrown as
                    // IllegalArgumentException and ends the whole match.
                    UUID distributor = distributors.iterator().next();
                    NetworkNode node = getNodeByUUID(currentAppsMap,distributor);
                    PortManager portManager = portMapping.get(node);
                    // A distributor picked here takes a new receiving port for each stream, so one
                    // distributor serving two streams listens on two ports.
                    stream.distributor = new DistributorTuple(portManager.getReceivingPort(),distributor);

                } catch(NoSuchElementException e) {
                    throw new IllegalArgumentException("No distributor available");
                }
            }

            // Such a stream stays in the map but is skipped when the plan is built, so its
            // consumers and distributor get no element for it.
            if(stream.producer == null){
                // there is no producer, so producer probably left, return the receiving
                // ports of the stream to the pools
                for(ReceivingTuple recievingTuple: stream.receivingTuple){
                    NetworkNode node = getNodeByUUID(currentAppsMap,recievingTuple.consumerUUID);
                    PortManager portManager = portMapping.get(node);
                    portManager.addReceivingPort(recievingTuple.receivingPort);
                }
                DistributorTuple distributorTuple = stream.distributor;
                NetworkNode node = getNodeByUUID(currentAppsMap,distributorTuple.distributor);
                PortManager portManager = portMapping.get(node);

                portManager.addReceivingPort(distributorTuple.receivingPort);
            }
        }
        // build a plan with whatever we have until now
        Plan.PlanBuilder pb = new Plan.PlanBuilder();
        for(Stream s: streams.values()) {
            if(s.producer == null) { continue; }
            NetworkNode n;
            if(s.distributor == null) {
                throw new IllegalArgumentException("No distributor available");
            }
            n = getNodeByUUID(currentAppsMap,s.distributor.distributor);

            // Each stream yields one producer element aimed at the distributor, one element per
            // consumer naming the distributor as predecessor, and one distributor element whose
            // predecessor is the producer and whose targets are the consumers.
            PlanElement.PlanElementBuilder dpe = new PlanElement.PlanElementBuilder(s.distributor.distributor, s.content);

            // map producer to the stream's distributor
            PlanElement ppe = new PlanElement(s.producer, null, null ,null,s.content, 
                    Collections.singleton(new PlanElement.Target(s.distributor.distributor, getAddress(n), s.distributor.receivingPort,
                    Collections.singletonMap("video-compress", DEFAULT_PRODUCER_COMPRESSION))), 
                    s.content + " to " + s.distributor.distributor + ":" + s.distributor.receivingPort);
            // The producer element has no predecessor or receiving port of its own; its single
            // target is the distributor's address and receiving port.
            pb.add(ppe);
            
            dpe.setDescriptor("distributor for " + s.content);
            // The producer's address comes from currentAppsMap, while the port given is the
            // distributor's own receiving port.
            dpe.setPredecessor(s.producer, getAddress(getNodeByUUID(currentAppsMap,s.producer)), s.distributor.receivingPort);
            for(ReceivingTuple consumer: s.receivingTuple)
            {
                PlanElement cpe = new PlanElement(consumer.consumerUUID, s.distributor.distributor, 
                                                    getAddress(currentAppsMap.get(consumer.consumerUUID)) ,consumer.receivingPort, 
                                                    s.content, null, s.content + " mediated consumer of " + s.distributor.distributor);
                pb.add(cpe);
                logger.trace("    "+consumer.consumerUUID+" will be receiving from "+s.distributor.distributor+": "+cpe);
                // Each consumer target carries the distributor compression value, while the
                // producer target above uses the producer value.
                dpe.addTarget(consumer.consumerUUID, getAddress(currentAppsMap.get(consumer.consumerUUID) ), consumer.receivingPort,
                    Collections.singletonMap("video-compress", DEFAULT_DISTRIBUTOR_COMPRESSION));
            }

            pb.add(dpe.buildPlanElement());
            logger.trace("    "+s.distributor.distributor+" plan element: "+dpe);

        }
        
        Plan plan = pb.getPlan();
        // Runs for every present node once all plan elements have been built.
        for(NetworkNode node: nodes) {
            PortManager portManager = portMapping.get(node);
            portManager.recycleUsedPorts();
        }
        // return the ports of apps that left to the pools
        for(UUID uuid : left) {
                // The departed app's node is looked up in last, because currentAppsMap no longer
                // holds it.
                List<PlanElement> consumerElements = currentPlan.get(uuid);
                for(PlanElement planElement:consumerElements){
                    NetworkNode networkNode = getNodeByUUID(last,planElement.uuid);
                    PortManager portManager = portMapping.get(networkNode);
                    portManager.addReceivingPort(planElement.receivingPort);
                }

                // Elements whose predecessor is the departed app give back their receiving ports
                // only if their app left too; a staying app keeps its port, or gave it back above.
                List<PlanElement> distributorElements = currentPlan.getByPredecessor(uuid);
                for(PlanElement planElement:distributorElements){
                    if(stayed.contains(planElement.uuid)) continue;
                    NetworkNode networkNode = getNodeByUUID(last,planElement.uuid);
                    PortManager portManager = portMapping.get(networkNode);
                    portManager.addReceivingPort(planElement.receivingPort);
                }
        } 
        // Saved for the next match. This line is not reached when the match fails, so last then
        // still describes an earlier round.
        last = currentAppsMap;
        // The new plan is returned.
        return plan; 
    }

    @Override
    public void terminate() {
        // Nothing to clean up
        super.terminate();
    }

    /**
     * The map is ignored; streams are grouped only by equal content strings.
     */
    @Override
    public void setDescriptorMap(Map<String, String> consumerToProducerDescriptorMap) {
    }
}
