package ellatix.gui.panel;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.Plan;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;
import ellatix.tools.RemoteApplicationControl;
import ellatix.ultragrid.UltraGridConsumerApplication;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * DataPanel that displays in the form of a list the steps through which
 * the selected consumer application gets the media content.
 * 
 * In addition, it allows for stopping the consumer application.
 */
public class ConsumerPanel extends ComponentPanel {
	/** Consumer application for which this data panel displays information. */
	private final UltraGridConsumerApplication app;

	/**
	 * Construct a data panel showing information about the given
	 * consumer application in the given topology.
	 */
	public ConsumerPanel(final MainFrame main, UltraGridConsumerApplication app, Topology topo) {
		// The parent node is read once and captured for the stop action, so the node shown after
		// stopping is the one found at construction.
		super(main, "Media consumer", app.getName());
		this.app = app;
		final NetworkNode node = topo.getParentNode(app);
		
		this.add(new JLabel("running at " + node.getName()));
		this.add(new JLabel("Requesting content " + app.getRequestedContentDescriptor()));

		this.add(Box.createVerticalStrut(10));
		
		LinkedList<Transmission> branch = new LinkedList<>();
		Transmission t = topo.getInTransmission(app);
		
		// show the data path from the source down to this consumer
		this.add(new JLabel("Data path:"));
		this.add(new HorizontalSeparator());
		this.add(Box.createVerticalStrut(2));
		// Same source-first path layout as the base class branch helper; the last iterated
		// transmission is the incoming one, so its target app closes the path.
		if(t != null) {
			while(t != null) {
				branch.add(t);
				t = t.preceedingTransmission;
			}
			
			Iterator<Transmission> it = branch.descendingIterator();
			while(it.hasNext()) {
				t = it.next();
				this.add(new AppButton(t.sourceApp));
				this.add(Box.createVerticalStrut(4));
				this.add(new TransmissionButton(t, "  " + t.targetIface.address + ":" + t.targetPort));
				this.add(new TransmissionButton(t, "  " + t.properties.get("video-compress")));
				this.add(Box.createVerticalStrut(4));
			}
			this.add(new AppButton(t.targetApp));
		}
		else {
			JLabel l = new JLabel("<no input>");
			l.setFont(l.getFont().deriveFont(Font.ITALIC + Font.BOLD));
			l.setForeground(l.getForeground().brighter().brighter());
			this.add(l);
		}
		this.add(Box.createVerticalStrut(10));
		
		// add a button that allows for stopping this consumer application
		JButton button = new JButton("Stop application");
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// The message panel delegates filtering to this panel, so the graph keeps the same
				// selection while stopping.
				main.displayTemporalPanel(new MessagePanel(main, "Stopping application", ConsumerPanel.this));
				
				//TODO: show some kind of progress (or simply an error dialog if stopping fails?)
				SwingWorker<Boolean, Void> worker = new SwingWorker<Boolean, Void>() {
					@Override
					protected Boolean doInBackground() throws Exception {
						// Runs off the event thread because it blocks until the remote application
						// stops.
						return RemoteApplicationControl.stopRemoteApplicationAndWait(main.getCore(), node, app);
					}
					@Override
					public void done() {
						// Runs on the event thread whatever the result, returning the view to the
						// node; a failed stop is then reported over it.
						main.displayComponent(node);
						try {
							if(!get())
								main.displayTemporalPanel(new MessagePanel(main, "Application was not running", ConsumerPanel.this));
						} catch(InterruptedException | ExecutionException ex) {
							main.displayTemporalPanel(new MessagePanel(main, "<html>Failed to stop application:<br>" + ex.getCause().getMessage() + "</html>", ConsumerPanel.this));
						}
					}
				};
				worker.execute();

			}
		});
		this.add(button);
	}

	/**
	 * Select which components to display in the graph. For consumer applications,
	 * all nodes, media applications and agc/plan objects are selected, as well
	 * as all transmissions carrying the content requested by this application.
	 */
	@Override
	public Set<TopologyObject> filter(Set<TopologyObject> components) {
		Set<TopologyObject> ret = new HashSet<>();
		Transmission inT = null;
		// inT is never used. Transmissions count only if their content equals what this consumer
		// requests.
		for(TopologyObject o : components) {
			if(o instanceof NetworkNode)
				ret.add(o);
			if(o instanceof MediaApplication)
				ret.add(o);
			if(o instanceof Plan || o instanceof AgcObject)
				ret.add(o);
			if(o instanceof Transmission &&
					app.getRequestedContentDescriptor().equals(((Transmission) o).getContent()))
				ret.add(o);
		}
		return ret;
	}
}
