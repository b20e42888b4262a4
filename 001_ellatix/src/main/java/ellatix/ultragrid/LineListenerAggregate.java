package ellatix.ultragrid;

import java.io.PrintStream;

import org.apache.log4j.Logger;

/**
 * A line listener that aggregates lines from multiple sources 
 */
abstract class LineListenerAggregate {
	private static final Logger logger = Logger.getLogger(LineListenerAggregate.class);

	enum LineType {
		COM, // Control output
		OUT, // Useful output
		ERR; // Error output

		@Override
		public String toString() {
			// Returns the constant's name. The default branch cannot be reached with the three
			// constants.
			switch (this) {
				case COM: return "COM";
				case OUT: return "OUT";
				case ERR: return "ERR";
				default: throw new IllegalArgumentException();
			}
		}
	}

	/** Used for line listener that observes multiple couples of nodes. */
	enum Role {
		RECV, 	// input to receiver
		SEND 	// output from sender
	}
	
	public static LineListenerAggregate NOOP_LISTENER = new LineListenerAggregate() {
		@Override
		public void receiveLine(LineType type, String line) {}
	};
	
	public abstract void receiveLine(LineType type, String line);
	
	public static LineListenerAggregate newStreamForwardListener(final String prefix, final PrintStream out) {
		return new LineListenerAggregate() {
			@Override
			public void receiveLine(LineType type, String line) {					
				// Quotes make leading and trailing spaces visible, e.g. app:ERR:" x". A null line
				// prints as "null".
				out.println(prefix + ":" + type + ":\"" + line + '"');
			}
		};
	}
}
