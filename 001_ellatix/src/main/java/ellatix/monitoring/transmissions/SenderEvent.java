package ellatix.monitoring.transmissions;

/**
 * An event about a transmission seen at its sender.
 */
public interface SenderEvent extends TransmissionEvent {

    /**
     * Sender events always carry a sender token, so callers need no cast.
     */
    @Override
    public SenderToken getTransmissionToken();
}
