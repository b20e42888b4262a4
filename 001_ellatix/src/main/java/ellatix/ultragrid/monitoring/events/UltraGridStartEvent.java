/*
 * Description comes from the application name, e.g. "Application ug1 started"; a null app fails at
 * getName().
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.controllers.AppStartedEvent;
import ellatix.ultragrid.UltraGridApplication;

public class UltraGridStartEvent extends UltraGridEvent implements AppStartedEvent {
	public UltraGridStartEvent(UltraGridApplication app) {
		super(app, "Application " + app.getName() + " started");
	}
}
