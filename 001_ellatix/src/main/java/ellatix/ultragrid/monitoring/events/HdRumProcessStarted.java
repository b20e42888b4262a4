/*
 * Application event for an HdRum process start; UltraGridEvent validates the application and
 * description.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.ultragrid.UltraGridApplication;

public class HdRumProcessStarted extends UltraGridEvent {

	public HdRumProcessStarted(UltraGridApplication app, String description, int port) {
		super(app, description);
	}

}
