package ellatix.agc;

import java.util.UUID;

/**
 * Defines the distributor tuple: (distributor UUID, distributor selected input
 * port).
 */
public class DistributorTuple {
    /**
     * Public mutable fields; there is no equals or hashCode, so tuples compare by identity.
     */
    public int receivingPort;
    public UUID distributor;

    public DistributorTuple(int receivingPort, UUID distributor) {
        this.receivingPort = receivingPort;
        this.distributor = distributor;
    }
}
