package ellatix.agc.plan.aco;

import ellatix.monitoring.ConnectionStateHolder;
import ellatix.topology.OverlayNetworkLink;

/**
 * Overlay link of the ACO planner, made from a measured connection between two nodes. It carries
 * the planner's load, overload and preference, and a dense index the planner uses as an array
 * index.
 */
public class ExtendedOverlayLink extends OverlayNetworkLink {

    private final int index;
    private double weight = 1.0;
    private double load = 0.0;
    /**
     * Overload and link preference start at 1.0 and load at 0.0 until the planner sets them.
     */
    private double overload = 1.0;
    private double linkPreference = 1.0;

    public ExtendedOverlayLink(ExtendedOverlayNode fromNode, ExtendedOverlayNode toNode, ConnectionStateHolder state, int index) {
        super(fromNode, toNode, state.localInterface, state.remoteInterface, state.latency);
        this.index = index;
    }

    /**
     * The constructor takes only ExtendedOverlayNode ends, so this cast holds as long as the
     * superclass returns the nodes it was given.
     */
    @Override
    public ExtendedOverlayNode getFromNode() {
        return (ExtendedOverlayNode) super.getFromNode();
    }

    @Override
    public ExtendedOverlayNode getToNode() {
        return (ExtendedOverlayNode) super.getToNode();
    }

    public int getIndex() {
        return index;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public double getLinkPreference() {
        return linkPreference;
    }

    public void setLinkPreference(double linkPreference) {
        this.linkPreference = linkPreference;
    }

    public void setLoad(double load) {
        this.load = load;
    }

    /**
     * Adds to the current load; setLoad replaces it, e.g. to start again from zero.
     */
    public void addToLoad(double added) {
        load += added;
    }

    public double getOverload() {
        return overload;
    }

    public void setOverload(double overload) {
        this.overload = overload;
    }
}
