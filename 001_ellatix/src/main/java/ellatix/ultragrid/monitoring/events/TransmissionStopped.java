/*
 * Builds stop-of-transmission events only through the factory, since the constructor is private;
 * the triggering output line is kept as a LineReceivedEvent cause.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.plan.Transmission;
import ellatix.ultragrid.UltraGridApplication;

public class TransmissionStopped extends UltraGridTransmissionEvent {
	static TransmissionStopped newEvent(Transmission transmission, UltraGridApplication app, String line, Relation relation) {
		// RECEIVER gives incoming wording and SENDER outgoing; null fails at the switch and
		// unlisted values throw IllegalArgumentException.
		switch (relation) {
			case RECEIVER:
				return new TransmissionStopped(transmission, new LineReceivedEvent(app, line), app, "Event{Incoming transmission stopped: " + line, relation);
			case SENDER:
				return new TransmissionStopped(transmission, new LineReceivedEvent(app, line), app, "Event{Outgoing transmission stopped: " + line, relation);
			default:
				throw new IllegalArgumentException("Unrecognized relation:" + relation);
		}
	}

	private TransmissionStopped(Transmission transmission, UltraGridEvent cause, UltraGridApplication app, String description, Relation relation) {
		super(transmission, cause, app, description, relation);
	}
}
