package ellatix.ultragrid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * A callback interface with the guarantee to receive subsequent lines in their order.
 * Whether the callback will be executed in the super-thread or in some other thread
 * depends on implementation. There is no guarantee that implementations of
 * this interface are thread-safe and capable of dealing with multiple producers.
 * 
 * Instances of this interface have role of listeners if they register for a callback
 * once or role of line processor in other case.
 */
public abstract class LineListener {
	protected static Logger logger = Logger.getLogger(LineListener.class);
	
	/** A No-operation listener that discards provided lines */
	public static final LineListener NOOP_LISTENER = new LineListener() {
			public void receiveLine(String line) {}

			@Override
			public String toString() {
				return "No-operation LineListener";
			}
		};

	/**
	 * Return new LineListener responsible for forwarding the line to
	 * the given LineListener. The listener will log each line at trace level.
	 * 
	 * @param appName		application name (reported in log entries)
	 * @param forwardto	listeners for log output
	 * @return	the LineListener loggs the line and forwards
	 */
	public static LineListener newLoggingListener(final String appName, final LineListener forwardto) {
		// forwardto must be non-null. Each line is logged and then forwarded on the caller's
		// thread, so order is kept.
		return new LineListener() {
			public void receiveLine(String line) {
				logger.trace(appName + ":" + line);
				forwardto.receiveLine(line);
			}
			
			@Override
			public String toString() {
				return "Logging LineListener for " + appName;
			}
		};	
	}
	
	/**
	 * Exec newLoggingListener(String, LineListener) with forwarding NOOP_LISTENER
	 * 
	 * @param appName name of application reported in log entries
	 * @return a new LOGGING listener
	 */
	public static LineListener newLoggingListener(final String appName) {
		return newLoggingListener(appName, LineListener.NOOP_LISTENER);
	}
	
	public static LineListener newStreamForwardListener(final OutputStream output, final String caption) {
		return new LineListener() {
			// Created once per listener, and every line goes through it with the caption prefixed.
			PrintStream out = new PrintStream(output);
			
			public void receiveLine(String line) {
				out.println(caption + ": " + line);
			}
			
			@Override
			public String toString() {
				return "Stream forwarding LineListener " + caption;
			}
		};
	}
	
	/**
	 * Create new threaded line listener that forwards lines to the given LineListener
	 * in a dedicated thread.
	 * 
	 * @param forwardTo	line listener, must be locked or executed only once!
	 * @return new thread wrapping aound forwardTo
	 */
	static LineListener newThreadedListener(final LineListener forwardTo) {
		// Callers only enqueue, and a single worker delivers lines in arrival order. The queue is
		// unbounded, so offer never blocks or rejects.
		return new LineListener() {
			private BlockingQueue<String> queue = new LinkedBlockingQueue<String>();
			private Thread worker = new Thread() {
				public void run() {
					while (true) try {
						String line = queue.take();
						
						// Empty line marks the end of input
						if ("".equals(line)) {
							forwardTo.receiveLine(null);
							logger.debug(this.toString() + " thread terminating");
							return;
						}
						
						forwardTo.receiveLine(line);
					} catch (InterruptedException ex) {						
						logger.error("Threaded listener interrupted. No interruption policy set, terminating reader", ex);
						// On interruption, forwardTo receives an error line followed by the null
						// end signal.
						forwardTo.receiveLine("null:ERR: Reader thread interrupted, terminating");
						forwardTo.receiveLine(null);
					}
				}
			};
			
			{
				// The worker starts as soon as the listener is constructed.
				worker.start();
			}
			
			public void receiveLine(String line) {
				// An empty line would be mistaken for the end marker and stop the worker, so it is
				// dropped.
				if ("".equals(line)) {
					logger.error(this.toString() + " received unexpected empty line. "
							+ "Line ignoed to prevent reader thread termination");
					return;
				}
				
				// A null from the producer means end of input and is turned into the marker.
				if (line == null) {
					queue.offer("");
				} else {
					queue.offer(line);
				}
			}
			
			@Override
			public String toString() {
				return "Threaded line listener for " + forwardTo;
			}
		};
	}
	
	@Deprecated
	public static LineListener newFileLoggingListener(final String appName) throws FileNotFoundException {		
		final PrintStream out = new PrintStream(logFile(appName));
		
		return new LineListener() {
			// SimpleDateFormat is not thread-safe. Here it is only used inside synchronized(out),
			// so concurrent callers take turns.
			private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");

			public void receiveLine(String line) {
				synchronized (out) {
					out.println("[" + format.format(new Date()) + "]: " + line);
				}
			}
			
			@Override
			public String toString() {
				return "File logging LineListener for " + appName;
			}
		};
	}

	public abstract void receiveLine(String line);

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a sibling such as
	 * "logs2" from passing the prefix check. For example, appName "../x" is rejected.
	 */
	private static File logFile(String appName) throws FileNotFoundException {
		File base = new File("logs");
		File file = new File(base, appName + ".log");
		String basePath;
		String filePath;
		try {
			basePath = base.getCanonicalPath() + File.separator;
			filePath = file.getCanonicalPath();
		} catch (IOException ex) {
			// Resolution failures are thrown as FileNotFoundException so callers need only one
			// fallback.
			throw new FileNotFoundException("Cannot resolve log file " + file + ": " + ex.getMessage());
		}
		if (!filePath.startsWith(basePath)) {
			throw new FileNotFoundException("Log file is outside of the log folder: " + file);
		}
		return file;
	}
	
}
