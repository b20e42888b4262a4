/*
 * Swing frame with a read-only, scrollable text area of 20 rows and 50 columns; each added message
 * is appended as its own line.
 */
package ellatix.dummyApplication;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/**
 * Window showing the messages of a dummy application, one a line.
 */
public class LoggerWindow extends JFrame {

	private final JTextArea textArea = new JTextArea(20, 50);

	public LoggerWindow(String title) {
		super(title);
		// Closing disposes only this frame.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		textArea.setEditable(false);
		add(new JScrollPane(textArea));
		pack();
	}

	public void addMessage(String message) {
		textArea.append(message + "\n");
	}
}
