package ellatix.ultragrid.monitoring;

import ellatix.core.controllers.AppEvent;
import ellatix.core.controllers.AppEventListener;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.ultragrid.LineListener;

import java.util.List;

/**
 * Base class to perform the most of the transversal (sender/receiver)
 * monitoring activity. Since each application line we receive can be either
 * a statistic line or an event line, the application still needs to differentiate
 * them.
 *
 * The {@code #checkEvent(java.lang.String) } can differ for every type of
 * application, i.e., either a reset happens (which means destroying the log
 * parsers to start from scratch) or all the other event types which need some
 * kind of log analysis.
 * 
 */
public abstract class StateMonitor<T extends StatsLine> extends LineListener implements AppEventListener {
    
    public static final String STATS_PREFIX = "stats";

    private final LineProcessor<T> processor;
    private final LineListener lineForward;
    private final AppEventListener eventForward;
    private final ReportListener reportForward;
    final MediaApplication app;

    StateMonitor(LineProcessor<T> processor, 
            LineListener lineForward, 
            AppEventListener eventForward, 
            ReportListener reportForward,
            MediaApplication app) {
        this.processor = processor;
        this.lineForward = lineForward;
        this.eventForward = eventForward;
        this.reportForward = reportForward;
        this.app = app;
    }

    @Override
    public void onApplicationEvent(AppEvent event) {
        // The processor restart happens before the event is forwarded, so downstream listeners see
        // reset parsers.
        this.processor.restart();
        this.eventForward.onApplicationEvent(event);
    }
    
    @Override
    public void receiveLine(String line) {
        // checkEvent runs on every line, stats or not, and may throw before any processing
        // happens.
        try {
            
            //Check whether the application thrown an event 
            checkEvent(line);
            //If it's not a stats line, just forward and exit
            if (line.startsWith(STATS_PREFIX)) {
                List<TrafficReport<T>> reports = processor.receiveLine(line);
                for (TrafficReport<T> report : reports) {
                    // Reports are forwarded in the order the processor returned them.
                    reportForward.receiveReport(report);
                }
            } else
                logger.trace("Forwarding line without processing: " + line);
        } catch (StreamChangedException ex) {
            logger.debug("Application event detected: " + ex.event);
            // This restarts the processor, forwards the event, and then reports TransmissionStop.
            onApplicationEvent(ex.event);
            //Notify that the transmission stopped
            reportForward.receiveReport(new Report.TransmissionStop(app, System.currentTimeMillis()));
            // Even with this return, the finally block still forwards the line. Exceptions other
            // than StreamChangedException propagate, but the line is still forwarded.
            return;
        } finally {
            //Before closing the method, always forward line
            lineForward.receiveLine(line);
        }
    }
    
    /**
     * The default implementation detects no events. Subclasses override it to throw
     * StreamChangedException.
     */
    void checkEvent(String line) throws StreamChangedException {
    }

}
