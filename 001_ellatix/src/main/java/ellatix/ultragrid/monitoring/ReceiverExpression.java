package ellatix.ultragrid.monitoring;

import java.util.LinkedList;

/**
 *
 * Groups single receiver log line-related expressions in order to be used to build
 * reward (or penalty) functions according to a set of well-defined and values.
 */
public enum ReceiverExpression {

    BUFFER_ID,
    CORRUPTED,
    DISPLAYED;

    /**
     * Returns 0 when the current line follows the last line in the history, otherwise 1. The
     * history must not be empty, because getLast throws on an empty list.
     */
    public int eval (ReceiverStatsLine current, LinkedList<ReceiverStatsLine> history) {
        switch (this) {
            case BUFFER_ID:
                // Buffer ids must step by exactly one. For example, last 7 and current 8 gives 0,
                // and current 9 gives 1.
                return current.bufferId == history.getLast().bufferId + 1 ? 0 : 1;
            case CORRUPTED:
                // Any change in the corrupted count, up or down, scores 1.
                return current.corrupted == history.getLast().corrupted ? 0 : 1;
            case DISPLAYED:
                return current.displayed == history.getLast().displayed + 1 ? 0 : 1;
            default:
                throw new UnsupportedOperationException("This should have never happened");
        }
    }
}
