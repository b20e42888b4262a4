package ellatix.core.controllers;

import ellatix.core.plan.Transmission;

/**
 * An event of one transmission of the application, which takes part in it as its sender or receiver.
 */
public interface TransmissionEvent extends AppEvent {

    public enum Relation {
        SENDER, RECEIVER
    }

    /**
     * Whether this application sends or receives the transmission.
     */
    public Relation getRelation();

    public Transmission getTransmission();
}
