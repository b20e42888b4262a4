package ellatix.agc.plan.aco;

import ellatix.agc.plan.PlanManager;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.DistributorApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.media.Format;
import ellatix.media.TranscodingResourceKind;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.ConnectivityListener;
import ellatix.monitoring.TopologyAggregator;
import ellatix.topology.NetworkSite;
import ellatix.topology.NetworkTopology;
import ellatix.topology.TopologyDifference;
import ellatix.topology.UnderlayNetworkNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jgrapht.graph.DirectedWeightedMultigraph;

/** Class for managing and creating plans with an ACO planner.
 * Works with class AcoPlanner for translating the search result to an AGC plan and creates a new plan on request.
 */
public class AcoPlanManager implements PlanManager {
    private static final Logger logger = Logger.getLogger(AcoPlanManager.class);
    /** An instance of an ACO planner. */
    private final AcoPlanner planner;
    /** The AGC's main thread, to be woken up from setContentMapping() of the API interface.
     * May be null to disable that functionality.
     */
    private final Thread agcThread;
    
    private final TopologyAggregator aggregator;
    
    private final ConnectivityStorage connectivityStorage;
    private final NodeStorage nodeStorage = new NodeStorage();
    /** The current topology, organized in a NetworkTopology extended with the ACO-required information. */
    private final NetworkTopology<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> currentTopology = new NetworkTopology<>();
    /** The difference between the current topology and the topology that was used in calculating the previous plan. */
    private TopologyDifference<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> topoDifference = new TopologyDifference<>();
    /** Lock for synchronizing access to currentTopology and topoDifference. */
    private final Object topologyLock = new Object();
    
    private final IndexStorage linkIndices = new IndexStorage();
    private final PortGenerator portGenerator = new PortGenerator();
    
    /** The consumerDescriptor -> producerDescriptor mapping used in AGC's public API and by AcoPlanner. */
    private Map<String, String> contentMapping = Collections.EMPTY_MAP;
    private Map<String, String> previousContentMapping = Collections.EMPTY_MAP;
    /** If AcoPlanManager should report topology change at next getPlan() call because of mapping change. */
    private boolean contentMappingModified = false;
    
    private Plan currentPlan = null;
    private Plan currentPlanAfterReset = null;
    
    public AcoPlanManager(Core core, Thread agcThread) {
        currentTopology.addNode(new UnderlayNetworkNode("underlay hack node"));
        NetworkTopology<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> topologySnapshot;
        synchronized(topologyLock) {
            topologySnapshot = currentTopology.getSnapshot();
            topoDifference.clear();
        }
        
        if (topologySnapshot == null) {
            // TODO: Less violent failure when unable to create TopologySnapshot
            Logger.getLogger(getClass()).error("Cannot create topology snapshot.");
            planner = null;
        } else {
            planner = new AcoPlanner(topologySnapshot, null);
        }
        
        // Waking up the AGC thread is disabled.
        this.agcThread = null;
        aggregator = TopologyAggregator.getInstance(core);
        connectivityStorage = new ConnectivityStorage(new HashMap<UUID, Map<NodeInterface, ConnectionStateHolder>>());
        // Feeds the present nodes and the UP links to the planner: new nodes, nodes whose
        // applications changed, nodes that left and links all go into topoDifference.
        aggregator.addListener(new ConnectivityListener() {
            @Override
            public void init(Set<NetworkNode> nodes, Set<ConnectionStateHolder> connections) {
                for (NetworkNode node : nodes)
                    onNodeChange(node, Collections.<ConnectionStateHolder>emptySet());
                for (ConnectionStateHolder connection : connections)
                    onLinkStateChange(connection);
            }

            @Override
            public void onNewNode(NetworkNode node, Set<ConnectionStateHolder> connections) {
                onNodeChange(node, connections);
            }

            @Override
            public void onNodeChange(NetworkNode node, Set<ConnectionStateHolder> connections) {
                ExtendedOverlayNode eNode = nodeStorage.getExtendedNode(node.getUuid());
                Collection<MediaApplication> oldApps = eNode == null ? null : eNode.getNodeApplications();
                eNode = nodeStorage.updateNode(node);
                synchronized(topologyLock) {
                    if (oldApps == null)
                        topoDifference.add(eNode);
                    else if (!oldApps.equals(node.getApplications()))
                        topoDifference.modify(eNode);
                }
                for (ConnectionStateHolder connection : connections)
                    onLinkStateChange(connection);
            }

            @Override
            public void onNodeLeft(NetworkNode node, Set<ConnectionStateHolder> connections) {
                ExtendedOverlayNode eNode = nodeStorage.removeNode(node);
                if (eNode != null) {
                    synchronized(topologyLock) {
                        topoDifference.remove(eNode);
                    }
                }
            }

            @Override
            public void onLinkStateChange(ConnectionStateHolder connection) {
                NetworkNode remoteNode = nodeStorage.getNodeByIface(connection.remoteInterface);
                if (remoteNode != null)
                    saveNewConnection(connection.localInterface.parentNodeUuid, remoteNode.getUuid(), connection);
            }
        });
    }
    
    private void saveNewConnection(UUID srcUuid, UUID dstUuid, ConnectionStateHolder state) {
        // Only connections in state UP between nodes already known to nodeStorage are recorded;
        // all others are ignored.
        if (!nodeStorage.containsNode(srcUuid) || !nodeStorage.containsNode(dstUuid) || state.state != ConnectionStateHolder.ConnectionState.UP)
            return;
        
        // An existing link object keeps its identity and index on update. In both cases the link
        // is added to the difference so the next getPlan replans.
        ExtendedOverlayLink link = connectivityStorage.getLink(srcUuid, dstUuid, state);
        if (link == null) {
            ExtendedOverlayLink eLink = connectivityStorage.addConnection(srcUuid, dstUuid, state);
            logger.debug("new link: " + eLink.toString());
            synchronized(topologyLock) {
                topoDifference.add(eLink);
            }
        }
        else {
            ExtendedOverlayLink eLink = connectivityStorage.updateConnection(srcUuid, state);
            logger.debug("new link update: " + eLink.toString());
            synchronized(topologyLock) {
                topoDifference.add(eLink);
            }
        }
    }
    
    @Override
    public Plan getPlan() {
        synchronized(topologyLock) {
            // With no pending change, a stored after-reset plan replaces the current plan once and
            // is then cleared. The first plan after a change carries the "reset" property on the
            // live blender target; every later unchanged call returns the copy without it.
            if(!topoDifference.isEmpty() || contentMappingModified) {
                // There has been an update to either topology or content mapping so a new plan is needed.
            }
            else {
                Logger.getLogger(getClass()).info("Returning old plan.");
                if (currentPlanAfterReset != null) {
                    currentPlan = currentPlanAfterReset;
                    currentPlanAfterReset = null;
                }
                return currentPlan;
            }
        }
        Logger.getLogger(getClass()).info("Calling for new plan.");
        Map<String, String> mapping = new HashMap();
        Map<String, String> oldMapping = new HashMap();
        TopologyDifference<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> diff;
        boolean mappingModified;
        synchronized(topologyLock) {
            // The difference object is swapped out under the lock. Topology updates that arrive
            // while planning runs go into the new object and trigger the next plan.
            diff = topoDifference;
            topoDifference = new TopologyDifference<>();
            
            // The mappings and their modified flag are taken under the lock so planning works on one
            // consistent snapshot; a mapping set meanwhile raises the flag again for the next plan.
            mappingModified = contentMappingModified;
            contentMappingModified = false;
            for (Map.Entry<String, String> mappingEntry : contentMapping.entrySet())
                mapping.put(mappingEntry.getKey(), mappingEntry.getValue());
            for (Map.Entry<String, String> mappingEntry : previousContentMapping.entrySet())
                oldMapping.put(mappingEntry.getKey(), mappingEntry.getValue());
        }
        Plan currentPlan;
        // Planning is serialized on the planner so change, match and result reading form one step.
        synchronized(planner) {
            // Tells the planner about the topology changes and the new content mapping.
            planner.change(diff, mapping);
            // Runs the planning algorithm.
            planner.match();
            // Gets the result. 
            AcoPlanner.GlobalResult planningResult = planner.getGlobalResult();
            
            Logger.getLogger(getClass()).info("Planning result - graphs:" + planningResult.graphs.toString());
            
            // Filling the Plan data structure
            Plan.PlanBuilder pb = new Plan.PlanBuilder();
            Plan.PlanBuilder pbAfterReset = new Plan.PlanBuilder();
            
            // Build a PlanElement for each result graph.
            for (String contentDescriptor : planningResult.graphs.keySet()) {
                DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> graph = planningResult.graphs.get(contentDescriptor);
                if (graph == null)
                    continue;
                Logger.getLogger(getClass()).info("planning descriptor: " + contentDescriptor);
                Logger.getLogger(getClass()).info("descriptor graph: " + graph.toString());
                ExtendedOverlayNode producerNode = null;
                // The root is a vertex with no incoming edges. If several vertices qualify, the
                // last one iterated wins.
                for (ExtendedOverlayNode node : graph.vertexSet())
                    if (graph.incomingEdgesOf(node).isEmpty())
                        producerNode = node;
                if (producerNode == null)
                    continue;
                boolean blending = false;
                // && binds tighter than ||, so blending applies when this descriptor is the
                // current "live" source, or when it was the previous "live" source and the mapping
                // changed since the last plan.
                if (contentDescriptor.equals(mapping.get("live")) || contentDescriptor.equals(oldMapping.get("live")) && mappingModified)
                    blending = true;
                // TODO: ^ fix this if old mapping changes too quickly
                ExtendedOverlayNode blendingConsumerNode = null;
                // Filled only while processing the current live graph, and kept across nodes of
                // the same graph. It splits the out-links between the distributor element and the
                // blender element.
                HashSet<ExtendedOverlayLink> blendingOutLinks = new HashSet();
                if (blending)
                    blendingConsumerNode = planner.getConsumerNodes("live").iterator().next();
                
                // buildTargetForLink calls format.getName(), so every link used as a target needs
                // a format in this map.
                Map<ExtendedOverlayLink, Format> streamFormats = planningResult.selectedFormats.get(contentDescriptor);
                
                // Process graph from producer to consumers while creating their plan elements, new nodes are assumed not to disrupt its current stream loop
                ArrayDeque<ExtendedOverlayNode> nodeQueue = new ArrayDeque();
                HashSet<ExtendedOverlayNode> seenNodes = new HashSet();
                nodeQueue.add(producerNode);
                seenNodes.add(producerNode);
                ProducerApplication producer = null;
                while (!nodeQueue.isEmpty()) {
                    ExtendedOverlayNode node = nodeQueue.removeFirst();
                    
                    if (graph.incomingEdgesOf(node).isEmpty()) {
                        producer = node.getProducer(contentDescriptor);
                        // A root node without a producer for this descriptor adds nothing, and its
                        // children are not enqueued.
                        if(producer == null) {
                            continue;
                        }
                        // Add producer element with its outputs
                        PlanElement.PlanElementBuilder producerPeb = new PlanElement.PlanElementBuilder(producer.getUuid(), producer.getProvidedContentDescriptor());
                        producerPeb.setDescriptor(producer.getName());
                        // Producers have only one out-link
                        ExtendedOverlayLink producerOutEdge = graph.outgoingEdgesOf(node).iterator().next();
                        // Producer only has one target
                        List<PlanElement.Target> targetSet = buildTargetForLink(contentDescriptor, graph, producerOutEdge, streamFormats.get(producerOutEdge), mapping, false);
                        producerPeb.addTargets(targetSet);
                        // The producer element is added, and its child enqueued, only if the
                        // out-link yields at least one target.
                        if (!targetSet.isEmpty()) {
                            pb.add(producerPeb.buildPlanElement());
                            pbAfterReset.add(producerPeb.buildPlanElement());
                            // While adding producer elements check where the targets are and add them to queue.
                            nodeQueue.add(producerOutEdge.getToNode());
                            seenNodes.add(producerOutEdge.getToNode());
                        }
                    }
                    else {
                        // Adds the distributors to PlanElements along the selected route
                        Set<ExtendedOverlayLink> outLinks = graph.outgoingEdgesOf(node);
                        // Weird situation where a node sends to the blender but the blender apparently doesn't exist, just ignore it
                        if (blending && outLinks.size() > 0 && node.getDistributor(true) != null) {
                            DistributorApplication predecessorApp = node.getDistributor(false);
                            DistributorApplication blenderApp = node.getDistributor(true);
                            // First build a PlanElement for the predecessor app, this is the distributor on this node if the node has an in-link
                            PlanElement.PlanElementBuilder peb = new PlanElement.PlanElementBuilder(predecessorApp.getUuid(), contentDescriptor);
                            
                            // If the graph uses the blended source, determine which out-links should be connected to the blender
                            if (contentDescriptor.equals(mapping.get("live"))) {
                                ExtendedOverlayNode blendedPathNode = blendingConsumerNode;
                                // Walks back from the live consumer along single in-links until it
                                // reaches this node or the root, leaves the graph or hits null. The
                                // links it passes are marked so they are fed from the blender element
                                // instead of the plain distributor.
                                while (blendedPathNode != node && blendedPathNode != null && graph.containsVertex(blendedPathNode) && !graph.incomingEdgesOf(blendedPathNode).isEmpty()) {
                                    ExtendedOverlayLink inLink = graph.incomingEdgesOf(blendedPathNode).iterator().next();
                                    blendingOutLinks.add(inLink);
                                    blendedPathNode = inLink.getFromNode();
                                }
                            }
                            
                            peb.setDescriptor(predecessorApp.getName());
                            // The predecessor is the producer recorded when the root was dequeued.
                            // The breadth-first order always dequeues the root before any other
                            // node.
                            peb.setPredecessor(producer.getUuid(), graph.incomingEdgesOf(node).iterator().next().getToIface().getAddress(), portGenerator.portAtDistributor(node, predecessorApp, contentDescriptor, false));
                            for (ExtendedOverlayLink outLink : outLinks) {
                                if (!blendingOutLinks.contains(outLink)) {
                                    peb.addTargets(buildTargetForLink(contentDescriptor, graph, outLink, streamFormats.get(outLink), mapping, false));
                                    // Add next node to queue if it is not already there
                                    if (!seenNodes.contains(outLink.getToNode())) {
                                        nodeQueue.add(outLink.getToNode());
                                        seenNodes.add(outLink.getToNode());
                                    }
                                }
                            }
                            // Add a target for the integrated blender on this node
                            Map<String, String> localTargetProperties = new HashMap();
                            // TODO: configure disabling the resolution limit
                            localTargetProperties.put("video-compress", streamFormats.get(graph.incomingEdgesOf(node).iterator().next()).getName());
                            Map<String, String> localTargetPropertiesAfterReset = new HashMap();
                            localTargetPropertiesAfterReset.put("video-compress", streamFormats.get(graph.incomingEdgesOf(node).iterator().next()).getName());
                            // To reset the IP variable in case the graph uses another blender instance
                            // TODO: This needs to be applied to even non-live content descriptors if a new stream is added to a dynamic site's dynamic content descriptor
                            // Real reset target
                            if (contentDescriptor.equals(mapping.get("live"))) {
                                localTargetProperties.put("reset", "any non-null string");
                            }
                            PlanElement.Target localTarget = new PlanElement.Target(blenderApp.getUuid(),
                                    "localhost", portGenerator.portAtDistributor(node, blenderApp, contentDescriptor, true), localTargetProperties);
                            // Reset target for AGC
                            PlanElement.Target localTargetAfterReset = new PlanElement.Target(blenderApp.getUuid(),
                                    "localhost", portGenerator.portAtDistributor(node, blenderApp, contentDescriptor, true), localTargetPropertiesAfterReset);
                            
                            // The copy is taken before localTarget is added, so the after-reset
                            // element has the same remote targets but no "reset" property on its
                            // blender target.
                            PlanElement.PlanElementBuilder pebAfterReset = new PlanElement.PlanElementBuilder(peb);
                            peb.addTarget(localTarget);
                            pb.add(peb.buildPlanElement());
                            // The after-reset plan keeps a blender target only for the current
                            // live graph. A graph that is blending only because it was the
                            // previous live source loses its blender target after the reset.
                            if (contentDescriptor.equals(mapping.get("live")))
                                pebAfterReset.addTarget(localTargetAfterReset);
                            pbAfterReset.add(pebAfterReset.buildPlanElement());
                            
                            // Add a PlanElement for the AGC-inserted source from the blender app
                            peb = new PlanElement.PlanElementBuilder(blenderApp.getUuid(), contentDescriptor);
                            peb.setDescriptor(blenderApp.getName());
                            peb.setPredecessor(predecessorApp.getUuid(), "localhost", portGenerator.portAtDistributor(node, blenderApp, contentDescriptor, true));
                            for (ExtendedOverlayLink outLink : outLinks) {
                                if (blendingOutLinks.contains(outLink)) {
                                    List<PlanElement.Target> targetSet = buildTargetForLink(contentDescriptor, graph, outLink, streamFormats.get(outLink), mapping, false);
                                    peb.addTargets(targetSet);
                                    // Add next node to queue if it is not already there
                                    if (!seenNodes.contains(outLink.getToNode())) {
                                        nodeQueue.add(outLink.getToNode());
                                        seenNodes.add(outLink.getToNode());
                                    }
                                }
                            }
                            PlanElement pe = peb.buildPlanElement();
                            // The blender element is added only if at least one out-link is fed
                            // from it.
                            if (!pe.targets.isEmpty()) {
                                pb.add(peb.buildPlanElement());
                                pbAfterReset.add(peb.buildPlanElement());
                            }
                        }
                        else {
                            // Node is an internal node that has a predecessor
                            ExtendedOverlayLink inLink = graph.incomingEdgesOf(node).iterator().next();
                            MediaApplication predecessorApp;
                            ExtendedOverlayNode predecessorNode = inLink.getFromNode();
                            // For distributors, use their producing distributors as predecessors
                            if (graph.incomingEdgesOf(predecessorNode).size() > 0) {
                                // When the predecessor node blends, links marked as blender paths
                                // take their stream from the blender distributor, and all other
                                // links from the plain distributor.
                                if (blending && predecessorNode.getDistributor(true) != null) {
                                    // If the input uses the blended stream as its source, find out which distributor should be connected to the blender
                                    if (blendingOutLinks.contains(inLink))
                                        predecessorApp = predecessorNode.getDistributor(true);
                                    else
                                        predecessorApp = predecessorNode.getDistributor(false);
                                }
                                else
                                    predecessorApp = predecessorNode.getDistributor(false);
                            }
                            else
                                predecessorApp = predecessorNode.getProducer(contentDescriptor);
                            if(predecessorApp == null) {
                                continue;
                            }
                            // Nodes with out-links get a distributor element. Leaf nodes instead
                            // get one element per consumer whose requested descriptor matches
                            // directly or through the mapping.
                            if (outLinks.size() > 0) {
                                PlanElement.PlanElementBuilder peb;
                                DistributorApplication app = node.getDistributor(false);
                                if (app == null)
                                    continue;
                                peb = new PlanElement.PlanElementBuilder(app.getUuid(), contentDescriptor);
                                peb.setDescriptor(app.getName());
                                for (ExtendedOverlayLink link : outLinks) {
                                    List<PlanElement.Target> targetSet = buildTargetForLink(contentDescriptor, graph, link, streamFormats.get(link), mapping, false);
                                    peb.addTargets(targetSet);
                                    // Add next node to queue if it has targets and is not already there
                                    if (!targetSet.isEmpty() && !seenNodes.contains(link.getToNode())) {
                                        nodeQueue.add(link.getToNode());
                                        seenNodes.add(link.getToNode());
                                    }
                                }
                                peb.setPredecessor(predecessorApp.getUuid(), inLink.getToIface().getAddress(), portGenerator.portAtDistributor(node, app, contentDescriptor, false));
                                pb.add(peb.buildPlanElement());
                                pbAfterReset.add(peb.buildPlanElement());
                            }
                            else {
                                // Add a PlanElement for each consumer connected to this node
                                Set<ConsumerApplication> consumers = node.getAllConsumers();
                                for (ConsumerApplication consumer : consumers) {
                                    if (contentDescriptor.equals(consumer.getRequestedContentDescriptor())
                                            || contentDescriptor.equals(mapping.get(consumer.getRequestedContentDescriptor()))) {
                                        PlanElement.PlanElementBuilder peb = new PlanElement.PlanElementBuilder(consumer.getUuid(), contentDescriptor);
                                        peb.setDescriptor(consumer.getName());
                                        peb.setPredecessor(predecessorApp.getUuid(), inLink.getToIface().getAddress(), portGenerator.portForApp(node, consumer));

                                        pb.add(peb.buildPlanElement());
                                        pbAfterReset.add(peb.buildPlanElement());
                                    }

                                }
                            }
                        }
                    }

                }
                
            }
            // All ordered content descriptors finished processing
            // The field and the returned local both refer to the new plan. The after-reset plan is
            // stored for the next unchanged call.
            this.currentPlan = pb.getPlan();
            currentPlanAfterReset = pbAfterReset.getPlan();
            
            currentPlan = this.currentPlan;
        }

        return currentPlan;
    }
    
    /** Builds a Target object for a given out link, together with updating the values of other data that is needed for building the rest of the plan.
     * @param contentDescriptor The descriptor of the stream going through the out link.
     * @param graph The graph that is being worked on.
     * @param link The out link that the target point to.
     * @param format The video format that is set in the target.
     * @param mapping The content mapping used for matching consumers to the stream.
     * @param blending Whether the target is the blender on the target node.
     * @return The targets for the out link.
     */
    private List<PlanElement.Target> buildTargetForLink(String contentDescriptor, DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> graph, ExtendedOverlayLink link, Format format, Map<String, String> mapping, boolean blending) {
        ExtendedOverlayNode targetNode = link.getToNode();
        // Add target that points to an app in the AGC, or the applications if this is an end point
        if (graph.outgoingEdgesOf(targetNode).size() > 0) {
            // The blending flag chooses between the blender and the plain distributor on the
            // target node. All shown callers pass false.
            DistributorApplication targetApplication = targetNode.getDistributor(blending);
            int port = portGenerator.portAtDistributor(targetNode, targetApplication, contentDescriptor, blending);
            if (targetApplication != null) {
                return Collections.singletonList(new PlanElement.Target(targetApplication.getUuid(),
                        link.getToIface().getAddress(), port, Collections.singletonMap("video-compress", format.getName())));
            }
            // In case the graph has a link to a node with no applications on it
            return Collections.EMPTY_LIST;
        }
        else {
            ArrayList<PlanElement.Target> targetList = new ArrayList();
            // Leaf node: every consumer asking for this descriptor, directly or through the
            // mapping, gets its own target on the link's remote interface address.
            for (ConsumerApplication consumer : targetNode.getAllConsumers()) {
                // Seek a consumer on the target node that can consume this stream
                if (contentDescriptor.equals(consumer.getRequestedContentDescriptor())
                        || contentDescriptor.equals(mapping.get(consumer.getRequestedContentDescriptor()))) {
                    int port = portGenerator.portForApp(targetNode, consumer);
                    
                    targetList.add(new PlanElement.Target(consumer.getUuid(), link.getToIface().getAddress(), port, Collections.singletonMap("video-compress", format.getName())));
                    Logger.getLogger(getClass()).info("buildTargetForLink: " + link + ", format " + format + ", app " + consumer + ", port " + port);
                }
            }
            return targetList;
        }
    }
    
    public void setContentMapping(Map<String, String> contentMapping) {
        synchronized(topologyLock) {
            // The old mapping is kept so the next plan can still treat the previous live
            // descriptor as blending.
            previousContentMapping = this.contentMapping;
            this.contentMapping = contentMapping;
            contentMappingModified = true;
        }
        Logger.getLogger(getClass()).info("manager setMapping: " + contentMapping.toString());
        // agcThread is set to null in the constructor, so no interrupt is sent.
        if (agcThread != null)
            agcThread.interrupt();
    }
    
    
    
    
    /** A HashMap based piece of container for mapping (from above) NetworkNodes to a matching ExtendedOverlayNode objects. */
    private class OverlayNodeMap {
        private final HashMap<NetworkNode, ExtendedOverlayNode> map = new HashMap<>();
        
        public ExtendedOverlayNode addNode(NetworkNode node) {
            ExtendedOverlayNode extNode = map.get(node);
            if (extNode == null) {
                String siteName = (String)node.getProperty("site");
                if (siteName == null)
                    siteName = "";
                NetworkSite site = currentTopology.getSiteByName(siteName);
                EnumMap<TranscodingResourceKind, Double> resources = new EnumMap<>(TranscodingResourceKind.class);
                // TODO: need to enumerate names of properties
                if (node.getProperty("cpu_cores") != null)
                    resources.put(TranscodingResourceKind.CPU_CORES, new Double((Integer) node.getProperty("cpu_cores")));
                else
                    resources.put(TranscodingResourceKind.CPU_CORES, Double.MAX_VALUE);
                if (node.getProperty("gpu_gflops") != null)
                    resources.put(TranscodingResourceKind.GPU_GFLOPS, new Double((Integer) node.getProperty("gpu_gflops")));
                else
                    resources.put(TranscodingResourceKind.GPU_GFLOPS, Double.MAX_VALUE);
                extNode = new ExtendedOverlayNode(node.getName(), site, resources, node);
            }
            else {
                // An existing entry is replaced by the node being added
                map.remove(node);
            }
            map.put(node, extNode);
            return extNode;
        }
        
        public ExtendedOverlayNode removeNode(NetworkNode node) {
            return map.remove(node);
        }
        
        public ExtendedOverlayNode getNode(NetworkNode node) {
            return map.get(node);
        }
    }
    
    protected class IndexStorage {
        int minConsecutiveIndex = 0;
        PriorityQueue<Integer> freedIndices = new PriorityQueue();
        // Does not need to be synchronized by itself, storage synchronizes its operations
        public void freed(Integer i) {
            freedIndices.add(i);
        }
        // Does not need to be synchronized by itself, storage synchronizes its operations
        public Integer get() {
            // Freed indices are reused smallest first, before new consecutive ones. For example,
            // after 0, 1 and 2 are issued and 1 is freed, get() returns 1 and then 3.
            Integer i = freedIndices.poll();
            if (i == null)
                return minConsecutiveIndex++;
            else
                return i;
        }
    }
    /** Contains data of NetworkNodes and their interfaces, which enables acquiring an NetworkNode object with only a UUID or a node interface.
     * Also has a matching OverlayNodeMap that stores mapping between NetworkNodes and ExtendedOverlayNodes and is subcontracted to by NodeStorage.
    */
    private class NodeStorage {
        private final Set<NetworkNode> nodeSet = new HashSet();
        private final Map<UUID, NetworkNode> uuidMap = new HashMap();
        private final Map<NodeInterface, NetworkNode> ifaceMap = new HashMap();
        private final OverlayNodeMap overlayMap = new OverlayNodeMap();
        /**
         * All NodeStorage methods synchronize on the storage. OverlayNodeMap is reached only
         * through them and needs no lock of its own.
         */
        public synchronized ExtendedOverlayNode addNode(NetworkNode node) {
            nodeSet.add(node);
            uuidMap.put(node.getUuid(), node);
            for (NodeInterface iface : node.getInterfaces()) {
                ifaceMap.put(iface, node);
            }
            return overlayMap.addNode(node);
        }
        public synchronized ExtendedOverlayNode removeNode(NetworkNode node) {
            uuidMap.remove(node.getUuid());
            for (NodeInterface iface : node.getInterfaces()) {
                ifaceMap.remove(iface);
            }
            nodeSet.remove(node);
            return overlayMap.removeNode(node);
        }
        public synchronized ExtendedOverlayNode updateNode(NetworkNode node) {
            // An unknown UUID becomes a plain add. Otherwise the old instance leaves nodeSet, and
            // the existing ExtendedOverlayNode is pointed at the new instance.
            NetworkNode oldNode = uuidMap.get(node.getUuid());
            if (oldNode == null)
                return addNode(node);
            nodeSet.remove(oldNode);
            ExtendedOverlayNode eNode = addNode(node);
            eNode.updateOriginalNode(node);
            return eNode;
        }
        public synchronized boolean containsNode(UUID uuid) {
            return uuidMap.containsKey(uuid);
        }
        public synchronized NetworkNode getNodeByIface(NodeInterface iface) {
            return ifaceMap.get(iface);
        }
        public synchronized ExtendedOverlayNode getExtendedNode(UUID uuid) {
            NetworkNode nNode = uuidMap.get(uuid);
            if (nNode == null)
                return null;
            return overlayMap.getNode(nNode);
        }
    }
    /** Holds node overlay link states and links, indexed by the source node UUID and the remote interface. */
    private class ConnectivityStorage {
        private final Map<UUID, Map<NodeInterface, ConnectionStateHolder>> connectivityMap = new HashMap();
        private final Map<UUID, Map<NodeInterface, ExtendedOverlayLink>> linkMap = new HashMap();
        /**
         * Connections whose remote interface belongs to no node in nodeStorage are skipped, so
         * nodes must be stored before this constructor runs.
         */
        public ConnectivityStorage(Map<UUID, Map<NodeInterface, ConnectionStateHolder>> connectivityMap) {
            for (Map.Entry<UUID, Map<NodeInterface, ConnectionStateHolder>> nodeMap : connectivityMap.entrySet()) {
                for (Map.Entry<NodeInterface, ConnectionStateHolder> connection : nodeMap.getValue().entrySet()) {
                    NetworkNode remoteNode = nodeStorage.getNodeByIface(connection.getKey());
                    logger.info("connectivityStorage constructor, connection: " + connection.toString());
                    if (remoteNode != null)
                        addConnection(nodeMap.getKey(), remoteNode.getUuid(), connection.getValue());
                }
            }
        }
        
        /**
         * Declared final because the constructor calls it. Each call takes a fresh link index and
         * replaces any link stored for the same remote interface.
         */
        public final synchronized ExtendedOverlayLink addConnection(UUID srcUuid, UUID dstUuid, ConnectionStateHolder state) {
            logger.debug("addConnection: src " + srcUuid + " dst " + dstUuid + " state " + state);
            if (!connectivityMap.containsKey(srcUuid)) {
                connectivityMap.put(srcUuid, new HashMap<>());
                linkMap.put(srcUuid, new HashMap<>());
            }
            // Connections and links are keyed by the remote interface. dstUuid only selects the
            // link's to-node.
            connectivityMap.get(srcUuid).put(state.remoteInterface, state);
            ExtendedOverlayNode fromNode = nodeStorage.getExtendedNode(srcUuid);
            ExtendedOverlayNode toNode = nodeStorage.getExtendedNode(dstUuid);
            ExtendedOverlayLink eLink = new ExtendedOverlayLink(fromNode, toNode, state, linkIndices.get());
            linkMap.get(srcUuid).put(state.remoteInterface, eLink);
            return eLink;
        }
        
        /**
         * The removed link is returned; its index is not released here.
         */
        public synchronized ExtendedOverlayLink removeConnection(UUID srcUuid, ConnectionStateHolder state) {
            if (!connectivityMap.containsKey(srcUuid))
                return null;
            connectivityMap.get(srcUuid).remove(state.remoteInterface);
            return linkMap.get(srcUuid).remove(state.remoteInterface);
        }
        
        public synchronized ExtendedOverlayLink updateConnection(UUID srcUuid, ConnectionStateHolder state) {
            Map<NodeInterface, ConnectionStateHolder> nodeConnectivityMap = connectivityMap.get(srcUuid);
            if (nodeConnectivityMap == null)
                return null;
            nodeConnectivityMap.put(state.remoteInterface, state);
            return linkMap.get(srcUuid).get(state.remoteInterface);
        }
        
        public synchronized ConnectionStateHolder getConnection(UUID srcUuid, UUID dstUuid, ConnectionStateHolder state) {
            if (!connectivityMap.containsKey(srcUuid))
                return null;
            return connectivityMap.get(srcUuid).get(state.remoteInterface);
        }
        
        public synchronized ExtendedOverlayLink getLink(UUID srcUuid, UUID dstUuid, ConnectionStateHolder state) {
            if (!linkMap.containsKey(srcUuid))
                return null;
            return linkMap.get(srcUuid).get(state.remoteInterface);
        }
    }
    private static class PortGenerator {
        // Next free port of each node that has had ports issued, every issued port reserves four port numbers
        HashMap<ExtendedOverlayNode, Integer> nodeHighest = new HashMap();
        // The ports issued to consumers
        HashMap<MediaApplication, Integer> appToPortMap = new HashMap();
        // Ports assigned to distributors, the keys are [distributor, descriptor] tuples
        HashMap<DistributorApplication, HashMap<String, Integer>> distributorPortMap = new HashMap();
        
        private int getNextPort(ExtendedOverlayNode node) {
            Integer port = nodeHighest.get(node);
            if (port == null)
                port = 5012;
            // Each node has its own counter. The first port issued on a node is 5012, and each
            // call reserves four numbers, so the calls return 5012, 5016, 5020 and so on.
            nodeHighest.put(node, port + 4);
            return port;
        }
        
        int portForApp(ExtendedOverlayNode node, MediaApplication app) {
            // A consumer keeps its first issued port; later calls ignore the node argument.
            Integer port = appToPortMap.get(app);
            if (port != null)
                return port;
            
            port = getNextPort(node);
            appToPortMap.put(app, port);
            
            return port;
        }
        
        int portAtDistributor(ExtendedOverlayNode node, DistributorApplication app, String content, boolean blending) {
            if (blending) {
                // Blender ports go into the same per-app map under the key "blender " + app name.
                // A blender therefore gets one port per app, shared by every content descriptor.
                return portAtDistributor(node, app, "blender " + app.getName(), false);
            }
            else {
                HashMap<String, Integer> distributorMap = distributorPortMap.get(app);
                if (distributorMap != null) {
                    Integer port = distributorMap.get(content);
                    if (port != null)
                        return port;
                    port = getNextPort(node);
                    distributorMap.put(content, port);
                    return port;
                }
                else {
                    distributorPortMap.put(app, new HashMap());
                    Integer port = getNextPort(node);
                    distributorPortMap.get(app).put(content, port);
                    return port;
                }
            }
        }
    }
}
