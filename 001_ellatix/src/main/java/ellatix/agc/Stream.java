/*
 * A mutable record per content that doMatch fills with the producer, the chosen distributor and
 * the consumers' receiving tuples.
 */
package ellatix.agc;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Stream {
    public String content;
    public Set<ReceivingTuple> receivingTuple = new HashSet<>();
    public UUID producer = null;
    public DistributorTuple distributor;
    public Set<SendingTuple> sendingTuples = new HashSet<>();
    public Set<DistributorTuple> distributorTuples = new HashSet<>();
}
