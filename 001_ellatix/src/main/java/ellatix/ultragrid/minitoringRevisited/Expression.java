/*
 * Function evaluated over a stats History, paired with a severity of report, warning or error.
 */
package ellatix.ultragrid.minitoringRevisited;

public interface Expression<T extends StatsLine> {

    /**
     * Evaluate function for current history.
     */
    public double eval(History<T> history);

    public Severity getSeverity();

    public static enum Severity {
        REPORT,
        WARNING,
        ERROR;
    }
}
