/*
 * Abstract traffic report typed by a line type and an enum type, whose only constructor takes the
 * begin and end lines of a span.
 */
package ellatix.ultragrid.monitoring;

public abstract class ProblemReport<T extends StatsLine,S extends Enum<S>> implements TrafficReport<T> {

    public ProblemReport(T begin, T end) {
    }

    @Override
    public T getBegin() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public T getEnd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
