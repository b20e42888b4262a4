package ellatix.monitoring.transmissions;

import java.util.UUID;

/**
 * Identifies one end of a transmission: the application and what it sends to or receives on.
 */
public interface TransmissionToken {

    /**
     * The UUID of the application at this end of the transmission.
     */
    public UUID getApplicationUuid();
}
