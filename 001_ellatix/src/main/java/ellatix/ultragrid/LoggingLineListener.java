/*
 * Writes each received line, prefixed with the current date, to logs/<applicationName>.log and
 * then forwards it to another listener. When the file cannot be opened the stream stays null and
 * lines are only forwarded.
 */
package ellatix.ultragrid;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;

import org.apache.log4j.Logger;

public class LoggingLineListener extends LineListener {
	private static final Logger logger = Logger.getLogger(LoggingLineListener.class);
	
	private final String applicationName;
	private final LineListener forwardTo;
	private final PrintStream out;
	
	public LoggingLineListener(String applicationName, LineListener forwardTo) {
		this.applicationName = applicationName;
		this.forwardTo = forwardTo;			
		
		PrintStream tmpOut = null;
		try {
			tmpOut = new PrintStream(logFile(applicationName));
		} catch (FileNotFoundException ex){
			logger.warn("Failed to open log file for " + applicationName + ". Logs will not be stored", ex);
		}
		
		this.out = tmpOut;
		
		System.out.println("Created new logging listener for " + applicationName);
	}
	
	/**
	 * Canonical paths resolve ".." segments, so a name like "../x" lands outside the folder and is
	 * rejected; the trailing separator stops a sibling such as "logs-old" from passing the prefix
	 * check.
	 */
	private static File logFile(String applicationName) throws FileNotFoundException {
		File base = new File("./logs");
		File file = new File(base, applicationName + ".log");
		String basePath;
		String filePath;
		try {
			basePath = base.getCanonicalPath() + File.separator;
			filePath = file.getCanonicalPath();
		} catch (IOException ex) {
			throw new FileNotFoundException("Cannot resolve log file " + file + ": " + ex.getMessage());
		}
		if (!filePath.startsWith(basePath)) {
			throw new FileNotFoundException("Log file is outside of the log folder: " + file);
		}
		return file;
	}
	
	@Override
	public void receiveLine(String line) {
		if (out != null) {
			String text = "[" + new Date() + "]:" + line;
			out.println(text);
			// A null line ends the input, so the file is closed.
			if (line == null)
				out.close();
		}
		
		// Runs even without a file and also for the null end marker, so forwardTo must accept
		// null.
		forwardTo.receiveLine(line);
	}
}
