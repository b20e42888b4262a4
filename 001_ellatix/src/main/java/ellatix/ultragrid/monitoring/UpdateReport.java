/*
 * Subtype of TrafficReport that adds no methods of its own.
 */
package ellatix.ultragrid.monitoring;

public interface UpdateReport <T extends StatsLine> extends TrafficReport<T> {
    
}
