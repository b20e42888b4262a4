/*
 * An application event that carries only a text; getDescription returns the prefixed toString
 * form, so "DUMMY:0" reads "Dummy application update event: DUMMY:0".
 */
package ellatix.dummyApplication;

import ellatix.core.controllers.AppEvent;
import ellatix.core.mediaApplications.MediaApplication;

public class DummyEvent implements AppEvent {

	private final String desc;
	
	public DummyEvent(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		return "Dummy application update event: " + desc;
	}

	@Override
	public String getDescription() {
	   return toString();
	}

	@Override
	public MediaApplication getApplication() {
	   throw new UnsupportedOperationException("Not supported yet");
	}
	
}
