/*
 * Sender-side counterpart: the SenderToken goes to Report's constructor and is also held in a
 * public field, so getTransmissionToken returns it typed as SenderToken.
 */
package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.SenderEvent;
import ellatix.monitoring.transmissions.SenderToken;

import java.util.Map;

public class SenderReport extends Report<SenderStatsLine> implements SenderEvent {

    public final SenderToken token;

    public SenderReport(SenderToken token, SenderStatsLine start, SenderStatsLine stop, Map<? extends Expression<SenderStatsLine>, Double> results) {
        super(token, start, stop, results);
        this.token = token;
    }

    @Override
    public SenderToken getTransmissionToken() {
        return token;
    }

}
