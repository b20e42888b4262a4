/*
 * Stop event with a name-based description, e.g. "Application ug1 stopped", plus the process
 * return code.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.controllers.AppStoppedEvent;
import ellatix.ultragrid.UltraGridApplication;

public class UltraGridStopEvent extends UltraGridEvent implements AppStoppedEvent {
	/**
	 * Boxed, so a null return code is accepted and stored.
	 */
	public final Integer returnCode;

	public UltraGridStopEvent(UltraGridApplication app, Integer returnCode) {
		super(app, "Application " + app.getName() + " stopped");
		this.returnCode = returnCode;
	}
}
