package ellatix.ultragrid.monitoring;

import java.util.LinkedList;

/**
 *
 * Groups single log line-related expressions in order to be used to build
 * reward (or penalty) functions according to a set of well-defined and values.
 * 
 * @param <T> type of processed lines. Either receiver or sender lines.
 */
public interface Expression<T extends StatsLine> {
    
    /**
     * Returns an integer score for the line, and may use the earlier lines in the history as
     * context.
     */
    public int evaluate(T line, LinkedList<T> previousLines);
    
}
