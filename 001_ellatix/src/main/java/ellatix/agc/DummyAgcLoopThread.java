/*
 * Computes a media distribution plan from the nodes the topology monitor reports as present.
 * warmUp registers a presence listener that interrupts this thread on every node event, waits 5000
 * ms and returns an empty plan. Each doMatch call then walks the previous plan's consumer chains
 * and logs the outcome. It groups producers and consumers by content descriptor and either pairs
 * them directly or routes one producer through a distributor. A fresh per-call port generator
 * numbers the receiving ports, and every application left without an element is marked Inactive.
 */
package ellatix.agc;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.monitoring.NodePresenceListener;
import ellatix.monitoring.TopologyAggregator;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DummyAgcLoopThread extends AgcLoopThread {
	private final static Logger logger = Logger.getLogger(DummyAgcLoopThread.class);
	
	/**
	 * Hands out receiving ports per node: the first call for a node returns 5012, and later calls
	 * return 5016, 5020 and so on, in steps of 4. Counters are kept per node, so two different
	 * nodes can both receive 5012.
	 */
	private static class PortGenerator {		
		HashMap<NetworkNode, Integer> currentHighest = new HashMap<>();
		int getNextPort(NetworkNode node) {
			Integer port = currentHighest.get(node);
			if (port == null) port = 5012;
			currentHighest.put(node, port + 4);
			return port;
		}
	}
	
	/**
	 * Read once in the constructor from the local node's "dummy-compress" property. Passed as the
	 * "video-compress" option on producer targets, while the distributor value goes on
	 * distributor-to-consumer targets.
	 */
	private final String DEFAULT_PRODUCER_COMPRESSION;
	private final String DEFAULT_DISTRIBUTOR_COMPRESSION;
	
	/**
	 * Supplies the set of present nodes for each plan and the presence events that interrupt this
	 * thread.
	 */
	protected final TopologyAggregator nodesMonitor;
	
	// returns the address of the first interface of the node
	private static String getAddress(NetworkNode node) {
		for (NodeInterface iface : node.getInterfaces()) {
			return iface.address;
		}
		// Reached only when the node has no interfaces, so a null address then ends up in the plan
		// element.
		return null;
	}
	
	public DummyAgcLoopThread(Core core) {
		super(core);
		nodesMonitor = TopologyAggregator.getInstance(core);
		logger.info("Starting dummy AGC");
		DEFAULT_PRODUCER_COMPRESSION = (String) core.getLocalNode().getProperty("dummy-compress");
		DEFAULT_DISTRIBUTOR_COMPRESSION = (String) core.getLocalNode().getProperty("dummy-distributor-compress");
	}
	


	@Override
	protected Plan warmUp() {
		// Every callback, including the initial init with the known nodes, only interrupts this
		// thread.
		nodesMonitor.addListener(new NodePresenceListener() {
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
			}} );
		
		logger.trace("Warm up started");
		
		waitUninterruptibly(5000);
		
		// An empty plan serves as the starting plan before the first match.
		return new Plan.PlanBuilder().getPlan();

	}

	
	@Override
	protected Plan doMatch() {
		Set<NetworkNode> nodes = nodesMonitor.getPresentNodes();
		logger.trace("Computing plan");

		// First verification: are all consumers which have current plan still present?
		
		
		// checking if valid
		boolean valid = true;
		// Indexes every application on every present node by UUID; the LinkedHashSet keeps
		// consumers in discovery order.
		Map<UUID, MediaApplication> uuidToAppMap = new HashMap<>();
		Set<ConsumerApplication> consumers = new LinkedHashSet<>();
		for (NetworkNode node : nodes)
			for (MediaApplication app : node.getApplications()) {
				uuidToAppMap.put(app.getUuid(), app);
				if (app instanceof ConsumerApplication)
					consumers.add((ConsumerApplication) app);
			}
				
		logger.debug("Found " + uuidToAppMap.size() + " applications, of which are " + consumers.size() + " consumers");
		
		if (logger.isTraceEnabled())
			logger.trace(this);
		
		// Follows each consumer's first plan element back through its predecessor links until it
		// reaches an element without a predecessor. The check fails if no element exists, a
		// predecessor element is missing, or its application is no longer present.
		for (ConsumerApplication consumer : consumers) {
			logger.trace("Checking previous plan for " + consumer);
			List<PlanElement> list = currentPlan.get(consumer);
			if (list.isEmpty()) {
				logger.trace("Cannot find appropriate plan element, aborting check");
				valid = false;
				break;
			}
			PlanElement pe = list.get(0);
			while (pe.predecessorUuid != null) {
				pe = currentPlan.getPredecessorPlanElement(pe);
				if (pe == null) {
					logger.trace("The predecessor was not found! Previous plan is invalid, aborting the check");
					valid = false;
					break;
				} else
					logger.trace("  Predecssor plan: "+pe.descriptor);
				if (uuidToAppMap.get(pe.uuid) == null) {
					logger.trace("The predecessor application was not found! Previous plan invalid, aborting check");
					valid = false;
					break;
				}
			}
			logger.trace("Source for "+consumer+" found: "+pe);
			// The first invalid chain ends the check for the remaining consumers.
			if (!valid) break;
		}
		
		
		
		// Producers providing the same content 
		Map<String, Set<UltraGridProducerApplication>> contentToProducerMap = new HashMap<>();
		// Consumers are grouped by the content they request, just as producers are grouped by the
		// content they provide.
		Map<String, Set<UltraGridConsumerApplication>> contentToConsumerMap = new HashMap<>();
		// Hosting node of each application, used for addresses, for port numbering and for the
		// final Inactive pass.
		Map<MediaApplication, NetworkNode> appToNodeMap = new HashMap<>();
		
		
		
		// Keeps the last distributor seen on any node as a fallback; distributorMap keeps one
		// distributor per node, with a later one on the same node replacing the earlier one.
		HdRumDistributorApplication distributor = null;
		Map<UUID, HdRumDistributorApplication> distributorMap = new HashMap<>(); // node_UUID -> distributor mapping
		
		logger.debug("Creating list of present applications");
		for (NetworkNode node : nodes) {
			for (MediaApplication app : node.getApplications()) {
				logger.trace("  Recording application "+app);
				appToNodeMap.put(app, node);
				
				if (app instanceof UltraGridProducerApplication) {
					UltraGridProducerApplication producer = (UltraGridProducerApplication) app;
					String content = producer.getProvidedContentDescriptor();
					if (contentToProducerMap.get(content) == null)
						contentToProducerMap.put(content, new HashSet<UltraGridProducerApplication>());
					
					contentToProducerMap.get(content).add((UltraGridProducerApplication) app);
				}	
				if (app instanceof UltraGridConsumerApplication) {
					UltraGridConsumerApplication consumer = (UltraGridConsumerApplication) app;
					String content = consumer.getRequestedContentDescriptor();
					if (contentToConsumerMap.get(content) == null)
						contentToConsumerMap.put(content, new HashSet<UltraGridConsumerApplication>());
					
					contentToConsumerMap.get(content).add((UltraGridConsumerApplication) app);
				}	
				
				if (app instanceof HdRumDistributorApplication) {
					distributorMap.put(node.getUuid(), (HdRumDistributorApplication) app);
					distributor = (HdRumDistributorApplication) app;
				}
			}
		}

		Plan.PlanBuilder pb = new Plan.PlanBuilder();
		
		
		// Created per call, so port numbering restarts at 5012 on every node for each new plan.
		PortGenerator portGenerator = new PortGenerator();
		
		logger.debug("Creating plan");
		// Only requested contents are planned; a producer whose content no consumer wants gets no
		// element here and becomes Inactive at the end.
		for (String content : contentToConsumerMap.keySet()) {
			Set<UltraGridProducerApplication> producers = contentToProducerMap.get(content);
			Set<UltraGridConsumerApplication> contentConsumers = contentToConsumerMap.get(content);
			
			
			// Consumers of content that no one provides get an element with empty content, no
			// predecessor and no port.
			if ((producers == null) || producers.isEmpty()) { // no producer available
				logger.debug("  No producer found for content " + content);
				for (UltraGridConsumerApplication consumer : contentConsumers) {
					PlanElement pe = new PlanElement(consumer.getUuid(), null, null, null, "", null, "Unknown content");
					pb.add(pe);
					logger.trace("    Suspending "+consumer+": "+pe);
				}
				continue;
			}
			
			// if the number of producers is equal or higher than the number of consumers, establish direct connection
			if (producers.size() >= contentConsumers.size()) {
				logger.debug("  Content "+content+" will be sent directly");
				
				// Pairs producers and consumers in iteration order. Because there are at least as
				// many producers as consumers, pit never runs out. With 3 producers and 2
				// consumers, two pairs are made and the third producer ends up Inactive.
				Iterator<UltraGridProducerApplication> pit = producers.iterator();
				Iterator<UltraGridConsumerApplication> cit = contentConsumers.iterator();
				while (cit.hasNext()) { // there must be at least one producer:)
					
					// append new plan element for a given pair
					UltraGridProducerApplication producer = pit.next();
					UltraGridConsumerApplication consumer = cit.next();
					
					NetworkNode pnode = appToNodeMap.get(producer);
					NetworkNode cnode = appToNodeMap.get(consumer);
					
					// The same port goes into the producer's target and the consumer's receiving
					// port, which is the match PlanValidator requires. Two consumers on one node
					// get 5012 and 5016.
					int port = portGenerator.getNextPort(cnode);
					
					PlanElement ppe = new PlanElement(producer.getUuid(), null, null, null, producer.getProvidedContentDescriptor(),
							Collections.singleton(new PlanElement.Target(consumer.getUuid(), getAddress(cnode), port, Collections.singletonMap("video-compress", DEFAULT_PRODUCER_COMPRESSION))), content+" to "+consumer);
					PlanElement cpe = new PlanElement(consumer.getUuid(), producer.getUuid(), getAddress(cnode), port, content, null, content+" from "+producer);
					
					pb.add(ppe);
					logger.trace("    "+producer+" sending to "+consumer+": "+ppe);
					pb.add(cpe);
					logger.trace("    "+consumer+" receiving from "+producer+": "+cpe);
				}
				
			} else { // find a distributor serving the content
				
				
				
				// Takes whichever producer comes first from the HashSet; the other producers of
				// this content get no element and end up Inactive.
				UltraGridProducerApplication producer = (UltraGridProducerApplication) producers.toArray()[0];
				
				if (producer != null) {
				
					// Prefers a distributor on the producer's own node, and otherwise falls back
					// to the last distributor found anywhere.
					HdRumDistributorApplication myDistributor = distributorMap.get(producer.getParentNodeUuid());
					
					if (myDistributor == null)
						myDistributor = distributor;
					// With no distributor at all, the content is not planned; its applications
					// are marked Inactive at the end.
					if (myDistributor == null)
						continue;
					
					// The distributor's receiving port comes from its node's counter, which is
					// shared with any consumers on that node, so their ports never coincide.
					int distributorPort = portGenerator.getNextPort(appToNodeMap.get(myDistributor));
					
					logger.debug("  Content "+content+" will be sent using distributor "+myDistributor);
					
					// producer --> distributor
					PlanElement ppe = new PlanElement(producer.getUuid(), null, null, null, content, 
							Collections.singleton(new PlanElement.Target(myDistributor.getUuid(), getAddress(appToNodeMap.get(myDistributor)), distributorPort, 
									Collections.singletonMap("video-compress", DEFAULT_PRODUCER_COMPRESSION))), content+" to "+myDistributor+":"+distributorPort);
					pb.add(ppe);
					logger.trace("    "+producer+" wil be sending to "+myDistributor+": "+ppe);
					
					// distributor --> consumers, gather data for distributor plan element
					PlanElement.PlanElementBuilder dpe = new PlanElement.PlanElementBuilder(myDistributor.getUuid(), content);
					dpe.setDescriptor("distributor for "+content);
					dpe.setPredecessor(producer.getUuid(), getAddress(appToNodeMap.get(myDistributor)), distributorPort);
					
					for (UltraGridConsumerApplication consumer: contentConsumers) {
						int consumerPort = portGenerator.getNextPort(appToNodeMap.get(consumer));
						
						PlanElement cpe = new PlanElement(consumer.getUuid(), myDistributor.getUuid(), getAddress(appToNodeMap.get(consumer)), 
								consumerPort, content, null, content+" mediated consumer of "+producer);
						pb.add(cpe);
						logger.trace("    "+consumer+" will be receiving from "+myDistributor+": "+cpe);
						
						dpe.addTarget(consumer.getUuid(), getAddress(appToNodeMap.get(consumer)), consumerPort, Collections.singletonMap("video-compress", DEFAULT_DISTRIBUTOR_COMPRESSION));
					}
					pb.add(dpe.buildPlanElement());
					logger.trace("    "+myDistributor+" plan element: "+dpe);
				}
			}
			
		}
		
		// This intermediate plan is used only to find applications that received no element.
		Plan plan = pb.getPlan();
		for (MediaApplication app : appToNodeMap.keySet()) {
			// Any application with no element, such as surplus producers, unused distributors or
			// content left unplanned, gets an Inactive element with no port, predecessor or
			// targets.
			if (plan.get(app).isEmpty()) {
				// Idle applications get an element without port, predecessor or targets.
				pb.add(new PlanElement(app.getUuid(), null, null, null, "", null, "Inactive"));
			}
		}
		
		return pb.getPlan();
	}

	/**
	 * Adds nothing to the parent's termination.
	 */
	@Override
	public void terminate() {
		
		super.terminate();
	}

	/**
	 * The map is ignored; pairing comes only from the descriptors that the applications report.
	 */
	@Override
	public void setDescriptorMap(Map<String, String> consumerToProducerDescriptorMap) {
		
		
	}


}
