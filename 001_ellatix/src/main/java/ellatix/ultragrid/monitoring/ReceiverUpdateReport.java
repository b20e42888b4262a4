/*
 * Receiver report that is also an update report. Both interfaces are implemented raw, so their
 * type parameter erases to StatsLine and getBegin and getEnd return plain StatsLine.
 */
package ellatix.ultragrid.monitoring;

import ellatix.core.mediaApplications.MediaApplication;

import java.util.UUID;

public class ReceiverUpdateReport implements UpdateReport, ReceiverReport {

    /**
     * Takes the sender UUID, receiving port and the begin and end receiver lines of the reported
     * span.
     */
    public ReceiverUpdateReport(UUID senderUuid, int receivingPort, ReceiverStatsLine begin, ReceiverStatsLine end) {
        
    }

    @Override
    public StatsLine getBegin() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public StatsLine getEnd() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public MediaApplication getReportingApplication() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getTimeStamp() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
