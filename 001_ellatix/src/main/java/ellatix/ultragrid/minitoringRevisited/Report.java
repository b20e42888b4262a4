package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.monitoring.transmissions.TransmissionToken;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Abstract data class for stat report that can be used by GUI. Encapsulates information about the
 * transmission with which the event is associated with. Reports primarily store evaluated results
 * but its responsibility to determine the {@link Expression.Severity} of the report is given: two assoc
 * classes will produce distinct reports for given results.
 *
 */
public abstract class Report<T extends StatsLine> implements TransmissionEvent {

    final Map<Expression<T>, Double> results = new HashMap<>();
    final T start;
    final T stop;
    final TransmissionToken token;

    Report(TransmissionToken token, final T start, final T stop, Map<? extends Expression<T>, Double> results) {
        // The caller's map is copied, so later changes to it do not alter this report.
        this.results.putAll(results);
        this.start = start;
        this.stop = stop;
        this.token = token;
    }

    public final Set<Expression<T>> getExpressions() {
        return Collections.unmodifiableSet(results.keySet());
    }

    public final double get(Expression<T> expr) {
        // Unboxing a missing key throws NullPointerException; use only expressions returned by
        // getExpressions.
        return results.get(expr);
    }

    public long getTimespan() {
        return stop.timestamp - start.timestamp;
    }

    /**
     * Severity if one result hits an error it will always be the highest result.
     */
    public Expression.Severity getSeverity() {
        boolean warn = false;
        for (Map.Entry<Expression<T>, Double> entry : results.entrySet()) {
            // Only values of 1 or more count. Because of that threshold, a loss ratio of 0 never
            // raises severity.
            if (entry.getValue() >= 1) {
                // An ERROR result returns at once, whatever the iteration order. A WARNING only
                // sets a flag, since a later entry may still be an error.
                if (entry.getKey().getSeverity() == Expression.Severity.ERROR) {
                    return Expression.Severity.ERROR;
                } else if (entry.getKey().getSeverity() == Expression.Severity.WARNING) {
                    warn = true;
                }
            }
        }
        return warn ? Expression.Severity.WARNING : Expression.Severity.REPORT;
    }
  

    @Override
    public String toString() {
        // The timespan is divided by 1000 using integer division, so any fraction of a second is
        // dropped.
        return "REPORT{" + (stop.bufferId - start.bufferId) + " frames in " + (stop.timestamp - start.timestamp)/1000 + "s" + results + ", uuid=" + getTransmissionToken().getApplicationUuid() + '}';
    }

}
