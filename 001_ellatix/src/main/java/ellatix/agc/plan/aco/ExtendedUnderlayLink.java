package ellatix.agc.plan.aco;

import ellatix.topology.UnderlayNetworkLink;

/**
 * Underlay link of the ACO planner: a copy of an underlay link that carries the load put on it
 * and the number of transfers sharing it, each counted with its priority.
 */
public class ExtendedUnderlayLink extends UnderlayNetworkLink {

    private double load = 0.0;
    private int transfers = 0;
    private double overload = 1.0;

    /**
     * @param orig the link to copy
     * @param index not used (the planner passes 0)
     */
    public ExtendedUnderlayLink(UnderlayNetworkLink orig, int index) {
        // The index is not stored; load and transfers start at zero and overload at 1.0.
        super(orig);
    }

    public void setLoad(double load) {
        this.load = load;
    }

    public void addLoad(double added) {
        load += added;
    }

    public double getLoad() {
        return load;
    }

    public void setTransfers(int transfers) {
        this.transfers = transfers;
    }

    public int getTransfers() {
        return transfers;
    }

    /**
     * Counts a transfer of the given priority as that many transfers, so that the shares
     * {@code priority / getTransfers()} of all transfers sum up to one.
     */
    public void addTransferWithPriority(int priority) {
        // Example: transfers of priority 1 and 3 give getTransfers() 4 and shares 0.25 and 0.75.
        transfers += priority;
    }

    public double getOverload() {
        return overload;
    }

    public void setOverload(double overload) {
        this.overload = overload;
    }
}
