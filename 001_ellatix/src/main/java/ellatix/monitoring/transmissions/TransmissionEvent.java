package ellatix.monitoring.transmissions;

/**
 * An event about the transmission its token identifies.
 */
public interface TransmissionEvent {

    /**
     * The token names the end of the transmission that this event concerns.
     */
    public TransmissionToken getTransmissionToken();
}
