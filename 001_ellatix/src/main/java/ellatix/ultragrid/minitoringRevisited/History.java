/*
 * Keeps the most recent stats lines newest first, dropping the oldest beyond HISTORY_LENGTH, and
 * re-evaluates every registered expression on each add once at least two lines are present.
 * current, previous and initial give the newest, second newest and oldest entries, and isReady
 * tells when previous is valid. The updating flag makes getResults throw while add runs, so an
 * expression evaluated from add must not ask for results.
 */
package ellatix.ultragrid.minitoringRevisited;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Class stores chronological history of the parsed stats lines. History can
 * persist the given number of records which can then be used as an argument for
 * warning/reporting function.
 */
class History<T extends StatsLine> {

    List<T> getHistory() {
        return history;
    }

    static final int HISTORY_LENGTH = 5;

    private final LinkedList<T> buffer = new LinkedList<>();
    final List<T> history = Collections.unmodifiableList(buffer);
    
    private boolean updating = false;

    /**
     * Keys are fixed at construction; values stay null until the first evaluation.
     */
    private final Map<Expression<T>, Double> results = new HashMap<>();

    History(Expression<T>[] expressions) {
        for (Expression<T> expr : expressions)
            results.put(expr, null);
    }

    public void add(T current) {
        try {
            updating = true;
            if (buffer.size() >= HISTORY_LENGTH) buffer.removeLast();
            buffer.addFirst(current);
            // A single entry is only stored, so expressions always see at least two lines and
            // previous() is valid inside eval.
            if (buffer.size() <= 1) return;
            for (Map.Entry<Expression<T>, Double> entry : results.entrySet()) {
                entry.setValue(entry.getKey().eval(this));
            }
        } finally {
            updating = false;
        }
    }

    boolean isReady() {
        return buffer.size() >= 2;
    }

    T current() {
        return buffer.get(0);
    }

    T previous() {
        return buffer.get(1);
    }

    T initial() {
        return buffer.getLast();
    }

    Map<Expression<T>, Double> getResults() {
        if (updating) throw new IllegalStateException("Cannot retreive results while modifying them");
        return Collections.unmodifiableMap(results);
    }
}
