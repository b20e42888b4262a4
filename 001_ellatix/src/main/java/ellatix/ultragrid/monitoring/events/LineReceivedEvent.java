package ellatix.ultragrid.monitoring.events;

import ellatix.core.controllers.RuntimeEvent;
import ellatix.ultragrid.UltraGridApplication;

/**
 * Event triggered when exactly one line is received from the analyzed output.
 *
 */
public class LineReceivedEvent extends UltraGridEvent implements RuntimeEvent {

	private final String line;

	/**
	 * The line must contain at least two ':' separators, else split(":")[2] throws
	 * ArrayIndexOutOfBoundsException; e.g. "a:b:c" yields the description "Received line c".
	 */
	LineReceivedEvent(UltraGridApplication app, String line) {
		super(app, "Received line " + line.split(":")[2] );
		// The full line is kept, while the description shows only the third ':'-separated field.
		this.line = line;
	}

	public String getLine() {
		return line;
	}
}
