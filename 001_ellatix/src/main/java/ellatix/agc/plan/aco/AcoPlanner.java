/*
 * Plans, for each produced content, a tree of overlay links from the producer's node to the nodes
 * of the consumers that request it, with one media format chosen per link, using an ant colony
 * search. The constructor sorts the topology's applications into producer, consumer and
 * distributor maps, builds a latency-weighted overlay multigraph, prunes one subgraph per content
 * and creates one ThreadedAnt per producer. match() runs runACO, which runs every ant on a fixed
 * thread pool, round after round. After each round the planner adds the ants' trees onto shared
 * node and link loads and derives overload factors and a feasibility probability, which the ants
 * read in the next round for capacity checks and pheromone deposit. The best combined objective
 * per component is kept. change() applies a TopologyDifference and the current set of request
 * switches, edits the shared maps and re-prunes the graphs of the affected ants.
 */
package ellatix.agc.plan.aco;

import ellatix.agc.plan.PlanManagerConfig;
import ellatix.agc.plan.Planner;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.DistributorApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.media.Format;
import ellatix.media.TranscodingResourceKind;
import ellatix.topology.GeneralNetworkLink;
import ellatix.topology.NetworkTopology;
import ellatix.topology.OverlayNetworkLink;
import ellatix.topology.TopologyDifference;
import ellatix.topology.UnderlayNetworkLink;
import ellatix.topology.UnderlayNetworkNode;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.jgrapht.alg.BellmanFordShortestPath;
import org.jgrapht.graph.DirectedWeightedMultigraph;
import org.jgrapht.traverse.BreadthFirstIterator;

/**
 * Variant of the matchmaker employing an Ant Colony Optimization
 * algorithm.
 */
public class AcoPlanner implements Planner {

    /**
     * Source of the optional properties read in the constructor; a null argument is replaced by a
     * default-constructed PlanManagerConfig, so later lookups need no null check.
     */
    private final PlanManagerConfig matchMakerConfig;

    /**
     * Holds the underlay and overlay elements; change() adds new nodes, access links and overlay
     * links to it, and runACO writes loads and overloads into its links and nodes.
     */
    private final NetworkTopology<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> networkTopology;

    /**
     * Global overlay graph that every per-content subgraph is pruned from; PerStreamEliminator is
     * bound to it, and change() adds and removes its vertices and edges.
     */
    private final DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> graph = new DirectedWeightedMultigraph<>(
            ExtendedOverlayLink.class);
    /**
     * Pruned subgraph per content, computed once in the constructor; a ThreadedAnt built later
     * takes its graph from here when the content has an entry.
     */
    private final HashMap<String, DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink>> producerGraphs;

    /**
     * One producer per provided content descriptor; in the constructor a later producer of the
     * same content overwrites the earlier one, while change() keeps the producer already
     * registered.
     */
    private final HashMap<String, ProducerApplication> producers = new HashMap<>();
    /**
     * Keyed by the descriptor a consumer effectively requests, that is after the request-switch
     * mapping, so a switched consumer is filed under the producer's content.
     */
    private final HashMap<String, HashSet<ConsumerApplication>> consumers = new HashMap<>();
    private final HashSet<DistributorApplication> distributors = new HashSet<>();

    /**
     * Maps each known application to its overlay node; ants use it to find the producer's start
     * node and the distributor nodes, and updateGraph resolves ancestor names through it.
     */
    private final HashMap<MediaApplication, ExtendedOverlayNode> appToNodeMap = new HashMap<>();
    private final HashMap<String, ExtendedOverlayNode> producerNodes = new HashMap<>();
    /**
     * Kept in step with consumers: same keys, holding the nodes of those consumers. Ants call
     * contains on the entry of their content without a null check, which is why change() creates
     * empty sets for new contents.
     */
    private final HashMap<String, HashSet<ExtendedOverlayNode>> consumerNodes = new HashMap<>();

    /**
     * Request switches: maps a consumer's own requested descriptor to the producer descriptor it
     * is switched to. Only change() fills it; getRealRequestedContentDescriptor and nodeCanReceive
     * read it.
     */
    private final HashMap<String, String> additionalDescriptorMapping = new HashMap<>();

    /**
     * Rebuilt from the current overlay nodes and links in the constructor and at the end of each
     * change().
     */
    private SiteGraph siteGraph;

    /**
     * Counts consumer applications added in the constructor and through new nodes in change(); the
     * pheromone updaters scale their deposit by it and runACO passes it to includeDisturbances.
     */
    private int consumersCount = 0;
    /**
     * Overlay links the planner works with; each ant sizes its roulette selectors and link data
     * from it, and change() drops the links of removed nodes.
     */
    private final HashSet<ExtendedOverlayLink> overlayLinks = new HashSet<>();

    /**
     * One ant per produced content; runACO hands the whole list to invokeAll, so every ant runs
     * once per iteration.
     */
    private final ArrayList<ThreadedAnt> antThreads = new ArrayList<>();
    /**
     * Created afresh by each runACO call, since every run ends by shutting it down.
     */
    private ExecutorService threadPool;

    /**
     * Links with a capacity below this value are eliminated by shouldEliminateLink.
     */
    private double minCapacityMbits = 0;

    /**
     * Largest overlay link latency, the reference point of setLinkPreferences; change() raises it
     * when a new link is slower.
     */
    private double maxLinkLatency = 0.0;

    /**
     * Best combined result per objective component over all ants; each starts at Double.MAX_VALUE
     * so the first real iteration compares lower.
     */
    private final EnumMap<ObjectiveFuncComponent, GlobalResult> globalResults = new EnumMap<>(
            ObjectiveFuncComponent.class);

    private double inflatedQuality = 0.0;

    /**
     * Read from config or defaulted, then clamped in the constructor to the range from 1 to one
     * less than the processor count.
     */
    private int workerThreads;
    /**
     * How many walks call() tries per iteration before the ant reports failure; 0 makes every call
     * fail at once and so ends runACO after its first round.
     */
    private final int antAttempts;
    private final boolean forbidNearLoops;
    private final boolean reconnectOnProducerNearLoop;

    private final boolean inflate;

    /**
     * A positive value stops runACO after that many iterations; zero or a negative value switches
     * to the wall-clock limit runtimeLimitMillis.
     */
    private int iterationLimit;
    /**
     * When true, global bests store clones of the ants' graphs and results; when false they keep
     * references to the ants' live objects.
     */
    private final boolean copyOptimum;

    /**
     * Chosen from the config flags testFullRandom and testLatencyRandom, in that order of
     * precedence, and ACO otherwise; call() passes it to sendAnt(EdgeSelectionType), which
     * forwards to sendAnt().
     */
    EdgeSelectionType type;

    /**
     * Overrides the configured limit for later match() calls; values of zero or below switch to
     * the time limit.
     */
    public void setIterationLimit(int iterationLimit) {
        this.iterationLimit = iterationLimit;
    }

    /**
     * Chosen by name in the constructor; every ant uses this one instance at the start of each
     * walk after the first iteration.
     */
    private final PheromoneUpdater phUpdater;

    /**
     * Objective of the latest iteration, summed over all ants that produced a tree and divided by
     * the probability penalty; ants read it in the next iteration to size their pheromone deposit.
     */
    Objective currentObjective = new Objective();

    /**
     * Set only when the SUM component improved in the latest iteration.
     */
    private boolean lastImproved = false;

    /**
     * Share of underlay links not over capacity in the latest iteration, floored at 0.0001; for
     * example 2 overloaded links out of 10 give 0.8. Ants read it for the pheromone deposit.
     */
    private double totalProbability = 1.0;

    /**
     * Wall-clock budget used when iterationLimit is not positive; it is checked after each full
     * iteration, so a run can exceed it by up to one iteration.
     */
    private final int runtimeLimitMillis = 100;

    /**
     * Set by change() and not cleared anywhere in this class; while set, runACO sums the ants'
     * disturbance counts each iteration.
     */
    private boolean changed = false;
    private boolean modifiedRequests = false;
    /**
     * Cleared by change(); set again once an iteration improves some component with probability at
     * least acceptObjectiveThreshold. While clear, ants that have an original result are
     * restricted to its links.
     */
    private boolean settledAfterChange = true;
    /**
     * Sum of the ants' disturbance counts in the latest iteration, collected only after a
     * change().
     */
    private int disturbed = 0;

    /**
     * Disturbance count and probability of the iteration that last improved the SUM component.
     */
    private int bestDisturbed = 0;
    private double bestProbability = 0.0;

    /**
     * Bound to graph, so its one-argument getProducerSubgraph always prunes a clone of the current
     * global graph and leaves graph itself intact.
     */
    private final PerStreamEliminator eliminator = new PerStreamEliminator(graph);

    /**
     * Accept objective if probability of feasible solution is larger than this value.
     */
    private final double acceptObjectiveThreshold = 0.99;

    /**
     * Preference of a link whose latency equals maxLinkLatency; setLinkPreferences computes 0.5 +
     * 0.5 * (maxLinkLatency - latency), so with a maximum of 40 a link of latency 10 gets 0.5 +
     * 0.5 * 30 = 15.5.
     */
    private final double initPrefMaxLatency = 0.5;

    private final double linkOverloadPush = 1.0;
    /**
     * A node's overload factor is min(1, 1.5 / worst load ratio): a node using 1.2 times a
     * resource still gets 1.0, while one using 3 times gets 0.5. The link factor is the minimum
     * underlay factor times 1.0.
     */
    private final double nodeOverloadPush = 1.5;

    /**
     * Defaults used when the config lacks the matching property.
     */
    private final int defaultWorkerThreads = 7;
    private final int defaultAntAttempts = 5;
    private final boolean defaultForbidNearLoops = true;
    private final boolean defaultReconnectOnProducerNearLoop = true;

    private final int defaultIterationLimit = -1;

    private final boolean defaultCopyOptimum = true;

    private final boolean defaultInflate = true;


    /**
     * @param networkTopology the resources the planner operates on.
     * @param matchMakerConfig the init parameters of the planner.
     */
    public AcoPlanner(
            NetworkTopology<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> networkTopology,
            PlanManagerConfig matchMakerConfig) {
        this.networkTopology = networkTopology;

        // A missing config behaves like an empty default one rather than failing on the property
        // lookups below.
        if (matchMakerConfig != null) {
            this.matchMakerConfig = matchMakerConfig;
        } else {
            this.matchMakerConfig = new PlanManagerConfig();
        }

        // Indexes every application by kind; producers are keyed by the content they provide,
        // consumers by the content they effectively request, and each consumer raises
        // consumersCount.
        for (ExtendedOverlayNode node : networkTopology.getOverlayNodes()) {
            for (MediaApplication app : node.getNodeApplications()) {
                appToNodeMap.put(app, node);

                if (app instanceof ProducerApplication) {
                    ProducerApplication producer = (ProducerApplication) app;
                    String content = producer.getProvidedContentDescriptor();

                    producers.put(content, producer);
                    producerNodes.put(content, node);
                } else if (app instanceof DistributorApplication) {
                    distributors.add((DistributorApplication) app);
                } else if (app instanceof ConsumerApplication) {
                    ConsumerApplication consumer = (ConsumerApplication) app;
                    // additionalDescriptorMapping is still empty here, so this is the consumer's
                    // own requested descriptor.
                    String content = getRealRequestedContentDescriptor(consumer);

                    HashSet<ConsumerApplication> consumerSet = consumers.get(content);
                    if (consumerSet == null) {
                        consumerSet = new HashSet<>();
                        consumers.put(content, consumerSet);
                        consumerNodes.put(content, new HashSet<ExtendedOverlayNode>());
                    }

                    consumerSet.add(consumer);
                    consumerNodes.get(content).add(node);
                    consumersCount++;
                }
            }
        }

        // The value is cast to Integer and unboxed, so a property of another type throws
        // ClassCastException.
        if (this.matchMakerConfig.getProperty("workerThreads") != null) {
            workerThreads = (int) this.matchMakerConfig.getProperty("workerThreads");
        } else {
            workerThreads = defaultWorkerThreads;
        }

        if (this.matchMakerConfig.getProperty("antAttempts") != null) {
            antAttempts = (int) this.matchMakerConfig.getProperty("antAttempts");
        } else {
            antAttempts = defaultAntAttempts;
        }

        if (this.matchMakerConfig.getProperty("iterationLimit") != null) {
            iterationLimit = (int) this.matchMakerConfig.getProperty("iterationLimit");
        } else {
            iterationLimit = defaultIterationLimit;
        }

        if (this.matchMakerConfig.getProperty("copyOptimum") != null) {
            copyOptimum = (boolean) this.matchMakerConfig.getProperty("copyOptimum");
        } else {
            copyOptimum = defaultCopyOptimum;
        }

        for (ExtendedOverlayLink link : this.networkTopology.getOverlayLinks()) {
            graph.addEdge(link.getFromNode(), link.getToNode(), link);
            overlayLinks.add(link);
        }

        for (ExtendedOverlayNode node : graph.vertexSet()) {
            if (graph.edgesOf(node).isEmpty()) {
                graph.removeVertex(node);
            }
        }

        // Stores each link's latency as its weight.
        setWeightsAsLatencies(graph);

        // Sized at twice the content count so the map does not rehash while being filled.
        producerGraphs = new HashMap<>(2 * getProducedContents().size());

        // Needs producerNodes and consumerNodes filled first, since the pruning starts from the
        // producer's node and walks back from the consumer nodes.
        for (String content : getProducedContents()) {
            producerGraphs.put(content, eliminator.getProducerSubgraph(content));
        }

        // The maximum must be known before setLinkPreferences, whose formula measures each link
        // against it.
        setMaxLinkLatency();

        setLinkPreferences(overlayLinks);

        resetOverlayLinks(overlayLinks);
        resetOverlayNodes(networkTopology.getOverlayNodes());

        if (this.matchMakerConfig.getProperty("forbidNearLoops") != null) {
            forbidNearLoops = this.matchMakerConfig.getBooleanProperty("forbidNearLoops");
        } else {
            forbidNearLoops = defaultForbidNearLoops;
        }

        if (this.matchMakerConfig.getProperty("reconnectOnProducerNearLoop") != null) {
            reconnectOnProducerNearLoop = this.matchMakerConfig.getBooleanProperty("reconnectOnProducerNearLoop");
        } else {
            reconnectOnProducerNearLoop = defaultReconnectOnProducerNearLoop;
        }

        if (this.matchMakerConfig.getProperty("inflate") != null) {
            inflate = this.matchMakerConfig.getBooleanProperty("inflate");
        } else {
            inflate = defaultInflate;
        }

        for (ExtendedOverlayNode node : networkTopology.getOverlayNodes()) {
            node.resetLoad();
        }

        // Every component starts at Double.MAX_VALUE, so the first iteration of a run replaces it.
        for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
            globalResults.put(c, new GlobalResult());
        }

        siteGraph = new SiteGraph(networkTopology.getOverlayNodes(), overlayLinks, true);

        if (this.matchMakerConfig.getBooleanProperty("testFullRandom")) {
            type = EdgeSelectionType.FR;
        } else if (this.matchMakerConfig.getBooleanProperty("testLatencyRandom")) {
            type = EdgeSelectionType.LD;
        } else {
            type = EdgeSelectionType.ACO;
        }

        // A missing or unknown name selects the updater that weighs node overload too.
        String updaterName = (String) this.matchMakerConfig.getProperty("pheromoneUpdater");
        phUpdater = selectPheromoneUpdater(updaterName);

        // Keeps one processor free, but uses at least one thread (newFixedThreadPool rejects 0).
        workerThreads = Math.max(1, Math.min(workerThreads, Runtime.getRuntime().availableProcessors() - 1));

        for (ProducerApplication producer : producers.values()) {
            // One ant per produced content descriptor; a later producer of the same content
            // replaces the earlier one in producers. Its graph data are computed here, since
            // match() may run before any change().
            ThreadedAnt ant = new ThreadedAnt(producer, type);
            // updateGraph returns at once unless this flag is set, so the flag must be raised
            // first for the ant to learn its reachable consumers and priority.
            ant.requireGraphUpdate();
            ant.updateGraph();
            antThreads.add(ant);
        }
    }


    /**
     * Sets the load of the given links to zero.
     *
     * @param links the links to be reset.
     */
    private void resetOverlayLinks(Collection<ExtendedOverlayLink> links) {
        for (ExtendedOverlayLink link : links) {
            link.setLoad(0.0);
        }
    }


    /**
     * Resets the load of the given nodes.
     *
     * @param nodes the nodes to be reset.
     */
    private void resetOverlayNodes(Collection<ExtendedOverlayNode> nodes) {
        for (ExtendedOverlayNode node : nodes) {
            node.resetLoad();
        }
    }


    /**
     * Resets the load and transfer count of the given links.
     *
     * @param links the links to be reset.
     */
    private void resetUnderlayLinks(Collection<ExtendedUnderlayLink> links) {
        for (ExtendedUnderlayLink link : links) {
            link.setLoad(0.0);
            // Transfers must restart from zero each iteration, since runACO derives an underlay
            // link's overload as one over its transfer count.
            link.setTransfers(0);
        }
    }


    /**
     * Determines the maximal latency of all overlay links and stores it in a field.
     */
    private void setMaxLinkLatency() {
        // Starts from 0 so the result reflects only current links; with no links it stays 0.
        maxLinkLatency = 0.0;

        for (ExtendedOverlayLink link : overlayLinks) {
            if (link.getLatency() > maxLinkLatency) {
                maxLinkLatency = link.getLatency();
            }
        }
    }


    /**
     * Return the content descriptor that the given consumer behaves as requesting. That is, either the one set in the
     * consumer itself or the one set on request switch.
     *
     * @param consumer the consumer.
     * @return the descriptor.
     */
    private String getRealRequestedContentDescriptor(ConsumerApplication consumer) {
        String descriptor = consumer.getRequestedContentDescriptor();

        // Follows only one step of the mapping: with a to b and b to c, a consumer requesting a is
        // treated as requesting b.
        if (additionalDescriptorMapping.get(descriptor) != null) {
            descriptor = additionalDescriptorMapping.get(descriptor);
        }

        return descriptor;
    }


    /**
     * Check whether the given link is useless: its capacity is below the minimum, or its source cannot send or its
     * target cannot receive.
     *
     * @param link the link to check.
     * @return true if the link should be eliminated, false otherwise.
     */
    public final boolean shouldEliminateLink(ExtendedOverlayLink link) {
        boolean eliminate = false;

        // Capacity is tested first; links that pass it are then judged only by the kinds of
        // application on their end nodes, ignoring which content those applications handle.
        if (link.getCapacity() < minCapacityMbits) {
            eliminate = true;
        } else {
            boolean hasSender = false;
            boolean hasReceiver = false;

            for (MediaApplication app : link.getFromNode().getNodeApplications()) {
                if (app instanceof ProducerApplication || app instanceof DistributorApplication) {
                    hasSender = true;
                }
            }

            for (MediaApplication app : link.getToNode().getNodeApplications()) {
                if (app instanceof ConsumerApplication || app instanceof DistributorApplication) {
                    hasReceiver = true;
                }
            }

            if (!hasSender || !hasReceiver) {
                eliminate = true;
            }
        }

        return eliminate;
    }


    /**
     * Set the link preference of the given links to a value depending on their latency. Links with latencies close to
     * maxLinkLatency get a small value, links with low latencies get a high value.
     *
     * @param links the links to set the preference in.
     */
    private void setLinkPreferences(Collection<ExtendedOverlayLink> links) {
        for (ExtendedOverlayLink link : links) {
            // Higher latency means lower preference: with a maximum of 40, latencies 40, 20 and 0
            // give 0.5, 10.5 and 20.5. A link whose latency equals the maximum gets exactly
            // initPrefMaxLatency.
            link.setLinkPreference(initPrefMaxLatency + (1.0 - initPrefMaxLatency) * (maxLinkLatency - link.getLatency()));
        }
    }


    /**
     * Core method of the algorithm.
     */
    private void runACO() {
        // Start of the wall-clock budget checked at the end of each iteration when there is no
        // iteration limit.
        long startTime = System.currentTimeMillis();

        int iterations = 0;

        boolean stop = false;

        Logger.getLogger(getClass()).info("Running ACO with ants:");

        // Before the first round each ant gets the links leading to fixated consumers in its
        // original result, which sendAnt then prefers over all other restrictions.
        for (ThreadedAnt ant : antThreads) {
            HashSet<ExtendedOverlayLink> fixatedConsumerPaths = buildFixatedConsumerPaths(ant);
            ant.setFixatedConsumerPaths(fixatedConsumerPaths);

            // Ants with at most one reachable consumer lose both the fixated paths just set and
            // the restricting links, so they always walk unrestricted by them.
            if (ant.reachableConsumers > 1) {
                if (ant.originalResult != null) {
                    Logger.getLogger(getClass()).info("origResult: " + ant.originalResult.toString());
                } else {
                    Logger.getLogger(getClass()).info("origResult: null");
                }

                HashSet<ExtendedOverlayLink> previousLinks = new HashSet<>();

                if (ant.originalResult != null && ant.originalResult.outGraph != null) {
                    for (ExtendedOverlayLink link : ant.originalResult.outGraph.edgeSet()) {
                        previousLinks.add(link);
                    }

                    ant.setRestrictingLinks(previousLinks);
                }
            } else {
                // Empty sets also make sendAnt choose its restriction from settledAfterChange and
                // the original result alone.
                ant.setFixatedConsumerPaths(new HashSet<ExtendedOverlayLink>());
                ant.setRestrictingLinks(new HashSet<ExtendedOverlayLink>());
            }

            Logger.getLogger(getClass()).info("\t\"" + ant.contentDescriptor + "\" restrictingLinks: " + ant.restrictingLinks.toString());
            Logger.getLogger(getClass()).info(
                    "\t\"" + ant.contentDescriptor + "\" fixated consumer paths: " + ant.fixatedConsumerPaths.toString());
            Logger.getLogger(getClass()).info("\t\"" + ant.contentDescriptor + "\" " + ant.producer + " " + ant.reachableConsumers);
            Logger.getLogger(getClass()).info("\t" + ant.g.toString());
        }

        Logger.getLogger(getClass()).info(producers.toString());
        Logger.getLogger(getClass()).info(producerNodes.toString());
        Logger.getLogger(getClass()).info(consumers.toString());
        Logger.getLogger(getClass()).info(consumerNodes.toString());
        Logger.getLogger(getClass()).info(appToNodeMap.toString());

        Logger.getLogger(getClass()).info(graph.toString());

        // A shut-down ExecutorService accepts no tasks, hence a new pool per run.
        threadPool = Executors.newFixedThreadPool(workerThreads);

        while (!stop) {
            // Iteration 0 makes each ant reset its pheromone to 1 instead of applying the updater.
            for (ThreadedAnt ant : antThreads) {
                ant.setIteration(iterations);
            }

            try {
                // invokeAll blocks until every ant has finished its walk; the returned futures are
                // in the order of antThreads.
                List<Future<Boolean>> antResults = threadPool.invokeAll(antThreads);

                // An ant returns false only after all antAttempts walks failed to reach every
                // reachable consumer.
                for (Future<Boolean> result : antResults) {
                    // One failed ant ends the whole run; the thread pool is shut down first.
                    if (!result.get()) {
                        threadPool.shutdownNow();
                        return;
                    }
                }
            } catch (InterruptedException | ExecutionException ex) {
                threadPool.shutdownNow();
                Logger.getLogger(getClass()).warn(Arrays.toString(ex.getCause().getStackTrace()), ex);
                return;
            }

            // From here the iteration is single-threaded: the ants' trees are summed onto shared
            // loads, which the ants read only in the next round.
            totalProbability = 1.0;

            // Loads of the previous iteration are cleared so that only this iteration's trees are
            // counted.
            resetOverlayLinks(overlayLinks);
            resetOverlayNodes(networkTopology.getOverlayNodes());
            resetUnderlayLinks(networkTopology.getUnderlayLinks());

            currentObjective.reset();
            disturbed = 0;

            // An ant whose producer node is missing from its graph, or that found no first hop,
            // finishes without an output graph and adds nothing.
            for (ThreadedAnt streamAnt : antThreads) {
                if (streamAnt.outGraph == null) {
                    continue;
                }

                for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                    currentObjective.add(c, streamAnt.getObjective(c));
                }

                for (ExtendedOverlayLink link : streamAnt.getOutGraph().edgeSet()) {
                    // The bandwidth is truncated to a whole number before being added, so 2.7
                    // counts as 2.0.
                    double bw = (long) streamAnt.linkData.get(link).selectedFormat.getBandwidth();
                    link.addToLoad(bw);

                    // Every underlay link carrying this overlay link gets the same bandwidth and
                    // one transfer tagged with the ant's highest consumer priority.
                    for (UnderlayNetworkLink physical : link.getAssociatedUnderlay()) {
                        ExtendedUnderlayLink uLink = (ExtendedUnderlayLink) physical;

                        uLink.addTransferWithPriority(streamAnt.getMaxPriority());
                        uLink.addLoad(bw);
                    }
                }

                // The ant's per-node load is moved onto the shared node and then cleared, so its
                // next walk starts from zero.
                for (ExtendedOverlayNode node : streamAnt.getOutGraph().vertexSet()) {
                    node.addToLoad(streamAnt.nodeData.get(node).load);

                    streamAnt.nodeData.get(node).resetLoad();
                }
            }

            // SUM becomes LATENCY plus QUALITY, for example 120 + 30 = 150.
            currentObjective.calculateSum();

            // maxResLoad holds the worst load-to-resource ratio among overloaded resources,
            // starting at 1. A resource of 0 with any load gives an infinite ratio and so an
            // overload factor of 0.
            for (ExtendedOverlayNode node : networkTopology.getOverlayNodes()) {
                double maxResLoad = 1.0;

                for (TranscodingResourceKind r : TranscodingResourceKind.values()) {
                    double resLoad = node.getLoad(r);
                    double resValue = node.getResource(r);

                    if (resLoad > resValue) {
                        // Raises the ratio only when this resource is worse: loads of 3 on 2 and
                        // of 5 on 4 give 1.5, not 1.25.
                        if (maxResLoad * resValue < resLoad) {
                            maxResLoad = resLoad / resValue;
                        }
                    }
                }

                // With a worst ratio of 1.5 the factor is exactly 1.0; with 3.0 it is 0.5.
                node.setOverload(Math.min(1.0, nodeOverloadPush / maxResLoad));
            }

            int overloadedUnderlayLinks = 0;

            // An underlay link's factor depends on how many transfers share it, not on its
            // capacity: 4 transfers give 0.25, idle links 1.0. Capacity only decides whether the
            // link counts as overloaded.
            for (ExtendedUnderlayLink link : networkTopology.getUnderlayLinks()) {
                if (link.getLoad() > 0.0) {
                    double overLoad = 1.0 / link.getTransfers();

                    if (link.getCapacity() < link.getLoad()) {
                        overloadedUnderlayLinks++;
                    }

                    link.setOverload(overLoad);
                } else {
                    link.setOverload(1.0);
                }
            }

            // An overlay link takes the smallest factor of the underlay links it is associated
            // with, times linkOverloadPush; with no associated underlay it stays at 1.0.
            for (ExtendedOverlayLink link : networkTopology.getOverlayLinks()) {
                double minOverload = 1.0;

                for (UnderlayNetworkLink uLink : link.getAssociatedUnderlay()) {
                    minOverload = Math.min(minOverload, ((ExtendedUnderlayLink) uLink).getOverload());
                }

                link.setOverload(minOverload * linkOverloadPush);
            }

            // With no underlay links the division is 0/0, and Math.max returns NaN, which
            // includeProbability later replaces by 0.0001.
            totalProbability = Math.max(1.0 - (double) overloadedUnderlayLinks / networkTopology.getUnderlayLinks().size(), 0.0001);

            if (changed) {
            }

            // Divides every component by probability to the power 100: 0.99 multiplies the
            // objective by about 2.7, 0.9 by about 37,600.
            currentObjective.includeProbability(totalProbability);

            // Disturbance counts are gathered only once change() has run.
            if (changed) {
                for (ThreadedAnt ant : antThreads) {
                    disturbed += ant.getDisturbedTransmissions();
                }

                currentObjective.includeDisturbances(disturbed, consumersCount);
            }

            lastImproved = false;

            if (changed) {
            }

            // Components are checked in declaration order, SUM first; each one whose value beats
            // the stored best is taken over into globalResults and into every ant's own best.
            for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                if (currentObjective.get(c) < globalResults.get(c).objective.get(c)) {
                    // Any improvement with probability of at least 0.99 ends the unsettled phase
                    // after a change, for every ant from the next walk on.
                    if (totalProbability >= acceptObjectiveThreshold) {
                        settledAfterChange = true;
                    }

                    // A SUM improvement is taken regardless of probability; a LATENCY or QUALITY
                    // improvement below the threshold stops the loop, so later components are not
                    // examined. At probability 0.95 with SUM and LATENCY both better, only SUM is
                    // stored.
                    if (c == ObjectiveFuncComponent.SUM) {
                        lastImproved = true;
                        bestDisturbed = disturbed;
                        bestProbability = totalProbability;
                    } else if (totalProbability < acceptObjectiveThreshold) {
                        break;
                    }

                    // Stores all ants' current trees and formats together, recomputing the stored
                    // objective from their live objectives.
                    globalResults.get(c).update(antThreads, copyOptimum, totalProbability);

                    for (ThreadedAnt ant : antThreads) {
                        ant.setGlobalBest(c);
                    }

                    // Without copies only the first improved component is stored per iteration.
                    if (!copyOptimum) {
                        break;
                    }
                }
            }

            iterations++;

            // A positive iteration limit takes precedence over the time budget.
            if (iterationLimit > 0) {
                if (iterations >= iterationLimit) {
                    stop = true;
                }
            } else {
                long runtime = System.currentTimeMillis() - startTime;

                if (runtime > runtimeLimitMillis) {
                    stop = true;
                }
            }
        }

        // Ends the pool's threads; the next run creates a new pool.
        threadPool.shutdownNow();
    }


    /**
     * Builds the set of links of the original result that lie on the paths to consumers marked as having a fixated
     * path.
     *
     * @param ant the ant whose original result is used.
     * @return the set of links.
     */
    private HashSet<ExtendedOverlayLink> buildFixatedConsumerPaths(ThreadedAnt ant) {
        // Without an original tree there is nothing to fix, so the ant walks free of fixated
        // paths.
        if (ant.originalResult == null || ant.originalResult.outGraph == null) {
            return new HashSet<>();
        }

        Set<ExtendedOverlayNode> fixatedConsumerNodes = new HashSet<>();

        for (ConsumerApplication consumer : consumers.get(ant.contentDescriptor)) {
            // Only the exact string "true" marks a consumer; a missing property or another
            // spelling does not.
            if ("true".equals(consumer.getProperty("fixated_path"))) {
                fixatedConsumerNodes.add(appToNodeMap.get(consumer));
            }
        }

        if (fixatedConsumerNodes.isEmpty()) {
            return new HashSet<>();
        }

        HashSet<ExtendedOverlayLink> fixatedLinks = new HashSet<>();
        ArrayDeque<ExtendedOverlayNode> nodeQueue = new ArrayDeque<>();
        HashSet<ExtendedOverlayNode> seenNodes = new HashSet<>();

        // Consumers absent from the original tree are not traced, as they have no path to keep.
        for (ExtendedOverlayNode consumerNode : fixatedConsumerNodes) {
            if (ant.originalResult.outGraph.containsVertex(consumerNode)) {
                nodeQueue.add(consumerNode);
            }
        }

        ExtendedOverlayNode currentNode;

        // Walks the original tree backwards from the fixated consumers; every incoming link met is
        // collected, so the result is the union of their paths back to the producer.
        while (!nodeQueue.isEmpty()) {
            currentNode = nodeQueue.removeFirst();

            for (ExtendedOverlayLink inLink : ant.originalResult.outGraph.incomingEdgesOf(currentNode)) {
                fixatedLinks.add(inLink);

                ExtendedOverlayNode fromNode = inLink.getFromNode();

                if (!seenNodes.contains(fromNode)) {
                    nodeQueue.add(fromNode);
                    seenNodes.add(fromNode);
                }
            }
        }

        return fixatedLinks;
    }


    public double getInflatedQuality() {
        return inflatedQuality;
    }


    /**
     * The pool is created by runACO, so this needs a prior match().
     */
    void shutdown() {
        threadPool.shutdownNow();
    }


    int getConsumersCount() {
        return consumersCount;
    }


    private Set<String> getProducedContents() {
        return producers.keySet();
    }


    /**
     * Looks up the producer of a content and then its node; null when the content has no producer.
     */
    public ExtendedOverlayNode getProducerNode(String contentProvider) {
        return appToNodeMap.get(producers.get(contentProvider));
    }


    /**
     * Returns the live set, so changes made to it change the planner's own state.
     */
    public Set<ExtendedOverlayNode> getConsumerNodes(String contentProvider) {
        return consumerNodes.get(contentProvider);
    }


    public int getBestDisturbed() {
        return bestDisturbed;
    }


    public double getBestProbability() {
        return bestProbability;
    }


    private void doMatchInternal() {
        runACO();
    }


    /**
     * Execute one matchmaking run.
     */
    public void match() {
        // Runs the search synchronously; it returns when the iteration or time limit is reached or
        // as soon as one ant fails.
        runACO();
    }


    /**
     * Marks in the difference the producer node and every consumer node of a content as modified.
     */
    private void modifyNodesForRequestSwitch(
            TopologyDifference<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> difference,
            String descriptor) {
        if (producerNodes.get(descriptor) != null) {
            difference.modify(producerNodes.get(descriptor));
        }

        if (consumerNodes.get(descriptor) != null) {
            for (ExtendedOverlayNode node : consumerNodes.get(descriptor)) {
                difference.modify(node);
            }
        }
    }


    /**
     * Adapts the planner to changes in the network or to new user requests.
     *
     * @param difference changes in the network.
     * @param newRequests changes in the requests.
     */
    public void change(
            TopologyDifference<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> difference,
            Map<String, String> newRequests) {
        // A null difference makes the call a no-op, even when new requests are given.
        if (difference == null) {
            return;
        }

        // newRequests must not be null: it is used unguarded here and below.
        Logger.getLogger(getClass()).info("newRequests: " + newRequests.toString());

        // Tells runACO to count disturbances and sendAnt to prefer the original paths until an
        // iteration settles.
        changed = true;
        settledAfterChange = false;

        Set<String> graphsToRebuild = new HashSet<>();

        // First pass: ants whose content is a switch target are re-pruned, and consumers that no
        // longer map to the ant's content are dropped.
        for (ThreadedAnt ant : antThreads) {
            if (additionalDescriptorMapping.containsValue(ant.contentDescriptor)) {
                ant.requireGraphUpdate();
            }

            // Contents without a consumer entry are skipped here.
            if (consumers.get(ant.contentDescriptor) != null) {
                Iterator<ConsumerApplication> it = consumers.get(ant.contentDescriptor).iterator();

                while (it.hasNext()) {
                    ConsumerApplication consumer = it.next();

                    // A consumer filed under content b stays when its own request is b, when the
                    // existing mapping sends its request to b, or when the new requests do; only
                    // when none of these holds is it removed from b.
                    if (!consumer.getRequestedContentDescriptor().equals(ant.contentDescriptor) &&
                            !ant.contentDescriptor.equals(additionalDescriptorMapping.get(consumer.getRequestedContentDescriptor())) &&
                            !ant.contentDescriptor.equals(newRequests.get(consumer.getRequestedContentDescriptor()))) {
                        Logger.getLogger(getClass()).info("Removing consumer: desc: " + ant.contentDescriptor + "consdesc: " + consumer
                                .getRequestedContentDescriptor() + additionalDescriptorMapping.toString() + newRequests.toString());

                        it.remove();
                        consumerNodes.get(ant.contentDescriptor).remove(appToNodeMap.get(consumer));

                        ant.requireGraphUpdate();
                    }
                }

                // Then drops consumer nodes that no longer host any consumer of this content.
                if (consumerNodes.get(ant.contentDescriptor) != null) {
                    Iterator<ExtendedOverlayNode> it1 = consumerNodes.get(ant.contentDescriptor).iterator();

                    while (it1.hasNext()) {
                        ExtendedOverlayNode consumerNode = it1.next();

                        boolean appFound = false;

                        for (MediaApplication app : consumerNode.getNodeApplications()) {
                            if (app instanceof ConsumerApplication && consumers.get(ant.contentDescriptor).contains(app)) {
                                appFound = true;
                            }
                        }

                        if (!appFound) {
                            it1.remove();
                        }
                    }
                }
            }
        }

        // Second pass: a switch whose consumer descriptor is absent from newRequests ends here, so
        // newRequests must always carry every switch that is to stay active.
        Iterator<String> it = additionalDescriptorMapping.keySet().iterator();

        while (it.hasNext()) {
            String currentConsumerDescriptor = it.next();

            // Switches that newRequests mentions again are settled in the third pass.
            if (additionalDescriptorMapping.get(currentConsumerDescriptor) == null || newRequests.containsKey(currentConsumerDescriptor)) {
                continue;
            }

            String currentProducerDescriptor = additionalDescriptorMapping.get(currentConsumerDescriptor);

            it.remove();

            graphsToRebuild.add(currentProducerDescriptor);

            if (consumerNodes.get(currentConsumerDescriptor) != null) {
                for (ExtendedOverlayNode node : consumerNodes.get(currentConsumerDescriptor)) {
                    difference.modify(node);

                    Logger.getLogger(getClass()).info("modify for switch: " + node.toString());
                }
            }
        }

        // Third pass: a changed target rebuilds the old and the new producer's graphs; with a to b
        // active and a to c requested, both b and c are rebuilt and the mapping becomes a to c.
        for (String consumerDescriptor : newRequests.keySet()) {
            // A null target also lands here and, since nothing is put back below, ends the switch.
            if (additionalDescriptorMapping.get(consumerDescriptor) != null && !additionalDescriptorMapping.get(consumerDescriptor)
                    .equals(newRequests.get(consumerDescriptor))) {
                graphsToRebuild.add(additionalDescriptorMapping.get(consumerDescriptor));
                additionalDescriptorMapping.remove(consumerDescriptor);
            }

            String newProducerDescriptor = newRequests.get(consumerDescriptor);

            if (newProducerDescriptor != null) {
                additionalDescriptorMapping.put(consumerDescriptor, newProducerDescriptor);
                graphsToRebuild.add(newProducerDescriptor);
            }

            // Nodes filed under the requested descriptor itself are marked modified in the
            // difference.
            if (consumerNodes.get(consumerDescriptor) != null) {
                for (ExtendedOverlayNode node : consumerNodes.get(consumerDescriptor)) {
                    difference.modify(node);

                    Logger.getLogger(getClass()).info("modify for switch: " + node.toString());
                }
            }
        }

        Logger.getLogger(getClass()).info("mapping: " + additionalDescriptorMapping.toString());
        Logger.getLogger(getClass()).info("graphs to rebuild: " + graphsToRebuild.toString());

        // Removed nodes: their applications leave every map, a removed producer also takes its
        // ant, and the node leaves the global graph and every ant graph that held it.
        for (ExtendedOverlayNode node : difference.getRemovedAppNodes()) {
            for (MediaApplication app : node.getNodeApplications()) {
                appToNodeMap.remove(app);

                if (app instanceof ProducerApplication) {
                    String providedContentDescriptor = ((ProducerApplication) app).getProvidedContentDescriptor();

                    producers.remove(providedContentDescriptor);
                    removeProducer(providedContentDescriptor);
                    producerNodes.remove(providedContentDescriptor);
                } else if (app instanceof DistributorApplication) {
                    removeDistributor((DistributorApplication) app);
                } else if (app instanceof ConsumerApplication) {
                    ConsumerApplication consumer = (ConsumerApplication) app;
                    String contentDescriptor = getRealRequestedContentDescriptor(consumer);

                    // Uses the effective descriptor as updated by the passes above.
                    removeConsumer(contentDescriptor, node, (ConsumerApplication) app);
                }
            }

            // Links are read before the vertex goes, since removing a vertex also removes its
            // edges from the graph.
            for (ExtendedOverlayLink link : graph.edgesOf(node)) {
                overlayLinks.remove(link);
            }

            graph.removeVertex(node);

            for (ThreadedAnt ant : antThreads) {
                if (ant.g.removeVertex(node)) {
                    ant.requireGraphUpdate();
                }
            }
        }

        // Ants are only flagged here; updateGraph later re-prunes their graphs from the edited
        // global graph.
        if (difference.getRemovedOverlayLinks() != null && !difference.getRemovedOverlayLinks().isEmpty()) {
            graph.removeAllEdges(difference.getRemovedOverlayLinks());

            for (ThreadedAnt ant : antThreads) {
                boolean linkFound = false;

                for (ExtendedOverlayLink link : difference.getRemovedOverlayLinks()) {
                    if (ant.g.containsEdge(link)) {
                        linkFound = true;
                        break;
                    }

                }

                if (linkFound) {
                    ant.requireGraphUpdate();
                }
            }
        }

        // Ants for new producers are created only after the existing ants are resized below.
        HashSet<ProducerApplication> newProducers = new HashSet<>();

        // Taken unconditionally, so the topology must hold at least one underlay node even when no
        // node is new.
        UnderlayNetworkNode uNode = networkTopology.getUnderlayNodes().iterator().next();

        for (ExtendedOverlayNode node : difference.getNewOverlayNodes()) {
            graph.addVertex(node);
            networkTopology.addNode(node);

            for (NodeInterface iface : node.getInterfaces()) {
                // Each interface of a new node gets an underlay link to and from that underlay
                // node, with the interface bandwidth scaled by 1E06.
                networkTopology.addLink(new ExtendedUnderlayLink(new UnderlayNetworkLink(uNode, node, iface.getBandwidth() * 1E06), 0));
                networkTopology.addLink(new ExtendedUnderlayLink(new UnderlayNetworkLink(node, uNode, iface.getBandwidth() * 1E06), 0));
            }

            for (MediaApplication app : node.getNodeApplications()) {
                appToNodeMap.put(app, node);

                if (app instanceof ProducerApplication) {
                    ProducerApplication producer = (ProducerApplication) app;
                    String contentDescriptor = producer.getProvidedContentDescriptor();

                    // the content already has a producer
                    if (getProducedContents().contains(contentDescriptor)) {
                        continue;
                    }

                    producers.put(contentDescriptor, producer);
                    producerNodes.put(contentDescriptor, node);

                    // New contents get empty consumer sets, since the ant code calls contains on
                    // them without a null check.
                    if (!consumerNodes.containsKey(contentDescriptor)) {
                        consumerNodes.put(contentDescriptor, new HashSet<>());
                        consumers.put(contentDescriptor, new HashSet<>());
                    }

                    newProducers.add(producer);
                }

                if (app instanceof DistributorApplication) {
                    distributors.add((DistributorApplication) app);

                }
            }
        }

        // Second pass over new nodes: distributor nodes join every ant graph, consumer nodes only
        // the graph of their effective content; their links are added further down.
        for (ExtendedOverlayNode node : difference.getNewOverlayNodes()) {
            for (MediaApplication app : node.getNodeApplications()) {
                if (app instanceof DistributorApplication) {
                    for (ThreadedAnt ant : antThreads) {
                        // addVertex returns false when the node is already there, which flags no
                        // rebuild.
                        if (ant.g.addVertex(node)) {
                            ant.requireGraphUpdate();
                        }
                    }
                } else if (app instanceof ConsumerApplication) {
                    ConsumerApplication consumer = (ConsumerApplication) app;
                    String contentDescriptor = getRealRequestedContentDescriptor(consumer);

                    if (!consumerNodes.containsKey(contentDescriptor)) {
                        consumerNodes.put(contentDescriptor, new HashSet<>());
                        consumers.put(contentDescriptor, new HashSet<>());
                    }

                    consumerNodes.get(contentDescriptor).add(node);
                    consumers.get(contentDescriptor).add(consumer);

                    for (ThreadedAnt ant : antThreads) {
                        if (contentDescriptor.equals(ant.contentDescriptor) && ant.g.addVertex(node)) {
                            ant.requireGraphUpdate();
                        }
                    }

                    // Only consumers on new nodes raise the count.
                    consumersCount++;
                }
            }
        }

        // New overlay links join the global graph and are tied to the underlay access links of
        // their end nodes.
        boolean maxLatencyChanged = false;

        for (ExtendedOverlayLink link : difference.getNewOverlayLinks()) {
            // A link measured just before one of its nodes left is dropped with that node.
            if (!graph.containsVertex(link.getFromNode()) || !graph.containsVertex(link.getToNode())) {
                continue;
            }

            // Kept in overlayLinks as well, so it takes part in runACO's load reset and overload
            // update.
            overlayLinks.add(link);
            networkTopology.addLink(link);

            graph.addEdge(link.getFromNode(), link.getToNode(), link);

            // Ties the link both ways to the underlay links entering its target and leaving its
            // source, so runACO can read their overload and getDestinations can map back.
            for (GeneralNetworkLink inLink : networkTopology.incomingLinksOf(link.getToNode())) {
                if (!(inLink instanceof UnderlayNetworkLink)) {
                    continue;
                }

                link.associateUnderlay((UnderlayNetworkLink) inLink);
                ((UnderlayNetworkLink) inLink).associateOverlay(link);
            }

            for (GeneralNetworkLink outLink : networkTopology.outgoingLinksOf(link.getFromNode())) {
                if (!(outLink instanceof UnderlayNetworkLink)) {
                    continue;
                }

                link.associateUnderlay((UnderlayNetworkLink) outLink);
                ((UnderlayNetworkLink) outLink).associateOverlay(link);
            }

            // maxLinkLatency only grows here; when it does, every preference is recomputed below,
            // since each one depends on it.
            if (link.getLatency() > maxLinkLatency) {
                maxLinkLatency = link.getLatency();
                maxLatencyChanged = true;
            }
        }

        boolean distributorsModified = false;

        // Modified nodes: producers, distributors and consumers no longer found on the node are
        // dropped, then applications on it that are not known yet are added.
        for (ExtendedOverlayNode node : difference.getModifiedAppNodes()) {
            Iterator<Map.Entry<String, ExtendedOverlayNode>> it1 = producerNodes.entrySet().iterator();

            while (it1.hasNext()) {
                Map.Entry<String, ExtendedOverlayNode> nodeEntry = it1.next();

                // A producer entry of this node whose application no longer provides that content
                // is removed together with its ant.
                if (nodeEntry.getValue().equals(node)) {
                    boolean producerFound = false;
                    String contentDescriptor = nodeEntry.getKey();

                    for (MediaApplication app : node.getNodeApplications()) {
                        if (app instanceof ProducerApplication && ((ProducerApplication) app).getProvidedContentDescriptor()
                                .equals(contentDescriptor)) {
                            producerFound = true;
                            break;
                        }
                    }

                    if (!producerFound) {
                        it1.remove();
                        removeProducer(contentDescriptor);
                    }
                }
            }

            // Iterates over a copy, since removeDistributor changes the set.
            for (DistributorApplication distributor : new ArrayList<>(distributors)) {
                ExtendedOverlayNode distributorNode = appToNodeMap.get(distributor);

                // Only distributors placed on this node are checked.
                if (distributorNode.equals(node)) {
                    boolean distributorFound = false;

                    for (MediaApplication app : node.getNodeApplications()) {
                        if (app instanceof DistributorApplication) {
                            distributorFound = true;
                            break;
                        }
                    }

                    // A distributor stays while its node hosts any distributor application, not
                    // necessarily the same one. Any removal or addition sets distributorsModified,
                    // which rebuilds every ant's graph below.
                    if (!distributorFound) {
                        appToNodeMap.remove(distributor);
                        distributorsModified = removeDistributor(distributor);
                    }

                }
            }

            for (Map.Entry<String, HashSet<ConsumerApplication>> contentConsumers : consumers.entrySet()) {
                // Iterates over a copy, since removeConsumer changes the set.
                for (ConsumerApplication consumer : new ArrayList<>(contentConsumers.getValue())) {
                    ExtendedOverlayNode consumerNode = appToNodeMap.get(consumer);

                    // Example: a consumer requesting a, filed under b through a switch to b; once
                    // the switch ends its effective request is a and its own is a, neither equals
                    // b, so it leaves b's sets and b's graph is rebuilt.
                    if (node.equals(consumerNode)) {
                        boolean consumerFound = false;
                        String contentDescriptor = contentConsumers.getKey();

                        // A consumer still counts under its own requested descriptor, which the
                        // request switches look up.
                        for (MediaApplication app : node.getNodeApplications()) {
                            if (app instanceof ConsumerApplication && (getRealRequestedContentDescriptor((ConsumerApplication) app)
                                    .equals(contentDescriptor) || ((ConsumerApplication) app).getRequestedContentDescriptor().equals(contentDescriptor))) {
                                consumerFound = true;
                                break;
                            }
                        }

                        if (!consumerFound) {
                            appToNodeMap.remove(consumer);
                            removeConsumer(contentDescriptor, consumerNode, consumer);
                            graphsToRebuild.add(contentDescriptor);
                        }
                    }
                }
            }

            // Additions: applications found on the node but unknown to the planner are registered,
            // and the graphs of their contents are marked for rebuild.
            for (MediaApplication app : node.getNodeApplications()) {
                Logger.getLogger(getClass()).info("modified app node, app: " + app.toString());

                if (app instanceof ProducerApplication) {
                    ProducerApplication producer = (ProducerApplication) app;
                    String contentDescriptor = producer.getProvidedContentDescriptor();

                    // A content that already has a producer keeps it.
                    if (!producers.containsKey(contentDescriptor)) {
                        producers.put(contentDescriptor, producer);
                        producerNodes.put(contentDescriptor, node);
                        appToNodeMap.put(app, node);

                        newProducers.add(producer);
                        graphsToRebuild.add(contentDescriptor);
                    }
                } else if (app instanceof DistributorApplication) {
                    DistributorApplication distributor = (DistributorApplication) app;

                    if (!distributors.contains(distributor)) {
                        distributors.add(distributor);
                        appToNodeMap.put(app, node);
                        distributorsModified = true;
                    }
                } else if (app instanceof ConsumerApplication) {
                    ConsumerApplication consumer = (ConsumerApplication) app;
                    String contentDescriptor = getRealRequestedContentDescriptor(consumer);

                    if (!consumers.containsKey(contentDescriptor)) {
                        consumers.put(contentDescriptor, new HashSet<>());
                    }

                    if (!consumerNodes.containsKey(contentDescriptor)) {
                        consumerNodes.put(contentDescriptor, new HashSet<>());
                    }

                    // Re-adds a consumer missing from either set, for instance one just re-filed
                    // under a new effective descriptor.
                    if (!consumers.get(contentDescriptor).contains(consumer) || !consumerNodes.get(contentDescriptor).contains(node)) {
                        consumers.get(contentDescriptor).add(consumer);
                        consumerNodes.get(contentDescriptor).add(node);
                        appToNodeMap.put(app, node);

                        graphsToRebuild.add(contentDescriptor);

                        Logger.getLogger(getClass()).info("change: adding consumer " + consumer.toString() + " at node " + node);
                    }
                }
            }
        }

        // New underlay links are added to the topology only; no overlay link is tied to them here.
        for (ExtendedUnderlayLink link : difference.getNewUnderlayLinks()) {
            networkTopology.addLink(link);
        }

        // Only new links need a preference unless the maximum latency grew.
        if (!difference.getNewOverlayLinks().isEmpty()) {
            setLinkPreferences(maxLatencyChanged ? overlayLinks : difference.getNewOverlayLinks());
        }

        // Existing ants get data entries for new nodes and links, then snapshot their best SUM
        // result as the original that restrictions and disturbance checks compare against.
        for (ThreadedAnt ant : antThreads) {
            ant.resize(difference);
            ant.setOriginalresult();
        }

        // Ants for new producers start without an original result, so they walk unrestricted.
        for (ProducerApplication producer : newProducers) {
            antThreads.add(new ThreadedAnt(producer, type));
        }

        // Any distributor change rebuilds every ant; otherwise only ants of rebuilt contents or
        // with new links inside their graph.
        for (ThreadedAnt ant : antThreads) {
            if (distributorsModified || graphsToRebuild.contains(ant.contentDescriptor)) {
                ant.requireGraphUpdate();
            }

            // New links are added directly when both ends are in the ant graph; the rebuild in
            // updateGraph then prunes afresh anyway.
            for (ExtendedOverlayLink link : difference.getNewOverlayLinks()) {
                if (ant.g.containsVertex(link.getFromNode()) && ant.g.containsVertex(link.getToNode())) {
                    ant.g.addEdge(link.getFromNode(), link.getToNode(), link);

                    ant.requireGraphUpdate();
                }
            }

            // Re-prunes only when the ant was flagged, recomputing its reachable consumers and
            // priority.
            ant.updateGraph();
        }

        siteGraph = new SiteGraph(networkTopology.getOverlayNodes(), overlayLinks, true);

        // Old best values describe the previous topology, so they are reset to Double.MAX_VALUE
        // and the next run's first iteration replaces them.
        for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
            globalResults.get(c).objective.setInitial();
        }
    }


    /**
     * Remove the given consumer.
     *
     * @param contentDescriptor the requested content of the consumer.
     * @param consumerNode the consumer's node.
     * @param consumer the consumer application to remove.
     */
    private void removeConsumer(String contentDescriptor, ExtendedOverlayNode consumerNode, ConsumerApplication consumer) {
        // The maps must hold an entry for the descriptor, otherwise get returns null and this
        // throws.
        consumerNodes.get(contentDescriptor).remove(consumerNode);
        consumers.get(contentDescriptor).remove(consumer);
    }


    /**
     * Remove the given distributor.
     *
     * @param distributor the distributor application to remove.
     */
    private boolean removeDistributor(DistributorApplication distributor) {
        // Returns whether the distributor was present.
        return distributors.remove(distributor);
    }


    /**
     * Remove the producer for the given content descriptor. This includes removal of the related ant.
     *
     * @param contentDescriptor the descriptor of the produced content.
     */
    private void removeProducer(String contentDescriptor) {
        // Removes every ant of the content; producerNodes is left to the caller.
        producers.remove(contentDescriptor);

        Iterator<ThreadedAnt> antIt = antThreads.iterator();

        while (antIt.hasNext()) {
            ThreadedAnt ant = antIt.next();

            if (ant.contentDescriptor.equals(contentDescriptor)) {
                antIt.remove();
            }
        }
    }


    /**
     * Prints, for each ant, its best tree for the SUM component, then the global SUM best.
     */
    private void outputResults(String method) {
        System.out.println();
        System.out.println("Method: " + method + ":");

        for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
            if (c != ObjectiveFuncComponent.SUM) {
                continue;
            }

            System.out.println("Objective component " + c);
            System.out.println("==================================");

            for (ThreadedAnt ant : antThreads) {
                System.out.println("Producer node: " + ant.startNode);
                System.out.println(ant.globallyBestResults.get(c));
                System.out.println();
            }
        }

        System.out.println("SUM best:" + globalResults.get(ObjectiveFuncComponent.SUM).objective);
    }


    private void setWeightsAsLatencies(Collection<ExtendedOverlayLink> links) {
        for (ExtendedOverlayLink l : links) {
            l.setWeight(l.getLatency());
        }
    }


    private void setWeightsAsLatencies(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> g) {
        setWeightsAsLatencies(g.edgeSet());
    }


    /**
     * Get a list of all receiving nodes of transmissions on the underlying link.
     *
     * @param link the link to check.
     * @return a node list.
     */
    ArrayList<ExtendedOverlayNode> getDestinations(UnderlayNetworkLink link) {
        // For each ant, collects the leaf nodes of its best SUM tree downstream of any overlay
        // link mapped onto this underlay link; a node can appear several times.
        ArrayList<ExtendedOverlayNode> destinations = new ArrayList<>();

        for (ThreadedAnt ant : antThreads) {
            destinations.addAll(ant.getDestinations(ant.globallyBestResults.get(ObjectiveFuncComponent.SUM), link));
        }

        return destinations;
    }


    /**
     * Returns the live map, not a copy.
     */
    EnumMap<ObjectiveFuncComponent, GlobalResult> getGlobalResults() {
        return globalResults;
    }


    /**
     * Copies the SUM best; the graphs are cloned, so their structure can change independently,
     * while nodes, links and formats are shared.
     */
    GlobalResult getGlobalResult() {
        return getGlobalResultCopy(globalResults.get(ObjectiveFuncComponent.SUM));
    }


    GlobalResult getGlobalResultCopy(GlobalResult gr) {
        return new GlobalResult(gr);
    }


    /**
     * These values include the probability penalty applied in GlobalResult.update, and are
     * Double.MAX_VALUE before the first iteration or right after a change.
     */
    public double getObjective() {
        return globalResults.get(ObjectiveFuncComponent.SUM).objective.get(ObjectiveFuncComponent.SUM);
    }


    public double getObjectiveLatency() {
        return globalResults.get(ObjectiveFuncComponent.SUM).objective.get(ObjectiveFuncComponent.LATENCY);
    }


    public double getObjectiveQuality() {
        return globalResults.get(ObjectiveFuncComponent.SUM).objective.get(ObjectiveFuncComponent.QUALITY);
    }


    /**
     * Unknown and missing names both fall back to the updater that also weighs node overload.
     */
    private PheromoneUpdater selectPheromoneUpdater(String updaterName) {
        if (updaterName == null) {
            return new EveryIterIndivOverloadWithNodesUpdater();
        }

        switch (updaterName) {
            case "EveryIterIndivOverload":
                return new EveryIterIndivOverloadUpdater();
            case "EveryIterIndivOverloadWithNodes":
                return new EveryIterIndivOverloadWithNodesUpdater();
            default:
                return new EveryIterIndivOverloadWithNodesUpdater();
        }
    }


    /**
     * ACO is used unless a test flag in the config picks FR or LD.
     */
    private enum EdgeSelectionType {
        ACO, FR, LD
    }


    /**
     * Best combined plan over all ants: the output graph and the chosen format per link for each
     * content, together with their summed objective.
     */
    final class GlobalResult {

        public Objective objective;


        @Override
        protected Object clone() throws CloneNotSupportedException {
            GlobalResult clone = (GlobalResult) super.clone();

            clone.objective = new Objective(objective);

            return clone;
        }

        /**
         * Sized from the ant count when the result is created.
         */
        public HashMap<String, DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink>> graphs = new HashMap<>(
                antThreads.size() * 2);
        public HashMap<String, Map<ExtendedOverlayLink, Format>> selectedFormats = new HashMap<>(antThreads.size() * 2);


        /**
         * Starts at Double.MAX_VALUE in every component so any real iteration counts as an
         * improvement.
         */
        public GlobalResult() {
            objective = new Objective(true);
        }


        /**
         * Keys come from the current ants, not from src, so a content whose ant was removed is not
         * copied and a new ant's content gets a null graph.
         */
        public GlobalResult(GlobalResult src) {
            objective = new Objective(src.objective);
            graphs = new HashMap<>(src.graphs.size() * 2);
            selectedFormats = new HashMap<>(src.graphs.size() * 2);

            // Format maps are rebuilt from the copied graph's links, so formats of links outside
            // that graph are dropped.
            for (ThreadedAnt ant : antThreads) {
                String contentDescriptor = ant.contentDescriptor;

                if (src.graphs.get(contentDescriptor) != null) {
                    graphs.put(contentDescriptor,
                            (DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink>) src.graphs.get(contentDescriptor).clone());
                    selectedFormats.put(contentDescriptor, new HashMap<ExtendedOverlayLink, Format>());

                    Map<ExtendedOverlayLink, Format> antMap = selectedFormats.get(contentDescriptor);

                    for (ExtendedOverlayLink link : src.graphs.get(contentDescriptor).edgeSet()) {
                        antMap.put(link, src.selectedFormats.get(contentDescriptor).get(link));
                    }
                } else {
                    graphs.put(contentDescriptor, null);
                }
            }
        }


        /**
         * Recomputes the stored objective from each ant's current objective, since ant.result
         * shares the ant's live Objective; the sum and penalty follow the same steps as runACO.
         */
        public void update(Collection<ThreadedAnt> ants, Boolean copy, double probability) {
            objective.reset();

            for (ThreadedAnt ant : ants) {
                String contentDescriptor = ant.contentDescriptor;

                // Without copy the stored graph is the ant's own output graph; sendAnt assigns a
                // new graph on every walk, so the stored one is not reused by later walks.
                if (ant.outGraph != null) {
                    graphs.put(contentDescriptor, (DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink>) (copy
                            ? ant.outGraph.clone() : ant.outGraph));
                } else {
                    graphs.put(contentDescriptor, null);
                }

                selectedFormats.put(contentDescriptor, new HashMap<ExtendedOverlayLink, Format>());

                Map<ExtendedOverlayLink, Format> antMap = selectedFormats.get(contentDescriptor);

                if (ant.outGraph != null) {
                    for (ExtendedOverlayLink link : ant.outGraph.edgeSet()) {
                        antMap.put(link, ant.linkData.get(link).selectedFormat);
                    }
                }

                Logger.getLogger(getClass()).info("update global best formats: " + selectedFormats.get(contentDescriptor).toString());

                // Ants without a graph still add their objective, which sendAnt reset to zero.
                for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                    objective.add(c, ant.result.objective.get(c));
                }
            }

            // SUM is recomputed before the penalty, so stored and current objectives are compared
            // on the same basis.
            objective.calculateSum();
            objective.includeProbability(probability);
        }

        public Objective getObjective() {
            return objective;
        }
    }

    /**
     * runACO checks the components in this declaration order and may stop early, so SUM is always
     * examined first.
     */
    enum ObjectiveFuncComponent {
        SUM, LATENCY, QUALITY
    }

    /**
     * Adjusts an ant's pheromone from the previous iteration's objective and probability; the
     * short form evaporates as well.
     */
    interface PheromoneUpdater {
        void update(Objective objective, double probability, Collection<ExtendedOverlayLink> logicalLinks, Map<ExtendedOverlayNode, ThreadedAnt.LocalNodeData> nodeData, Map<ExtendedOverlayLink, ThreadedAnt.LocalLinkData> linkData);
        void update(Objective objective, double probability, Collection<ExtendedOverlayLink> logicalLinks, Map<ExtendedOverlayNode, ThreadedAnt.LocalNodeData> nodeData, Map<ExtendedOverlayLink, ThreadedAnt.LocalLinkData> linkData, boolean evaporate);
        double getUpdateValue(Objective objective, double probability);
    }

    /**
     * Holds one value per component; every constructor fills all components, so add and get never
     * meet a missing key.
     */
    final class Objective implements Cloneable {
        private final EnumMap<ObjectiveFuncComponent, Double> map;

        private Objective() {
            this(false);
        }

        /**
         * true fills all components with Double.MAX_VALUE, false with zeros.
         */
        private Objective(Boolean initial) {
            map = new EnumMap<>(ObjectiveFuncComponent.class);

            if (initial) {
                setInitial();
            } else {
                reset();
            }
        }

        /**
         * An EnumMap clone holds the same immutable Double values, so the copy changes
         * independently.
         */
        private Objective(Objective objective) {
            map = objective.map.clone();
        }

        public void reset() {
            for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                map.put(c, 0.0);
            }
        }

        public void setInitial() {
            for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                set(c, Double.MAX_VALUE);
            }
        }

        public void set(ObjectiveFuncComponent c, Double v) {
            map.put(c, v);
        }

        /**
         * Adds onto the current value, so reset or setInitial must have filled the component
         * before.
         */
        public void add(ObjectiveFuncComponent c, Double v) {
            map.put(c, map.get(c) + v);
        }

        public Double get(ObjectiveFuncComponent c) {
            return map.get(c);
        }

        /**
         * Overwrites SUM with the total of the other components, ignoring its previous value.
         */
        public void calculateSum() {
            double total = 0.0;

            for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                if (c == ObjectiveFuncComponent.SUM) {
                    continue;
                }

                total += map.get(c);
            }

            map.put(ObjectiveFuncComponent.SUM, total);
        }

        /**
         * A NaN probability, as produced with no underlay links, is treated as 0.0001.
         */
        public void includeProbability(double p) {
            double myP;

            if (!Double.isNaN(p)) {
                myP = p;
            } else {
                myP = 0.0001;
            }

            for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                // For p = 0.0001 the power underflows to 0.0, so every positive component becomes
                // Infinity and a zero one NaN.
                map.put(c, map.get(c) / Math.pow(myP, 100));
            }
        }

        public void includeDisturbances(int disturbed, int total) {
            if (total > 0) {
                for (ObjectiveFuncComponent component : ObjectiveFuncComponent.values()) {
                }
            }
        }

        /**
         * Lists the components in enum order.
         */
        public StringBuilder appendToSB(StringBuilder sb) {
            sb.append("Components:\n");

            for (ObjectiveFuncComponent c : map.keySet()) {
                sb.append('\t').append(c).append(" ").append(map.get(c)).append('\n');
            }

            return sb;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            appendToSB(sb);

            return sb.toString();
        }
    }

    /**
     * Sorts formats by ascending quality; Collections.sort is stable, so equal qualities keep
     * their order.
     */
    private class FormatsQAscComparator implements Comparator<Format>, Serializable {
        @Override
        public int compare(Format first, Format second) {
            return Integer.compare(first.getQuality(), second.getQuality());
        }
    }

    /**
     * Sorts formats by ascending bandwidth.
     */
    private static class FormatsBwAscComparator implements Comparator<Format>, Serializable {
        @Override
        public int compare(Format first, Format second) {
            return Double.compare(first.getBandwidth(), second.getBandwidth());
        }
    }

    /**
     * Callbacks for each node and link a traversal removes; they run after the removal, with the
     * graph already pruned.
     */
    private interface TraverseModifier {
        void onRemove(ExtendedOverlayLink link);

        void onRemove(ExtendedOverlayNode node);
    }

    /**
     * Prunes a graph down to what one content's stream can use: nodes that can send or receive it,
     * reachable from the producer and leading to a consumer.
     */
    private class PerStreamEliminator {

        private final DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> g;


        public PerStreamEliminator(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> g) {
            this.g = g;
        }


        /**
         * Any distributor can forward any content; a producer only sends its own.
         */
        public boolean nodeCanSend(ExtendedOverlayNode node, String content) {
            for (MediaApplication app : node.getNodeApplications()) {
                if (app instanceof DistributorApplication) {
                    return true;
                } else if (app instanceof ProducerApplication && ((ProducerApplication) app).getProvidedContentDescriptor().equals(content)) {
                    return true;
                }
            }

            return false;
        }


        /**
         * Uses the current request switches, so a switch changes which consumer nodes keep their
         * incoming links.
         */
        public boolean nodeCanReceive(ExtendedOverlayNode node, String content) {
            for (MediaApplication app : node.getNodeApplications()) {
                if (app instanceof DistributorApplication) {
                    return true;
                } else if (app instanceof ConsumerApplication) {
                    String appContent = getRealRequestedContentDescriptor((ConsumerApplication) app);

                    if (appContent.equals(content)) {
                        return true;
                    }
                }
            }

            return false;
        }


        /**
         * Order matters: useless elements go first, then a forward pass from the producer keeps
         * what it reaches, then a backward pass from the consumers keeps what reaches one. With P
         * to D1 to C and P to D2 with no consumer beyond D2, the backward pass drops D2.
         */
        DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> getProducerSubgraph(String content, DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> in, boolean inPlace) {
            DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out = null;

            if (inPlace) {
                out = in;
            } else {
                out = (DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink>) in.clone();
            }

            removeUselessElements(out, content);

            Logger.getLogger(getClass()).info("graph after removal: " + out.toString());

            // If the content has no producer node, the forward pass starts from nothing and
            // removes every vertex.
            Collection<ExtendedOverlayNode> contentProducerNodes = Collections.singleton(producerNodes.get(content));

            traverse(out, contentProducerNodes, null);

            // A content without a consumer entry yields an empty graph.
            Collection<ExtendedOverlayNode> contentConsumerNodes = consumerNodes.get(content);

            if (contentConsumerNodes != null) {
                traverse(out, contentConsumerNodes, null, true);
            } else {
                out = new DirectedWeightedMultigraph<>(ExtendedOverlayLink.class);
            }

            return out;
        }


        /**
         * Removals are collected first and applied after the loop, since changing a JGraphT graph
         * while iterating its vertex set is not allowed.
         */
        public void removeUselessElements(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> g, String content) {
            ArrayList<ExtendedOverlayNode> nodesToRemove = new ArrayList<>();
            ArrayList<ExtendedOverlayLink> linksToRemove = new ArrayList<>();

            for (ExtendedOverlayNode node : g.vertexSet()) {
                boolean canSend = nodeCanSend(node, content);
                boolean canReceive = nodeCanReceive(node, content);

                if (!canSend && !canReceive) {
                    nodesToRemove.add(node);
                } else if (!canReceive) {
                    linksToRemove.addAll(g.incomingEdgesOf(node));
                } else if (!canSend) {
                    linksToRemove.addAll(g.outgoingEdgesOf(node));
                } else {
                    continue;
                }
            }

            // A node that cannot receive loses its incoming links, one that cannot send loses its
            // outgoing links, and one doing neither is removed.
            g.removeAllVertices(nodesToRemove);
            g.removeAllEdges(linksToRemove);
        }


        DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> getProducerSubgraph(String content) {
            return getProducerSubgraph(content, g, false);
        }


        /**
         * Forward traversal with no callbacks.
         */
        private void traverse(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out, Collection<ExtendedOverlayNode> startNodes, final TraverseModifier modifier) {
            traverse(out, startNodes, modifier, false);
        }


        /**
         * Breadth-first search from the start nodes along outgoing links, or incoming ones when
         * backwards; nodes not reached and links not crossed are then removed and reported to the
         * modifier.
         */
        void traverse(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out, Collection<ExtendedOverlayNode> startNodes, final TraverseModifier modifier, boolean backwards) {
            HashSet<ExtendedOverlayNode> seenNodes = new HashSet<>(startNodes);
            // Sized to the edge count with load factor 1, so it never rehashes.
            HashSet<ExtendedOverlayLink> traversedEdges = new HashSet<>(out.edgeSet().size(), 1.0f);

            Deque<ExtendedOverlayNode> q = new ArrayDeque<>();

            for (ExtendedOverlayNode node : startNodes) {
                if (out.containsVertex(node)) {
                    q.add(node);
                }
            }

            ExtendedOverlayNode activeNode;
            Set<ExtendedOverlayLink> incidentEdges;
            ExtendedOverlayNode incidentNode;

            while (!q.isEmpty()) {
                activeNode = q.removeFirst();
                incidentEdges = null;

                try {
                    incidentEdges = (backwards ? out.incomingEdgesOf(activeNode) : out.outgoingEdgesOf(activeNode));
                } catch (Exception e) {
                    System.out.println(e);
                }

                // Every edge leaving an active node counts as traversed, even when its other end
                // was seen before.
                for (ExtendedOverlayLink edge : incidentEdges) {
                    traversedEdges.add(edge);

                    incidentNode = backwards ? edge.getFromNode() : edge.getToNode();

                    if (!seenNodes.contains(incidentNode)) {
                        seenNodes.add(incidentNode);

                        q.add(incidentNode);
                    }
                }
            }

            // Start nodes count as seen even when they are not in the graph; such nodes simply
            // have nothing to remove.
            ArrayList<ExtendedOverlayNode> nodesToRemove = new ArrayList<>();

            for (ExtendedOverlayNode node : out.vertexSet()) {
                if (!seenNodes.contains(node)) {
                    nodesToRemove.add(node);
                }
            }

            out.removeAllVertices(nodesToRemove);

            ArrayList<ExtendedOverlayLink> linksToRemove = new ArrayList<>();

            for (ExtendedOverlayLink link : out.edgeSet()) {
                if (!traversedEdges.contains(link)) {
                    linksToRemove.add(link);
                }
            }

            out.removeAllEdges(linksToRemove);

            // The callbacks run only after both removals, so a link callback sees the remaining
            // links of its source.
            if (modifier != null) {
                for (ExtendedOverlayNode node : nodesToRemove) {
                    modifier.onRemove(node);
                }

                for (ExtendedOverlayLink link : linksToRemove) {
                    modifier.onRemove(link);
                }
            }
        }
    }

    /**
     * Weighted random selection over links in a 1-based implicit binary tree: each slot holds one
     * link and its weight, and subtreeWeights holds the slot's weight plus those of all slots
     * below it, so the root holds the total.
     */
    private class RouleteSelector {

        double[] weights;
        double[] subtreeWeights;
        ExtendedOverlayLink[] links;
        int[] indexPositions;

        int lastPos = 0;
        int size = 0;

        public RouleteSelector(int maxItems) {
            assert (maxItems > 0);

            // get descends to child slots up to twice the last used position plus one, hence twice
            // the item count plus one; link indexes must also stay below this size.
            int storageSize = maxItems * 2 + 1;
            weights = new double[storageSize];
            subtreeWeights = new double[storageSize];
            links = new ExtendedOverlayLink[storageSize];
            indexPositions = new int[storageSize];

            size = maxItems;
        }


        double getTotalWeight() {
            return subtreeWeights[1];
        }


        /**
         * indexPositions is cleared whole, since indexes can lie beyond lastPos.
         */
        void clear() {
            Arrays.fill(weights, 0, lastPos + 1, 0.0);
            Arrays.fill(subtreeWeights, 0, lastPos + 1, 0.0);
            Arrays.fill(links, 0, lastPos + 1, null);
            Arrays.fill(indexPositions, 0);

            lastPos = 0;
        }


        /**
         * The new link takes the first free slot; after a clear that is the root.
         */
        void push(ExtendedOverlayLink link, double weight) {
            int pos = lastPos + 1;

            // Climbs while the parent slot is empty, so no link sits below an empty slot.
            while (links[pos >> 1] == null && pos > 1) {
                pos >>= 1;
            }

            lastPos = Math.max(lastPos, pos);

            links[pos] = link;
            weights[pos] = weight;
            subtreeWeights[pos] = weight;

            // Records the slot per link index so pop can find it without searching.
            indexPositions[link.getIndex()] = pos;

            // Adds the weight to every ancestor up to the root, keeping the subtree sums exact.
            for (pos >>= 1; pos >= 1; pos >>= 1) {
                subtreeWeights[pos] += weight;
            }
        }


        /**
         * Fills the freed slot with the link from the last slot, keeping the tree without holes;
         * the link must be present, which CandidateEdgeSet ensures.
         */
        void pop(ExtendedOverlayLink link) {
            int index = link.getIndex();
            int posToRemove = indexPositions[index];

            double weightOut = weights[posToRemove];
            double weightReplace = weights[lastPos];
            // Example: slots 1, 2, 3 weigh 5, 3, 2, total 10; popping slot 2 gives weightOut 3,
            // weightReplace 2 and difference 1. Slot 3's sum drops by 2 to 0, slot 2's by 1 to 2,
            // and the root by 3 to 7.
            double weightDiff = weightOut - weightReplace;

            indexPositions[links[lastPos].getIndex()] = posToRemove;
            indexPositions[index] = 0;

            links[posToRemove] = links[lastPos];
            links[lastPos] = null;

            weights[posToRemove] = weights[lastPos];
            weights[lastPos] = 0;

            // Ancestors of the last slot, root excluded, lose the moved weight; ancestors of the
            // freed slot lose the difference; slots on both paths lose weightOut in total.
            for (int pos = lastPos; pos > 1; pos >>= 1) {
                subtreeWeights[pos] -= weightReplace;
            }

            for (int pos = posToRemove; pos > 1; pos >>= 1) {
                subtreeWeights[pos] -= weightDiff;
            }

            // The root is excluded from both loops and loses exactly the removed weight.
            subtreeWeights[1] -= weightOut;

            // Skips back over empty slots so push and get stay within the filled part.
            while (links[lastPos] == null && lastPos > 0) {
                lastPos--;
            }
        }


        /**
         * prob must lie between 0 and the total weight; the descent returns the slot whose own
         * weight covers what is left of prob.
         */
        ExtendedOverlayLink get(double prob) {
            int pos = 1;

            // Stops at a slot once the remainder is less than 0.1 above that slot's own weight.
            // With slots 5, 3, 2: prob 6.5 leaves 1.5 at slot 2, which stops there; prob 9 leaves
            // 4, passes slot 2's sum 3 with 1 left, and stops at slot 3.
            while (prob - weights[pos] >= 0.1) {
                prob -= weights[pos];
                pos <<= 1;

                if (prob - subtreeWeights[pos] >= 0.1) {
                    prob -= subtreeWeights[pos];
                    ++pos;
                }
            }

            return links[pos];
        }

        public int getSize() {
            return size;
        }
    }

    /**
     * FIXATED_CONSUMERS allows only the links leading to fixated consumers, ORIGINAL_PATHS only
     * the links of the original tree, NONE all links.
     */
    private enum AntRestrictionType {
        FIXATED_CONSUMERS, ORIGINAL_PATHS, NONE
    }

    /**
     * Builds one content's distribution tree per walk on its pruned graph, choosing links by
     * roulette over preference times pheromone and a format per link; call() retries failed walks
     * and reports success to runACO.
     */
    private class ThreadedAnt implements Callable<Boolean> {

        private final MediaApplication producer;
        /**
         * Pruned subgraph for this content; updateGraph replaces it, while change() also adds or
         * removes vertices and edges in it directly.
         */
        private DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> g;

        private final ExtendedOverlayNode startNode;
        private final String contentDescriptor;

        /**
         * Number of this content's consumer nodes present in g; a walk succeeds only once it has
         * reached this many.
         */
        private int reachableConsumers;

        private static final double MINIMUM_PHEROMONE = 0.1;

        /**
         * The producer's formats in ascending quality, so selectFormat tries the best quality
         * first by walking down from the end.
         */
        private ArrayList<Format> formats;

        private static final int DEFAULT_MINIMAL_PRIORITY = 1;

        /**
         * Highest priority property among this content's consumers; it multiplies the usable
         * capacity of overloaded links and tags this ant's underlay transfers.
         */
        private int maxPriority = DEFAULT_MINIMAL_PRIORITY;

        private int iteration;

        /**
         * One generator per ant, so ants running in parallel do not share a Random.
         */
        private final Random rn = new Random();
        private boolean needsGraphUpdate = false;
        /**
         * A walk picks its next link from candidateEdges; when that set runs out, the two sets are
         * swapped.
         */
        private CandidateEdgeSet candidateEdges;
        private CandidateEdgeSet backupCandidateEdges;

        /**
         * Null while a walk runs and when it ends without a tree; runACO skips the ant then.
         */
        private DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> outGraph;

        /**
         * Per-ant scratch data. Node data covers every overlay node at construction; link data
         * covers only links touching the producer node, a consumer node of this content or a
         * distributor node, plus links added by change().
         */
        HashMap<ExtendedOverlayNode, LocalNodeData> nodeData = new HashMap<>();
        HashMap<ExtendedOverlayLink, LocalLinkData> linkData = new HashMap<>();

        private final Objective objective = new Objective();
        /**
         * Shares the live maps and objective; setGlobalBest renews it with the current output
         * graph.
         */
        private Result result = new Result(outGraph, nodeData, linkData, objective, disturbed);
        private final EnumMap<ObjectiveFuncComponent, Result> globallyBestResults = new EnumMap<>(ObjectiveFuncComponent.class);

        /**
         * Snapshot of the best SUM result taken in change(); restrictions and disturbance checks
         * compare the new walks against it.
         */
        private Result originalResult = null;

        private BellmanFordShortestPath<ExtendedOverlayNode, ExtendedOverlayLink> originalPaths = null;

        private HashSet<ExtendedOverlayLink> restrictingLinks = new HashSet<>();

        private HashSet<ExtendedOverlayLink> fixatedConsumerPaths = new HashSet<>();

        /**
         * When set, the first hop from the producer must go to this node.
         */
        private ExtendedOverlayNode ancestor = null;
        private AntRestrictionType restriction;

        /**
         * Recomputed on every walk; runACO sums it after a change.
         */
        private int disturbedTransmissions = 0;

        /**
         * Format comparator used for ant format selection.
         */
        private Comparator formatComparator = new FormatsQAscComparator();


        public void setAncestor(ExtendedOverlayNode ancestor) {
            this.ancestor = ancestor;
        }


        public void setRestriction(AntRestrictionType restriction) {
            this.restriction = restriction;
        }


        public void setIteration(int iteration) {
            this.iteration = iteration;
        }


        /**
         * Graph data depend on producerNodes, consumerNodes and appToNodeMap, so the producer must
         * already be registered there.
         */
        public ThreadedAnt(ProducerApplication producer, EdgeSelectionType type) {
            candidateEdges = new CandidateEdgeSet();
            backupCandidateEdges = new CandidateEdgeSet();

            this.producer = producer;
            this.contentDescriptor = producer.getProvidedContentDescriptor();

            // Falls back to pruning the global graph now when the content had no producer at
            // construction.
            if (producerGraphs.containsKey(contentDescriptor)) {
                g = producerGraphs.get(contentDescriptor);
            } else {
                g = eliminator.getProducerSubgraph(contentDescriptor, graph, false);
            }

            this.startNode = appToNodeMap.get(this.producer);

            for (ExtendedOverlayNode node : networkTopology.getOverlayNodes()) {
                nodeData.put(node, new LocalNodeData());
            }

            // Link data exist only for links that can matter to this stream; the updater and walk
            // look them up for every link of g.
            for (ExtendedOverlayLink link : overlayLinks) {
                if (startNode.equals(link.getFromNode()) || (consumerNodes.get(contentDescriptor) != null && consumerNodes.get(
                        contentDescriptor).contains(link.getToNode()))) {
                    linkData.put(link, new LocalLinkData());
                } else {
                    for (DistributorApplication distributor : distributors) {
                        ExtendedOverlayNode node = appToNodeMap.get(distributor);

                        if (!node.equals(link.getToNode()) && !node.equals(link.getFromNode())) {
                            continue;
                        }

                        linkData.put(link, new LocalLinkData());
                        break;
                    }
                }
            }

            for (ObjectiveFuncComponent c : ObjectiveFuncComponent.values()) {
                globallyBestResults.put(c, new Result());
            }

            // Copied before sorting, so the producer's own list is left untouched.
            this.formats = new ArrayList<>(producer.getFormats());

            Collections.sort(formats, formatComparator);
        }


        @Override
        public Boolean call() throws Exception {
            int attempts = 0;

            while (attempts < antAttempts) {
                if (sendAnt(type)) {
                    break;
                }

                attempts++;
            }

            // true when some attempt succeeded.
            return attempts < antAttempts;
        }


        /**
         * Every selection type currently runs the same walk.
         */
        private boolean sendAnt(EdgeSelectionType type) {
            return sendAnt();
        }


        /**
         * One walk: pick a restriction, update pheromone, choose a first hop from the producer,
         * then grow the tree link by link until all reachable consumers are reached; finally prune
         * branches without consumers and add up latency and transcoding costs.
         */
        private boolean sendAnt() {
            DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out = new DirectedWeightedMultigraph<>(
                    ExtendedOverlayLink.class);
            ExtendedOverlayNode currentNode = startNode;

            int seenConsumers = 0;

            // Fixated paths win; otherwise the original paths are used only while the planner is
            // unsettled after a change and an original tree exists.
            if (!fixatedConsumerPaths.isEmpty()) {
                setRestriction(AntRestrictionType.FIXATED_CONSUMERS);
            } else {
                if (settledAfterChange || originalResult == null || originalResult.outGraph == null) {
                    setRestriction(AntRestrictionType.NONE);
                } else {
                    setRestriction(AntRestrictionType.ORIGINAL_PATHS);
                }
            }

            // The updater deposits on links that still carry a format from the previous walk and
            // clears that mark, so it must run before this walk assigns new formats.
            if (iteration > 0) {
                phUpdater.update(currentObjective, totalProbability, g.edgeSet(), nodeData, linkData);
            } else {
                for (LocalLinkData data : linkData.values()) {
                    data.pheromone = 1;
                }
            }

            disturbedTransmissions = 0;

            // Seeds the chain of kept original paths that checkDisturbance extends link by link.
            nodeData.get(startNode).keptOriginalPath = true;
            outGraph = null;

            objective.reset();

            // Incoming formats of the previous walk must not affect transcoding checks in this
            // one.
            for (LocalNodeData aNodeData : nodeData.values()) {
                aNodeData.incomingFormat = null;
            }

            out.addVertex(currentNode);

            candidateEdges.clear();
            backupCandidateEdges.clear();

            // A producer node missing from the pruned graph counts as success with no output
            // graph.
            if (!g.containsVertex(startNode)) {
                return true;
            }

            // A restriction that bars every link of the producer is lifted for this walk.
            boolean producerLinkAllowed = false;

            for (ExtendedOverlayLink link : g.outgoingEdgesOf(startNode)) {
                producerLinkAllowed |= !restrictLink(link);
            }

            if (!producerLinkAllowed) {
                setRestriction(AntRestrictionType.NONE);
            }

            boolean localForbidNearLoops = forbidNearLoops;

            // A restricted first hop is skipped only while a restriction is active and the
            // original tree has more than one link or there is just one reachable consumer.
            for (ExtendedOverlayLink link : g.outgoingEdgesOf(startNode)) {
                if (restrictLink(link) && restriction != AntRestrictionType.NONE && (originalResult.outGraph.edgeSet().size() > 1 || reachableConsumers == 1)) {
                    continue;
                }

                if (ancestor != null && link.getToNode() != ancestor) {
                    continue;
                }

                // A direct link to a consumer is used only when exactly one consumer is reachable,
                // and then with thirty times its weight.
                boolean isLinkToConsumer = consumerNodes.get(contentDescriptor).contains(link.getToNode());

                if (isLinkToConsumer && reachableConsumers != 1) {
                    continue;
                }

                LocalLinkData curLinkData = linkData.get(link);
                // The link's weight is its latency preference times its pheromone, taken at the
                // moment it joins the candidates.
                curLinkData.selectProbability = link.getLinkPreference() * curLinkData.pheromone;

                if (!isLinkToConsumer) {
                    candidateEdges.add(link);
                } else {
                    candidateEdges.add(link, 30);
                }
            }

            // Success here only when no consumer needs reaching; the output graph stays null.
            if (candidateEdges.isEmpty()) {
                Logger.getLogger(getClass()).info("ant " + contentDescriptor + " returning at empty candidate set.");
                return seenConsumers >= reachableConsumers;
            }

            double random;
            boolean overloadedLink;
            ExtendedOverlayNode newNode;
            ExtendedOverlayLink newEdge;

            // Each round picks one link, tries to fit a format on it, and on success adds it to
            // the tree and moves the frontier to its target.
            while (true) {
                // Reached when a link without a fitting format was dropped and no candidate is
                // left; near-loop forbidding is turned off for the rest of the walk.
                if (candidateEdges.isEmpty()) {
                    CandidateEdgeSet temp = candidateEdges;

                    candidateEdges = backupCandidateEdges;
                    backupCandidateEdges = temp;

                    localForbidNearLoops = false;

                    Logger.getLogger(getClass()).info("Switch!");
                }

                // Uniform over the candidates' total weight, so each link is picked in proportion
                // to its weight.
                random = rn.nextDouble() * candidateEdges.getTotalWeight();

                newEdge = candidateEdges.getRandomLink(random);

                // An empty candidate set ends the walk as a success with the tree built so far.
                if (newEdge == null) {
                    outGraph = out;
                    return true;
                }

                newNode = newEdge.getToNode();

                ExtendedOverlayNode newFromNode = newEdge.getFromNode();

                // A link whose factor is not exactly 1 gets capacity times factor times
                // maxPriority: capacity 10, factor 0.25 and priority 3 give 7, truncated from 7.5.
                overloadedLink = newEdge.getOverload() != 1.0;

                long maxCapacity;

                if (overloadedLink) {
                    maxCapacity = (long) (newEdge.getCapacity() * newEdge.getOverload() * maxPriority);
                } else {
                    maxCapacity = (long) (newEdge.getCapacity() * newEdge.getOverload());
                }

                int formatIndex = selectFormat(maxCapacity, newFromNode, newEdge, newNode);

                // The link leaves the candidates whether or not a format fits, so a failing link
                // is not drawn again in this walk.
                candidateEdges.remove(newEdge);

                // Without a fitting format another candidate is tried.
                if (formatIndex < 0) {
                    continue;
                }

                out.addVertex(newNode);

                out.addEdge(newEdge.getFromNode(), newNode, newEdge);

                // Recording the sent format lets checkFormats treat a second link with the same
                // format from this node as free.
                nodeData.get(newFromNode).outgoingFormats.add(formats.get(formatIndex));

                LocalNodeData newNodeData = nodeData.get(newNode);

                // A consumer adds to the count and to the quality and latency objective; any other
                // node records the format it receives.
                seenConsumers = updateNodeData(newNode, seenConsumers, formatIndex, newNodeData);

                linkData.get(newEdge).selectedFormat = formats.get(formatIndex);
                checkDisturbance(newEdge, newNodeData, newNode);

                // After the first hop all other producer links are dropped, and the rebuild below
                // skips the producer, so the producer feeds exactly one link per walk. Later hops
                // drop every other link into the newly reached node, so no node gets two parents.
                clearCandidateEdges(currentNode, newNode);
                currentNode = newNode;

                // Candidates now include the new node's links to nodes outside the tree, with
                // links to consumers weighted ten times.
                expandCandidateEdges(currentNode, out);

                // At a dead end the restriction is loosened one step and candidates are gathered
                // again from every tree node but the producer.
                if (candidateEdges.isEmpty()) {
                    liftRestriction();
                    rebuildCandidateEdges(out);
                }

                // Stops once all reachable consumers are in the tree or nothing can extend it.
                if (seenConsumers >= reachableConsumers || candidateEdges.isEmpty()) {
                    break;
                }
            }

            // Too few consumers make the attempt fail, so call() tries again.
            if (seenConsumers < reachableConsumers) {
                Logger.getLogger(getClass()).info("ant " + contentDescriptor + " returning at unsufficient number of reached consumers.");
                return false;
            }

            // Walks back from the consumer nodes and removes every branch that leads to none; the
            // callbacks undo the format and load bookkeeping of what is removed.
            eliminator.traverse(out, consumerNodes.get(contentDescriptor), new TraverseModifier() {
                @Override
                public void onRemove(ExtendedOverlayLink link) {
                    // A format stays recorded at the source while any remaining outgoing link
                    // still carries it.
                    boolean hasFormat = false;
                    Format removedFormat = linkData.get(link).selectedFormat;

                    for (ExtendedOverlayLink outLink : out.outgoingEdgesOf(link.getFromNode())) {
                        if (linkData.get(outLink).selectedFormat.equals(removedFormat)) {
                            hasFormat = true;
                            break;
                        }
                    }

                    if (!hasFormat) {
                        nodeData.get(link.getFromNode()).outgoingFormats.remove(removedFormat);
                        nodeData.get(link.getFromNode()).subtractLoad(removedFormat.getEncodingDemands());
                    }

                    linkData.get(link).selectedFormat = null;
                }


                @Override
                public void onRemove(ExtendedOverlayNode node) {
                    LocalNodeData theNodeData = nodeData.get(node);
                    theNodeData.incomingFormat = null;

                    for (TranscodingResourceKind res : theNodeData.load.keySet()) {
                        theNodeData.load.put(res, 0.0);
                    }
                }
            }, true);

            // Latency adds each link's own latency, plus the encoding latency of the format on the
            // producer's link.
            for (ExtendedOverlayLink link : out.edgeSet()) {
                objective.add(ObjectiveFuncComponent.LATENCY, (double) link.getLatency());

                if (link.getFromNode() == startNode) {
                    objective.add(ObjectiveFuncComponent.LATENCY, (double) linkData.get(link).selectedFormat.getEncodingLatency());
                }
            }

            // Consumers never receive an incoming format, so only relay nodes are checked here;
            // their decoding cost counts once, when any outgoing format differs from the incoming
            // one.
            for (ExtendedOverlayNode node : out.vertexSet()) {
                LocalNodeData theNodeData = nodeData.get(node);

                if (theNodeData.incomingFormat == null) {
                    continue;
                }

                // For example, receiving format A and sending A and B counts as transcoding, while
                // sending only A does not.
                boolean transcoding = false;

                for (Format format : theNodeData.outgoingFormats) {
                    if (!format.equals(theNodeData.incomingFormat)) {
                        transcoding = true;
                    }
                }

                theNodeData.outgoingFormats.clear();

                if (transcoding) {
                    objective.add(ObjectiveFuncComponent.LATENCY, (double) theNodeData.incomingFormat.getDecodingLatency());
                    theNodeData.addLoad(theNodeData.incomingFormat.getDecodingDemands());
                }

                theNodeData.incomingFormat = null;
            }

            outGraph = out;
            return true;
        }


        /**
         * true means the link may not be used under the current restriction.
         */
        private boolean restrictLink(ExtendedOverlayLink link) {
            switch (restriction) {
                case NONE:
                    return false;
                case ORIGINAL_PATHS:
                    return !originalResult.outGraph.containsEdge(link);
                case FIXATED_CONSUMERS:
                    return !fixatedConsumerPaths.contains(link);
                default:
                    return true;
            }
        }


        /**
         * Consumers pay the decoding latency, inverse quality and decoding demands of the format
         * they receive.
         */
        private int updateNodeData(ExtendedOverlayNode newNode, int seenConsumers, int formatIndex, LocalNodeData newNodeData) {
            if (consumerNodes.get(contentDescriptor).contains(newNode)) {
                ++seenConsumers;

                objective.add(ObjectiveFuncComponent.QUALITY, (double) formats.get(formatIndex).getInverseQuality());
                objective.add(ObjectiveFuncComponent.LATENCY, (double) formats.get(formatIndex).getDecodingLatency());

                newNodeData.addLoad(formats.get(formatIndex).getDecodingDemands());
            } else {
                newNodeData.incomingFormat = formats.get(formatIndex);
            }

            return seenConsumers;
        }


        /**
         * Unlike expandCandidateEdges, consumer targets get no extra weight here.
         */
        private void rebuildCandidateEdges(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out) {
            for (ExtendedOverlayNode node : out.vertexSet()) {
                if (node == startNode) {
                    continue;
                }

                for (ExtendedOverlayLink link : g.outgoingEdgesOf(node)) {
                    if (restrictLink(link) || out.containsVertex(link.getToNode())) {
                        continue;
                    }

                    linkData.get(link).selectProbability = link.getLinkPreference() * linkData.get(link).pheromone;
                    candidateEdges.add(link);
                }
            }
        }


        /**
         * Links to nodes already in the tree are skipped, so the output stays a tree.
         */
        private void expandCandidateEdges(ExtendedOverlayNode currentNode, DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out) {
            if (currentNode == startNode) {
                candidateEdges.clear();
            }

            for (ExtendedOverlayLink link : g.outgoingEdgesOf(currentNode)) {
                if (out.containsVertex(link.getToNode())) {
                    continue;
                }

                if (restrictLink(link)) {
                    continue;
                }

                linkData.get(link).selectProbability = link.getLinkPreference() * linkData.get(link).pheromone;

                if (consumerNodes.get(contentDescriptor).contains(link.getToNode())) {
                    candidateEdges.add(link, 10);
                } else {
                    candidateEdges.add(link);
                }
            }
        }


        /**
         * After the first hop the producer's remaining links are all dropped at once; later only
         * links into the newly reached node are dropped from both sets.
         */
        private void clearCandidateEdges(ExtendedOverlayNode currentNode, ExtendedOverlayNode newNode) {
            if (currentNode == startNode) {
                candidateEdges.clear();
            } else {
                for (ExtendedOverlayLink link : g.incomingEdgesOf(newNode)) {
                    candidateEdges.remove(link);
                    backupCandidateEdges.remove(link);
                }
            }
        }


        /**
         * Without an original result for this link nothing is recorded, so the node keeps its
         * keptOriginalPath value from before.
         */
        private void checkDisturbance(ExtendedOverlayLink newEdge, LocalNodeData newNodeData, ExtendedOverlayNode newNode) {
            if (originalResult == null || originalResult.linkData == null || originalResult.linkData.get(newEdge) == null) {
                return;
            }

            // A node keeps its original path only when this link carried a format in the original
            // tree and its parent kept its path too; a consumer reached that way raises the count.
            if (originalResult.linkData.get(newEdge).selectedFormat != null && nodeData.get(newEdge.getFromNode()).keptOriginalPath) {
                newNodeData.keptOriginalPath = true;

                if (consumerNodes.get(contentDescriptor).contains(newNode)) {
                    disturbedTransmissions++;
                }
            } else {
                newNodeData.keptOriginalPath = false;
            }
        }


        /**
         * Returns the index of the chosen format in the quality-sorted list, or -1.
         */
        private int selectFormat(long maxCapacity, ExtendedOverlayNode newFromNode, ExtendedOverlayLink newEdge, ExtendedOverlayNode newNode) {
            // Select format in relation to largest (available) bandwidth.
            int formatIndex = formats.size() - 1;

            // Skips, from the top, the formats whose bandwidth exceeds the usable capacity: with
            // bandwidths 1, 3 and 6 and capacity 4, the search starts at the format of bandwidth
            // 3.
            while (formatIndex >= 0 && maxCapacity < formats.get(formatIndex).getBandwidth()) {
                formatIndex--;
            }

            // From the largest fitting format downwards, the first one that passes the checks is
            // taken; -1 is returned when none does.
            for (; formatIndex >= 0; --formatIndex) {
                // The producer can send any format; a relay must be able to transcode what it
                // receives into the format and still have the resources to encode it.
                if ((newFromNode == startNode) || (newFromNode.canTranscode(nodeData.get(newEdge.getFromNode()).incomingFormat, formats.get(
                        formatIndex)) && checkFormats(newFromNode, formats.get(formatIndex)))) {
                    // A consumer must be able to play the format; a relay must accept it as input
                    // and output alike.
                    if ((consumerNodes.get(contentDescriptor).contains(newNode)) ? newNode.canConsume(formats.get(formatIndex)) : newNode.canTranscode(
                            formats.get(formatIndex), formats.get(formatIndex))) {
                        // The raw capacity check still applies, since the first loop only stops at
                        // the first fitting format from the top.
                        if (formats.get(formatIndex).getBandwidth() > newEdge.getCapacity()) {
                            Logger.getLogger(getClass()).info("refuse format: insufficient bandwidth, index:" + formatIndex);
                            continue;
                        }

                        break;
                    }
                }

            }

            return formatIndex;
        }


        /**
         * A format the node already sends costs nothing more.
         */
        private boolean checkFormats(ExtendedOverlayNode newFromNode, Format format) {
            LocalNodeData theNodeData = nodeData.get(newFromNode);

            if (theNodeData.outgoingFormats.contains(format)) {
                return true;
            }

            for (TranscodingResourceKind r : TranscodingResourceKind.values()) {
                // Free capacity is the resource times the node's overload factor minus the walk's
                // load: 8 times 0.5 minus 2 leaves 2, so a demand of 3 is refused.
                if (newFromNode.getResource(r) * newFromNode.getOverload() - theNodeData.load.get(r) < format.getEncodingDemand(r)) {
                    return false;
                }
            }


            return true;
        }


        /**
         * Replaces the producer's link to an old target by a detour through newNode, keeping the
         * same format on both new links; g must contain both needed links.
         */
        private ExtendedOverlayNode reconnectProducer(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> out, ExtendedOverlayLink oldProducerLink, ExtendedOverlayNode newNode) {
            ExtendedOverlayNode currentNode;
            out.addVertex(newNode);
            out.removeEdge(oldProducerLink);

            Format format = linkData.get(oldProducerLink).selectedFormat;
            linkData.get(oldProducerLink).selectedFormat = null;

            ExtendedOverlayLink newProducerLink = g.getEdge(startNode, newNode);
            out.addEdge(startNode, newNode, newProducerLink);
            linkData.get(newProducerLink).selectedFormat = format;

            nodeData.get(newNode).incomingFormat = format;

            ExtendedOverlayLink reverseNewLink = g.getEdge(newNode, oldProducerLink.getToNode());
            out.addEdge(newNode, oldProducerLink.getToNode(), reverseNewLink);
            linkData.get(reverseNewLink).selectedFormat = format;

            nodeData.get(oldProducerLink.getToNode()).outgoingFormats.add(format);

            for (ExtendedOverlayLink link : g.incomingEdgesOf(newNode)) {
                candidateEdges.remove(link);
            }

            currentNode = newNode;

            if (changed && originalResult != null) {
                disturbedTransmissions = fixKeptPaths(out);
            }

            return currentNode;
        }


        /**
         * Re-prunes this ant's graph from the global graph and recomputes its reachable consumers,
         * highest priority and ancestor; it does nothing unless flagged.
         */
        private void updateGraph() {
            Logger.getLogger(getClass()).info("updateGraph: run eliminator for ant " + contentDescriptor + ", needs: " + needsGraphUpdate);

            if (!needsGraphUpdate) {
                return;
            }

            Logger.getLogger(getClass()).info("global graph: " + graph.toString());

            // Prunes a clone, so the global graph stays intact.
            g = eliminator.getProducerSubgraph(contentDescriptor);

            Logger.getLogger(getClass()).info("ant graph after eliminiation: " + g.toString());

            // Priority starts from the minimum again, so a removed high-priority consumer no
            // longer counts.
            maxPriority = DEFAULT_MINIMAL_PRIORITY;

            int reachedConsumers;

            // Without a consumer entry nothing is reachable and the ancestor is left as it was.
            if (consumerNodes.get(contentDescriptor) == null) {
                reachedConsumers = 0;
                reachableConsumers = 0;
            } else {
                ancestor = null;
                reachedConsumers = consumerNodes.get(contentDescriptor).size();

                // Each consumer node missing from the pruned graph lowers the reachable count.
                for (ExtendedOverlayNode node : consumerNodes.get(contentDescriptor)) {
                    if (g.containsVertex(node)) {
                        // Whenever a consumer node is present, all consumers of the content are
                        // scanned, so priorities and the ancestor come from every consumer, not
                        // only those on that node.
                        for (ConsumerApplication consumer : consumers.get(contentDescriptor)) {
                            int consumerPriority = DEFAULT_MINIMAL_PRIORITY;

                            String consumerPriorityProperty = consumer.getProperty("priority");

                            if (consumerPriorityProperty != null) {
                                // A non-numeric priority throws NumberFormatException, leaving the
                                // update flag set.
                                consumerPriority = Integer.parseInt(consumerPriorityProperty);
                            }

                            maxPriority = Math.max(maxPriority, consumerPriority);

                            String ancestorName = consumer.getProperty("ancestor");

                            // The ancestor is found by application name; with several matches the
                            // last one seen wins.
                            if (ancestorName != null) {
                                for (MediaApplication app : appToNodeMap.keySet()) {
                                    if (app.getName().equals(ancestorName)) {
                                        ancestor = appToNodeMap.get(app);
                                    }
                                }
                            }
                        }
                    } else {
                        reachedConsumers--;
                    }
                }

                reachableConsumers = reachedConsumers;
            }

            Logger.getLogger(getClass()).info("reached consumers initial: " + reachedConsumers);

            // Cleared only after all values are set, so a failure above leaves the ant flagged.
            needsGraphUpdate = false;
        }


        /**
         * Gathers the downstream leaves of every tree link that uses this underlay link.
         */
        ArrayList<ExtendedOverlayNode> getDestinations(Result r, UnderlayNetworkLink link) {
            ArrayList<ExtendedOverlayNode> destinations = new ArrayList<>();

            for (OverlayNetworkLink logical : link.getAssociatedOverlay()) {
                ExtendedOverlayLink eLink = (ExtendedOverlayLink) logical;

                if (r.outGraph.containsEdge(eLink)) {
                    destinations.addAll(getDestinations(r, eLink));
                }
            }

            return destinations;
        }


        /**
         * Breadth-first search downstream from the link's target; in a tree each node is reached
         * once, and nodes without outgoing links are the destinations.
         */
        ArrayList<ExtendedOverlayNode> getDestinations(Result r, ExtendedOverlayLink link) {
            ArrayList<ExtendedOverlayNode> destinations = new ArrayList<>();

            if (!r.outGraph.containsEdge(link)) {
                return destinations;
            }

            ArrayDeque<ExtendedOverlayNode> q = new ArrayDeque<>();
            q.add(link.getToNode());

            while (!q.isEmpty()) {
                ExtendedOverlayNode n = q.removeFirst();

                if (r.outGraph.outgoingEdgesOf(n).isEmpty()) {
                    destinations.add(n);
                } else {
                    for (ExtendedOverlayLink l : r.outGraph.outgoingEdgesOf(n)) {
                        q.add(l.getToNode());
                    }
                }
            }

            return destinations;
        }


        /**
         * Selectors are replaced by larger empty ones, which is fine since each walk clears them;
         * clearing every selected format means the next pheromone update deposits nothing for
         * walks made before the change.
         */
        private void resize(TopologyDifference<UnderlayNetworkNode, ExtendedUnderlayLink, ExtendedOverlayNode, ExtendedOverlayLink> diff) {
            for (ExtendedOverlayLink link : diff.getNewOverlayLinks()) {
                linkData.put(link, new LocalLinkData());
            }

            for (ExtendedOverlayNode node : diff.getNewOverlayNodes()) {
                nodeData.put(node, new LocalNodeData());
            }

            candidateEdges.grow(diff.getNewOverlayLinks().size());
            backupCandidateEdges.grow(diff.getNewOverlayLinks().size());

            for (LocalLinkData theLinkData : linkData.values()) {
                theLinkData.selectedFormat = null;
            }
        }


        /**
         * Puts pheromone back to its floor and forgets the original result.
         */
        private void reset() {
            for (LocalLinkData theLinkData : linkData.values()) {
                theLinkData.pheromone = MINIMUM_PHEROMONE;
            }

            originalResult = null;
        }


        /**
         * Counts consumers present in both the original and the new tree whose edge path from the
         * producer differs.
         */
        int countDisturbances() {
            int d = 0;

            if (originalResult == null || originalResult.outGraph == null) {
                return 0;
            }

            BellmanFordShortestPath<ExtendedOverlayNode, ExtendedOverlayLink> paths = new BellmanFordShortestPath<>(outGraph,
                    startNode);

            for (ExtendedOverlayNode consumer : consumerNodes.get(contentDescriptor)) {
                if (originalResult.outGraph.containsVertex(consumer) && outGraph.containsVertex(consumer)) {
                    if (!originalPaths.getPathEdgeList(consumer).equals(paths.getPathEdgeList(consumer))) {
                        ++d;
                    }
                }
            }

            return d;
        }


        /**
         * Recomputes keptOriginalPath over the given tree from the producer down, counting
         * consumers reached over a link absent from the original result.
         */
        private int fixKeptPaths(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> g) {
            Deque<ExtendedOverlayNode> q = new ArrayDeque<>(g.vertexSet().size());
            ExtendedOverlayNode n;
            int disturbed = 0;

            q.add(startNode);

            while (!q.isEmpty()) {
                n = q.removeFirst();

                for (ExtendedOverlayLink l : g.outgoingEdgesOf(n)) {
                    // A child keeps its path only if its parent did and the link has data in the
                    // original result.
                    nodeData.get(l.getToNode()).keptOriginalPath = nodeData.get(n).keptOriginalPath && originalResult.linkData.get(l)
                            != null;

                    if (!nodeData.get(l.getToNode()).keptOriginalPath && consumerNodes.get(contentDescriptor).contains(l.getToNode())) {
                        ++disturbed;
                    }

                    q.add(l.getToNode());
                }
            }

            return disturbed;
        }


        int getDisturbedTransmissions() {
            return disturbedTransmissions;
        }


        public Double getObjective() {
            return objective.get(ObjectiveFuncComponent.SUM);
        }


        public Double getObjective(ObjectiveFuncComponent c) {
            return objective.get(c);
        }


        public int getMaxPriority() {
            return maxPriority;
        }


        /**
         * Without copyOptimum the stored best shares the live maps and objective and changes with
         * them.
         */
        public void setGlobalBest(ObjectiveFuncComponent c) {
            result = new Result(outGraph, nodeData, linkData, objective, disturbed);

            if (copyOptimum) {
                globallyBestResults.put(c, new Result(result));
            } else {
                globallyBestResults.put(c, result);
            }
        }


        public DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> getOutGraph() {
            return outGraph;
        }


        /**
         * Deep-copies the best SUM result, so later walks do not alter the original.
         */
        void setOriginalresult() {
            originalResult = new Result(globallyBestResults.get(ObjectiveFuncComponent.SUM));
        }


        public void requireGraphUpdate() {
            needsGraphUpdate = true;
        }


        public void setRestrictingLinks(HashSet<ExtendedOverlayLink> restrictingLinks) {
            this.restrictingLinks = restrictingLinks;
        }


        public void setFixatedConsumerPaths(HashSet<ExtendedOverlayLink> fixatedConsumerPaths) {
            this.fixatedConsumerPaths = fixatedConsumerPaths;
        }


        /**
         * Loosens one step: fixated paths fall back to original paths while the planner is
         * unsettled, otherwise straight to no restriction; original paths fall back to none.
         */
        private void liftRestriction() {
            switch (restriction) {
                case NONE:
                    return;
                case ORIGINAL_PATHS:
                    setRestriction(AntRestrictionType.NONE);
                    return;
                case FIXATED_CONSUMERS:
                    if (!settledAfterChange) {
                        setRestriction(AntRestrictionType.ORIGINAL_PATHS);
                    } else {
                        setRestriction(AntRestrictionType.NONE);
                    }

                    break;
            }
        }

        /**
         * Pairs a membership set with a roulette selector, so adding a link twice and removing an
         * absent one have no effect and pop never meets an absent link.
         */
        private class CandidateEdgeSet {

            private final LinkedHashSet<ExtendedOverlayLink> edgeSet = new LinkedHashSet<>();
            private RouleteSelector selector;

            public CandidateEdgeSet() {
                // Sized to the overlay links known at creation; change() enlarges it through grow.
                selector = new RouleteSelector(overlayLinks.size());
            }


            public void clear() {
                edgeSet.clear();
                selector.clear();
            }


            public boolean isEmpty() {
                return edgeSet.isEmpty();
            }


            /**
             * The weight is fixed at push time from the link's current selectProbability.
             */
            public void add(ExtendedOverlayLink link) {
                if (edgeSet.add(link)) {
                    selector.push(link, linkData.get(link).selectProbability);
                }
            }


            public void add(ExtendedOverlayLink link, double probabilityModifier) {
                if (edgeSet.add(link)) {
                    selector.push(link, linkData.get(link).selectProbability * probabilityModifier);
                }
            }


            /**
             * Only links actually present are popped from the selector.
             */
            public void remove(ExtendedOverlayLink link) {
                if (edgeSet.remove(link)) {
                    selector.pop(link);
                }
            }


            public double getTotalWeight() {
                return selector.getTotalWeight();
            }


            public ExtendedOverlayLink getRandomLink(double random) {
                if (isEmpty()) {
                    return null;
                }

                return selector.get(random);
            }


            /**
             * Starts a new, empty selector with room for the extra links.
             */
            public void grow(int logicalLinks) {
                selector = new RouleteSelector(selector.getSize() + logicalLinks);
            }
        }

        /**
         * One walk's tree with its node and link data, objective and disturbance count; the
         * five-argument constructor shares the given objects, the copy constructor copies them.
         */
        private class Result {

            private final DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> outGraph;
            private final Map<ExtendedOverlayNode, LocalNodeData> nodeData;
            private final Map<ExtendedOverlayLink, LocalLinkData> linkData;
            private final Objective objective;
            private final int disturbed;


            /**
             * An empty result: empty graph and maps, zero objective.
             */
            private Result() {
                objective = new Objective();
                nodeData = new HashMap<>();
                linkData = new HashMap<>();
                outGraph = new DirectedWeightedMultigraph<>(ExtendedOverlayLink.class);
                disturbed = 0;
            }


            public Result(DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink> outGraph, Map<ExtendedOverlayNode, LocalNodeData> nodeData, Map<ExtendedOverlayLink, LocalLinkData> linkData, Objective objective, int disturbed) {
                this.outGraph = outGraph;
                this.nodeData = nodeData;
                this.linkData = linkData;
                this.objective = objective;
                this.disturbed = disturbed;
            }


            /**
             * Node and link data are copied only for elements of the copied graph.
             */
            public Result(Result src) {
                objective = new Objective(src.objective);
                disturbed = src.disturbed;
                nodeData = new HashMap<>();
                linkData = new HashMap<>();

                if (src.outGraph != null) {
                    outGraph = (DirectedWeightedMultigraph<ExtendedOverlayNode, ExtendedOverlayLink>) src.outGraph.clone();

                    // A node in the graph must have data in src, or the copy constructor of
                    // LocalNodeData meets null.
                    for (ExtendedOverlayNode node : outGraph.vertexSet()) {
                        nodeData.put(node, new LocalNodeData(src.nodeData.get(node)));
                    }

                    for (ExtendedOverlayLink link : outGraph.edgeSet()) {
                        linkData.put(link, new LocalLinkData(src.linkData.get(link)));
                    }
                } else {
                    outGraph = null;
                }
            }


            /**
             * Lists the tree breadth-first from the producer with each link's format and
             * pheromone, and the received format at each leaf.
             */
            public StringBuilder appendToSB(StringBuilder sb) {

                if (outGraph != null && outGraph.containsVertex(startNode)) {
                    BreadthFirstIterator<ExtendedOverlayNode, ExtendedOverlayLink> it = new BreadthFirstIterator<>(outGraph,
                            startNode);

                    while (it.hasNext()) {
                        ExtendedOverlayNode node = it.next();

                        sb.append("Node: ").append(node).append("\n");

                        for (ExtendedOverlayLink link : outGraph.outgoingEdgesOf(node)) {
                            LocalLinkData curLinkData = linkData.get(link);

                            sb.append("\t--> ").append(link.getToNode()).append("; Format ").append(curLinkData.selectedFormat).append(
                                    " Pheromone: ").append(curLinkData.pheromone).append("\n");
                        }

                        if (outGraph.outgoingEdgesOf(node).isEmpty()) {
                            for (ExtendedOverlayLink inLink : outGraph.incomingEdgesOf(node)) {
                                sb.append("\tReceiving format ").append(linkData.get(inLink).selectedFormat).append("\n");
                            }
                        }

                    }

                    return sb;
                }

                return sb;
            }


            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder();

                appendToSB(sb);

                sb.append("\nObjective:\n");

                // Recomputes SUM inside the stored objective before printing, which changes that
                // object.
                objective.calculateSum();
                objective.appendToSB(sb);

                return sb.toString();
            }
        }


        /**
         * Per-walk state of one node: the format it receives, whether its path matches the
         * original tree, the formats it sends and its resource load.
         */
        private class LocalNodeData {

            Format incomingFormat = null;
            boolean keptOriginalPath = false;

            HashSet<Format> outgoingFormats = new HashSet<>();

            EnumMap<TranscodingResourceKind, Double> load = new EnumMap<>(TranscodingResourceKind.class);


            public LocalNodeData() {
                for (TranscodingResourceKind res : TranscodingResourceKind.values()) {
                    load.put(res, 0.0);
                }
            }


            public LocalNodeData(LocalNodeData that) {
                incomingFormat = that.incomingFormat;
                keptOriginalPath = that.keptOriginalPath;

                outgoingFormats = new HashSet<>(that.outgoingFormats);

                load = new EnumMap<>(that.load);
            }


            /**
             * The load map holds every resource kind from construction, so addition never meets a
             * missing key.
             */
            public void addLoad(EnumMap<TranscodingResourceKind, Double> newLoad) {
                for (TranscodingResourceKind res : newLoad.keySet()) {
                    load.put(res, load.get(res) + newLoad.get(res));
                }
            }


            public void subtractLoad(EnumMap<TranscodingResourceKind, Double> newLoad) {
                for (TranscodingResourceKind res : newLoad.keySet()) {
                    load.put(res, load.get(res) - newLoad.get(res));
                }
            }


            public void resetLoad() {
                for (TranscodingResourceKind r : load.keySet()) {
                    load.put(r, 0.0);
                }
            }
        }

        /**
         * Per-link state of one ant: pheromone starting at 1, its current roulette weight and the
         * format chosen in the latest walk, or null.
         */
        private class LocalLinkData {

            double pheromone = 1.0;

            double selectProbability = 0;
            Format selectedFormat = null;

            public LocalLinkData() {

            }


            public LocalLinkData(LocalLinkData that) {
                pheromone = that.pheromone;
                selectProbability = that.selectProbability;
                selectedFormat = that.selectedFormat;
            }
        }
    }

    /**
     * Deposits pheromone on links used in the previous walk, scaled by the overload of both the
     * link and its target node, then evaporates every link.
     */
    class EveryIterIndivOverloadWithNodesUpdater implements PheromoneUpdater {

        static final double pheromoneEvaporation = 0.9;
        static final double MINIMUM_PHEROMONE = 0.1;


        @Override
        public void update(Objective objective, double probability, Collection<ExtendedOverlayLink> logicalLinks, Map<ExtendedOverlayNode, ThreadedAnt.LocalNodeData> nodeData, Map<ExtendedOverlayLink, ThreadedAnt.LocalLinkData> linkData) {
            update(objective, probability, logicalLinks, nodeData, linkData, true);
        }


        @Override
        public void update(Objective objective, double probability, Collection<ExtendedOverlayLink> logicalLinks, Map<ExtendedOverlayNode, ThreadedAnt.LocalNodeData> nodeData, Map<ExtendedOverlayLink, ThreadedAnt.LocalLinkData> linkData, boolean evaporate) {
            // The same deposit amount applies to every used link in this call.
            double f = getUpdateValue(objective, probability);

            for (ExtendedOverlayLink link : logicalLinks) {
                ThreadedAnt.LocalLinkData theLinkData = linkData.get(link);

                if (theLinkData.selectedFormat != null) {
                    theLinkData.selectedFormat = null;

                    // Example: a deposit of 1.6 on a link with factor 0.5 to a node with factor 1
                    // adds 0.8; a pheromone of 1.0 becomes 1.8, then 1.62 after evaporation.
                    theLinkData.pheromone += f * link.getOverload() * link.getToNode().getOverload();

                    nodeData.get(link.getToNode()).keptOriginalPath = true;
                }

                // Evaporation hits every link of the graph, used or not, and never takes pheromone
                // below 0.1.
                if (evaporate) {
                    theLinkData.pheromone = Math.max(theLinkData.pheromone * pheromoneEvaporation, MINIMUM_PHEROMONE);
                }
            }
        }


        @Override
        public double getUpdateValue(Objective objective, double probability) {
            // Four consumers, SUM 300 and probability 0.8 give 600 / 300 * 0.8 = 1.6; a SUM of
            // zero makes the deposit infinite.
            return consumersCount * 150 / objective.get(ObjectiveFuncComponent.SUM) * probability;
        }
    }

    /**
     * Same update as above, but the deposit weighs only the link's overload factor, not that of
     * its target node.
     */
    class EveryIterIndivOverloadUpdater implements PheromoneUpdater {

        static final double pheromoneEvaporation = 0.9;
        static final double MINIMUM_PHEROMONE = 0.1;


        @Override
        public void update(Objective objective, double probability, Collection<ExtendedOverlayLink> logicalLinks, Map<ExtendedOverlayNode, ThreadedAnt.LocalNodeData> nodeData, Map<ExtendedOverlayLink, ThreadedAnt.LocalLinkData> linkData) {
            update(objective, probability, logicalLinks, nodeData, linkData, true);
        }


        @Override
        public void update(Objective objective, double probability, Collection<ExtendedOverlayLink> logicalLinks, Map<ExtendedOverlayNode, ThreadedAnt.LocalNodeData> nodeData, Map<ExtendedOverlayLink, ThreadedAnt.LocalLinkData> linkData, boolean evaporate) {
            double f = getUpdateValue(objective, probability);

            for (ExtendedOverlayLink link : logicalLinks) {
                ThreadedAnt.LocalLinkData theLinkData = linkData.get(link);

                if (theLinkData.selectedFormat != null) {
                    theLinkData.selectedFormat = null;

                    // With factor 0.5 and a deposit of 1.6, the link gains 0.8 before evaporation.
                    theLinkData.pheromone += f * link.getOverload();

                    nodeData.get(link.getToNode()).keptOriginalPath = true;
                }

                if (evaporate) {
                    theLinkData.pheromone = Math.max(theLinkData.pheromone * pheromoneEvaporation, MINIMUM_PHEROMONE);
                }
            }
        }


        @Override
        public double getUpdateValue(Objective objective, double probability) {
            return consumersCount * 150 / objective.get(ObjectiveFuncComponent.SUM) * probability;
        }
    }
}
