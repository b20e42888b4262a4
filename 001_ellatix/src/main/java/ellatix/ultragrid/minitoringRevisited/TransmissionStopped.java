/*
 * Event carrying only a transmission's token. Its package-private constructor asserts that the
 * token is non-null when assertions are enabled.
 */
package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.monitoring.transmissions.TransmissionToken;

public class TransmissionStopped implements TransmissionEvent {

    private final TransmissionToken token;

    TransmissionStopped(TransmissionToken token) {
        assert (token != null);
        this.token = token;
    }

    @Override
    public TransmissionToken getTransmissionToken() {
        return token;
    }

}
