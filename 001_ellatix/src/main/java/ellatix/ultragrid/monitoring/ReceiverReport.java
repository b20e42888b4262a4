/*
 * Marks traffic reports as receiver reports; adds no methods.
 */
package ellatix.ultragrid.monitoring;

public interface ReceiverReport<T extends StatsLine> extends TrafficReport<T> {
    
}
