package ellatix.monitoring.transmissions;

/**
 * An event about a transmission seen at its receiver.
 */
public interface ReceiverEvent extends TransmissionEvent {

    /**
     * Receiver events always carry a receiver token, so callers need no cast.
     */
    @Override
    public ReceiverToken getTransmissionToken();
}
