/*
 * Base for UltraGrid application events. It holds an immutable application and description,
 * rejects missing ones at construction, and returns both through the AppEvent accessors.
 */
package ellatix.ultragrid.monitoring.events;

import ellatix.core.controllers.AppEvent;
import ellatix.ultragrid.UltraGridApplication;

abstract public class UltraGridEvent implements AppEvent {

	private final String description;
	private final UltraGridApplication app;


	public UltraGridEvent(UltraGridApplication app, String description) {
		// An empty description is rejected just like null, with NullPointerException.
		if (description == null || description.equals("")) {
			// always should be something
			throw new NullPointerException("Invalid description: " + description);
		}
		if (app == null) {
			throw new NullPointerException("Application cannot be null");
		}

		this.description = description;
		this.app = app;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public UltraGridApplication getApplication() {
		return app;
	}

	/**
	 * Reads the name on each call, e.g. app "ug1" and description "x" give "UltraGridEvent{ug1
	 * event x}".
	 */
	@Override
	public String toString() {
		return "UltraGridEvent{" +
				app.getName() + " event " +
				description + "}";
	}
}
