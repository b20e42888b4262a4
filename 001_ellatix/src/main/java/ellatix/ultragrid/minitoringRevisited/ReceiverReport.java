/*
 * Receiver-side report that passes its ReceiverToken to Report and also keeps it, so
 * getTransmissionToken can return it typed as ReceiverToken.
 */
package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.ReceiverEvent;
import ellatix.monitoring.transmissions.ReceiverToken;

import java.util.Map;

public class ReceiverReport extends Report<ReceiverStatsLine> implements ReceiverEvent {

    private final ReceiverToken token;

    public ReceiverReport(ReceiverToken token, ReceiverStatsLine start, ReceiverStatsLine stop, Map<? extends Expression<ReceiverStatsLine>, Double> results) {
        super(token, start, stop, results);
        this.token = token;
    }

    @Override
    public ReceiverToken getTransmissionToken() {
        return token;
    }
}
