/*
 * Event linking an UltraGrid application to a Transmission, with the event that caused it and the
 * application's relation to it. The constructor validates in order: superclass checks first, then
 * non-null transmission and cause, then that the application's uuid matches the side of the
 * transmission named by relation.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.controllers.TransmissionEvent;
import ellatix.core.plan.Transmission;
import ellatix.ultragrid.UltraGridApplication;

public class UltraGridTransmissionEvent extends UltraGridEvent implements TransmissionEvent {

	private final Transmission transmission;
	private final UltraGridEvent cause;
	private final Relation relation;


	public UltraGridTransmissionEvent(Transmission transmission, UltraGridEvent cause, UltraGridApplication app, String description, Relation relation) {
		super(app, description);
		if (transmission == null || cause == null || app == null) {
			throw new NullPointerException("transmission=" + transmission + ", cause=" + cause + ", app=" + app);
		}
		if (description == null || description.equals("")) {
			// always should be something
			throw new NullPointerException("Invalid transmission description: " + description);
		}
		// Example: sender uuid A, receiver uuid B; an app with uuid A passes as SENDER but throws
		// IllegalArgumentException as RECEIVER. A null relation skips both checks.
		if (relation == Relation.SENDER && !transmission.senderUuid.equals(app.uuid)) {
			throw new IllegalArgumentException(app + " is not sender of " + transmission);
		}
		if (relation == Relation.RECEIVER && !transmission.receiverUuid.equals(app.uuid)) {
			throw new IllegalArgumentException(app + " is not receiver of " + transmission);
		}


		this.transmission = transmission;
		this.cause = cause;
		this.relation = relation;
	}

	@Override
	public Relation getRelation() {
		return relation;
	}

	@Override
	public Transmission getTransmission() {
		return transmission;
	}

}
