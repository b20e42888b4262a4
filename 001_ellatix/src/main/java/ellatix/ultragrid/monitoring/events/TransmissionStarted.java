/*
 * Builds start-of-transmission events through the package-private factory only. The factory picks
 * the description wording by relation and wraps the raw output line in a LineReceivedEvent used as
 * the cause.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.plan.Transmission;
import ellatix.ultragrid.UltraGridApplication;

public class TransmissionStarted extends UltraGridTransmissionEvent {

	static TransmissionStarted newEvent(Transmission transmission, UltraGridApplication app, String line, Relation relation) {
		// A null relation throws NullPointerException at the switch. The line needs a third
		// colon-separated field, e.g. "a:b:c", or LineReceivedEvent's split fails.
		switch (relation) {
			case RECEIVER:
				return new TransmissionStarted(transmission, new LineReceivedEvent(app, line), app, "Event{Receiving new transmission: " + line, relation);
			case SENDER:
				return new TransmissionStarted(transmission, new LineReceivedEvent(app, line), app, "Event{Sending new transmission: " + line, relation);
			default:
				throw new IllegalArgumentException("Unrecognized relation:" + relation);
		}
	}

	private TransmissionStarted(Transmission transmission, UltraGridEvent cause, UltraGridApplication app, String description, Relation relation) {
		super(transmission, cause, app, description, relation);
	}
}
