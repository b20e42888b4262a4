/*
 * Common contract for reports: the application that produced one and a timestamp.
 */
package ellatix.ultragrid.monitoring;

import ellatix.core.mediaApplications.MediaApplication;

public interface Report {

    public MediaApplication getReportingApplication();

    public long getTimeStamp();

    /**
     * Carries the application and timestamp exactly as given; StateMonitor builds one with
     * System.currentTimeMillis() after catching a StreamChangedException.
     */
    public static class TransmissionStop implements Report {

        public final MediaApplication app;
        public final long timestamp;

        public TransmissionStop(MediaApplication app, long timestamp) {
            this.app = app;
            this.timestamp = timestamp;
        }

        @Override
        public MediaApplication getReportingApplication() {
            return app;
        }

        @Override
        public long getTimeStamp() {
            return timestamp;
        }

    }

}
