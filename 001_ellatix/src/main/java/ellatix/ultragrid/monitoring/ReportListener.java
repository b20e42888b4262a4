package ellatix.ultragrid.monitoring;

import org.apache.log4j.Logger;

/**
 * Listens for a report and forwards it to the UltraGridApplication to which
 * this is attached to.
 *
 */
public interface ReportListener <T extends StatsLine> {
    
    /**
     * No-op listener. For testing purposes, this only logs the reports to trace
     * level
     */
    public static final ReportListener NOOP_LISTENER = new ReportListener() {
        // This listener is raw-typed, so it accepts any report.
        @Override
        public void receiveReport(Report report) {
            Logger.getLogger(ReportListener.class).trace(report);
        }
    };
    
    public void receiveReport(Report report);
    
}
