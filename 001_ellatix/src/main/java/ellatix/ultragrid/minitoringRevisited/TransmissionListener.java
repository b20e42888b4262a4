package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.ReceiverToken;
import ellatix.monitoring.transmissions.SenderToken;
import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.ultragrid.UltraGridApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Receives the stats lines of one transmission, keeps them in a history and passes that history
 * to its report generators, collecting the reports they produce.
 */
public abstract class TransmissionListener<T extends StatsLine> {

    private static final Logger logger = Logger.getLogger(TransmissionListener.class);
    /**
     * The length of the history.
     */
    static final int HISTORY_LENGTH = 5;
    /**
     * Length of the report period; an update report is created whenever the buffer id is a
     * multiple of this value.
     */
    static final int REPORT_PERIOD = 10;
    final History<T> history;

    /**
     * Produces reports from the stats history.
     *
     */
    abstract class ReportGenerator {

        /**
         * Most primitive version of report dispatcher. Report may be null, in which case no report is emitted.
         */
        abstract Report<T> next(History<T> history);
    }

    /**
     * UpdateGenerators do not produce new report every Stat-line but only once per
     * {@link #REPORT_PERIOD}.
     *
     */
    abstract class UpdateGenerator extends ReportGenerator {

        /**
         * This map holds the maximum value seen per expression since the last key frame, with 0.0
         * as the floor. Its key set must match the history's results exactly.
         */
        private final Map<Expression<T>, Double> highestResults = new HashMap<>();
        private T previousKeyFrame = null;

        public UpdateGenerator(Expression<T>[] expressions) {
            for (Expression<T> expr : expressions) {
                highestResults.put(expr, 0.0);
            }
        }

        /**
         * Tests whether the keys match what we expect, and then tracks the highest result per key. If
         * the buffer id is a multiple of {@link #REPORT_PERIOD}, creates a report via
         * {@link #createReport(StatsLine, StatsLine, Map)} and resets the highest results.
         *
         * @param history
         * @return Report or null if not key frame
         * @throws IllegalArgumentException if the expressions of the history do not match
         */
        @Override
        public Report<T> next(History<T> history) {
            logger.trace("Parsing next input " + history.current());
            // check results contains all expected expressions
            // or exception.
            if (!history.getResults().keySet().equals(highestResults.keySet())) {
                logger.error("Expression sets do not match:");
                logger.error("  setup: " + highestResults.keySet());
                logger.error("  input: " + history.getResults().keySet());
                throw new IllegalArgumentException("Expression sets do not match");
            }
            for (Expression<T> expr : highestResults.keySet()) {
                if (history.getResults().get(expr) > highestResults.get(expr)) {
                    highestResults.put(expr, history.getResults().get(expr));
                }
            }
            // The first ready line only becomes the start point, even if its buffer id is a
            // multiple of the period. It never produces a report itself.
            if (previousKeyFrame == null) {
                previousKeyFrame = history.current();
                return null;
            }
            // Key frames depend on the buffer id value, not on a line count. If ids jump over a
            // multiple of 10, no report is made until the next multiple arrives.
            if (history.current().bufferId % REPORT_PERIOD == 0) {
                logger.trace("Hit report period, creating update report");
                // The live map is passed to the report. Report copies it before the reset below.
                Report<T> report = createReport(previousKeyFrame, history.current(), highestResults);
                previousKeyFrame = history.current();
                // reset highest per key
                for (Expression<T> expr : highestResults.keySet()) {
                    highestResults.put(expr, 0.0);
                }
                logger.trace("Update report created: " + report);
                return report;
            } else {
                logger.trace("" + history.current().bufferId + " not key frame");
                return null;
            }
        }

        abstract Report<T> createReport(T start, T stop, Map<Expression<T>, Double> results);
    }

    private static final class ReceiverListener extends TransmissionListener<ReceiverStatsLine> {

        private ReceiverListener(UltraGridApplication app, int receivingPort, ReceiverStatsLine line) {
            super(app, line, ReceiverExpression.values());
            // The anonymous generator captures the port and application so each report carries a
            // fresh token for this receiver.
            reportGenerators.add(new UpdateGenerator(ReceiverExpression.values()) {
                @Override
                Report<ReceiverStatsLine> createReport(ReceiverStatsLine start, ReceiverStatsLine stop, Map<Expression<ReceiverStatsLine>, Double> results) {
                    return new ReceiverReport(new ReceiverToken.ReceiverTokenImpl(receivingPort, app.uuid), start, stop, results);
                }
            });
        }

    }

    private static final class SenderListener extends TransmissionListener<SenderStatsLine> {

        public SenderListener(UltraGridApplication app, String targetAddress, int targetPort, SenderStatsLine line) {
            super(app, line, SenderExpression.values());
            reportGenerators.add(new UpdateGenerator(SenderExpression.values()) {
                @Override
                Report<SenderStatsLine> createReport(SenderStatsLine start, SenderStatsLine stop, Map<Expression<SenderStatsLine>, Double> results) {
                    return new SenderReport(new SenderToken.SenderTokenImpl(app.uuid, targetAddress, targetPort), start, stop, results);
                }
            });
        }
    }

    /**
     * As of now always creates an update generator
     */
    static TransmissionListener<ReceiverStatsLine> newListener(UltraGridApplication app, int receivingPort, ReceiverStatsLine line) {
        return new ReceiverListener(app, receivingPort, line);
    }

    /**
     * As of now always creates an update generator
     */
    static TransmissionListener<SenderStatsLine> newListener(UltraGridApplication app, String targetAddress, int targetPort, SenderStatsLine line) {
        return new SenderListener(app, targetAddress, targetPort, line);
    }

    final List<ReportGenerator> reportGenerators = new LinkedList<>();
    final UltraGridApplication app;

    /**
     * @param line initial line of input
     */
    private TransmissionListener(UltraGridApplication app, T line, Expression<T>[] expressions) {
        logger.debug("Created new " + getClass() + " listener");
        history = new History<>(expressions);
        this.app = app;
        // This call runs from the superclass constructor, before subclass constructors have added
        // generators. The initial line therefore only fills the history and never reaches a
        // generator.
        receiveLine(line);
    }

    public final List<TransmissionEvent> receiveLine(T line) {
        LinkedList<TransmissionEvent> reports = new LinkedList<>();
        history.add(line);
        // Until the history reports ready, lines are stored but no generator runs, and an empty
        // list is returned.
        if (history.isReady()) {
            for (ReportGenerator generator : reportGenerators) {
                Report<T> report = generator.next(history);
                if (report != null) {
                    logger.trace("Received report " + report + " from " + generator);
                    reports.add(report);
                }
            }
        }
        // The list is a new one on every call and cannot be modified by the caller.
        return Collections.unmodifiableList(reports);
    }

}
