package ellatix.ultragrid.monitoring.events;

import ellatix.ultragrid.UltraGridApplication;

/**
 * Event signalling a restart of an UltraGrid application.
 *
 */
public class UltraGridRestartEvent extends UltraGridEvent {

	public UltraGridRestartEvent(UltraGridApplication app, String description) {
		super(app, description);
	}
}
