/*
 * Holds named requirement values keyed by string. newInstance ignores the core, and no member of
 * the class adds entries, so getRequirement returns null for every name.
 */
package ellatix.agc;

import ellatix.core.Core;
import ellatix.monitoring.TopologyAggregator;
import ellatix.monitoring.TopologyListener;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PlanRestrictionAggregator {
	
	public static PlanRestrictionAggregator newInstance(Core core){
		return new PlanRestrictionAggregator();
	}
	
	private final Map<String, Serializable> requirements = new HashMap<>();
	private final TopologyAggregator nodeAggregator = null;
	
	private final TopologyListener topoListener = null;
	
	public Serializable getRequirement(String requirementName){
		return requirements.get(requirementName);
	}
}
