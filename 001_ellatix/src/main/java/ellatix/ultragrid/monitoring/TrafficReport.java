/*
 * Report spanning stats lines from its begin line to its end line.
 */
package ellatix.ultragrid.monitoring;

public interface TrafficReport <T extends StatsLine> extends Report {
    public T getBegin();
    public T getEnd();
}
