/*
 * Transmission event with no behaviour of its own; UltraGridTransmissionEvent validates every
 * argument, including the application's sender or receiver role.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.plan.Transmission;
import ellatix.ultragrid.UltraGridApplication;

public class TransmissionIdleEvent extends UltraGridTransmissionEvent {

	public TransmissionIdleEvent(Transmission transmission, UltraGridEvent cause, UltraGridApplication app, String description, Relation relation) {
		super(transmission, cause, app, description, relation);
	}
}
