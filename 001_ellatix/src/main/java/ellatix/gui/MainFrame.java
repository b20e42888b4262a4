/*
 * Builds the main Swing window: a topology drawing on the left, a details panel for one selected
 * object on the right, and a Home button below that panel. A topology listener registered with the
 * aggregator watches node, application and object changes, and asks for a refresh only when
 * something shown is affected. Each refresh runs on the event dispatch thread. It rebuilds the set
 * of known objects from an aggregator snapshot, recreates the details panel for the selected UUID,
 * and hands that panel's filtered objects to the drawing. Frames come from newInstance, because
 * init registers the listener and shows the first view.
 */
package ellatix.gui;

import ellatix.Debug;
import ellatix.Main;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.utils.MyLogger;
import ellatix.gui.display.UniverseDisplayPanel;
import ellatix.gui.panel.AgcPanel;
import ellatix.gui.panel.ConsumerPanel;
import ellatix.gui.panel.DistributorPanel;
import ellatix.gui.panel.InterfacePanel;
import ellatix.gui.panel.LogicalLinkPanel;
import ellatix.gui.panel.NodePanel;
import ellatix.gui.panel.ProducerPanel;
import ellatix.gui.panel.TransmissionPanel;
import ellatix.gui.panel.UniversePanel;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.Topology;
import ellatix.monitoring.TopologyAggregator;
import ellatix.monitoring.TopologyExtension;
import ellatix.monitoring.TopologyListener;
import ellatix.monitoring.TopologyUpdate;
import ellatix.monitoring.Transmission;
import ellatix.tools.RemoteApplicationControl;
import ellatix.tools.StatsLogger;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.UltraGridApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class MainFrame extends JFrame {
	
	private static final Logger logger = Logger.getLogger(MainFrame.class);

	public static final int DISPLAY_WIDTH = 800;
	public static final int DISPLAY_HEIGHT = DISPLAY_WIDTH;

	public static final int SEPARATOR_WIDTH = 1;

	public static final int DETAILS_WIDTH = 300;
	public static final int DETAILS_HEIGHT = 770;

	/**
	 * Classes whose instances the GUI can handle; the set is fixed and unmodifiable once the class
	 * is loaded.
	 */
	static final Set<Class> knownObjectClasses = Collections.unmodifiableSet(new HashSet<Class>(){
		{
			add(NetworkNode.class);
			add(UltraGridApplication.class);
			add(NodeInterface.class);
			add(ConnectionStateHolder.class);
			add(Transmission.class);
			add(Plan.class);
			add(AgcObject.class);
		}
	});

	/**
	 * This method selects known objects while filtering unknown objects which may cause problems.
	 * 
	 * @param objects to filter
	 * @return set of known objects
	 */
	static Set<TopologyObject> filterKnownObjects(Set<TopologyObject> objects){
		// Keeps each object that is an instance of at least one listed class, subclasses included,
		// and drops the rest into nothing. The result is a new set and the input is not modified.
		// Universe is not in the list, so callers add it back afterwards.
		HashSet<TopologyObject> ret = new HashSet<>();
		for (TopologyObject o : objects){
			if (!knownObjectClasses.contains(o)){
				//objects that are not instances of a known class are omitted
				inner : for (Class c : knownObjectClasses){
					if (c.isInstance(o)) {
						ret.add(o);
						break inner;
					}
				}
			} else {
				ret.add(o);
			}
		}
		return ret;
	}

	public static MainFrame newInstance(Core core){
		// A frame is returned only when the local node's gui property is Boolean true. A missing
		// or false property yields null, so callers must check the result.
		NetworkNode localNode = core.getLocalNode(); //I am assuming that the local node is set properly!!
		if ((localNode.getProperty("gui") != null) && ((Boolean) localNode.getProperty("gui")))
			return (new MainFrame(core)).init();
		logger.debug("GUI is not enabled for node "+core.getLocalNode().getName()+": "+localNode.getProperty("gui"));
		return null;
	}

	//root topology object, shown by the "Home" button
	private final Universe universe = Universe.UNIVERSE;

	private final Core core;

	final PlanUpdater planUpdater = null;

	final TopologyListener topoListener;

	final TopologyAggregator aggregator;

	private final SpringLayout layout;
	private final UniverseDisplayPanel display;
	private final JSeparator separator = new JSeparator(SwingConstants.VERTICAL);
	private final JButton homeButton = new JButton("Home");

	ComponentPanel componentPanel;
	//selected by user panels
	ComponentPanel temporalPanel = null;

	/**
	 * Guards displayedObjects, which the listener thread reads and the dispatch thread rewrites.
	 */
	private final Object updateLock = new Object();
	/**
	 * UUIDs of the objects displayed by the details panel.
	 */
	private final HashSet<UUID> displayedObjects = new HashSet<>();

	/**
	 * The selected UUID stays set even when its object is absent from a snapshot, so the object's
	 * panel reappears once the object returns.
	 */
	private UUID detailsObjectUuid;
	
	MainFrame(Core core) {
		this.core = core;
		this.aggregator = TopologyAggregator.getInstance(core);
		display = new UniverseDisplayPanel();

		Container content = getContentPane();
		layout = new SpringLayout();
		content.setLayout(layout);
		content.add(display);
		content.add(separator);
		content.add(homeButton);
		// Worked size: 800 + 1 + 300 + 50 = 1151 wide and max(800, 770) + 50 = 850 high. The frame
		// is not resizable, so the fixed spring constants below stay valid.
		Dimension dim = new Dimension(DISPLAY_WIDTH + SEPARATOR_WIDTH + DETAILS_WIDTH + 50, Math.max(DISPLAY_HEIGHT, DETAILS_HEIGHT) + 50);
		setSize(dim);
		setResizable(false);

		//displayPanel 
		layout.putConstraint(SpringLayout.NORTH, display, 0, SpringLayout.NORTH, content);
		layout.putConstraint(SpringLayout.NORTH, separator, 5, SpringLayout.NORTH, content);

		layout.putConstraint(SpringLayout.WEST, display, 0, SpringLayout.WEST, content);
		layout.putConstraint(SpringLayout.WEST, separator, 0, SpringLayout.EAST, display);

		layout.putConstraint(SpringLayout.EAST, display, DISPLAY_WIDTH, SpringLayout.WEST, display);
		layout.putConstraint(SpringLayout.EAST, separator, SEPARATOR_WIDTH, SpringLayout.EAST, display);

		layout.putConstraint(SpringLayout.SOUTH, display, DISPLAY_HEIGHT, SpringLayout.NORTH, display);
		layout.putConstraint(SpringLayout.SOUTH, separator, -5, SpringLayout.SOUTH, content);

		topoListener = new TopologyListener() {
			// Last known application set per node. It tells application changes, which need a full
			// refresh, from plain object updates, which get a selective check.
			HashMap<NetworkNode, Set<MediaApplication>> nodeToAppsMap = new HashMap<>();
			
			@Override
			public void init(Topology topology) {
				//just store the apps and then update
				for (NetworkNode node : topology.getNodes()){
					nodeToAppsMap.put(node, new HashSet<>(node.getApplications()));
				}
				updateData();
			}

			@Override
			public void onNewNodeAppeared(NetworkNode node, TopologyUpdate update) {
				//just store the apps and then update
				nodeToAppsMap.put(node, new HashSet<>(node.getApplications()));
				updateData();
			}

			@Override
			public void onNodeChanged(NetworkNode node, TopologyUpdate update) {
				// Mutual containsAll treats the two sets as equal regardless of order; the node
				// must already be in the map.
				if (	nodeToAppsMap.get(node).containsAll(node.getApplications()) 
						&& node.getApplications().containsAll(nodeToAppsMap.get(node))){
					//applications unchanged, check only the updated objects
					update(update); 					
				} else {
					//applications changed, full refresh
					updateData();
				}
			}

			@Override
			public void onNodeLeft(NetworkNode node, TopologyUpdate update) {
				//remove the apps and then update
				nodeToAppsMap.remove(node);
				updateData();
			}
			
			@Override
			public void update(TopologyUpdate update) {
				// changed is set at the first removed or updated object whose UUID is shown in the
				// details panel or is the selected UUID.
				boolean changed = false;
				synchronized(updateLock){
					for (TopologyObject o : update.removedObjects){
						if (displayedObjects.contains(o.getUuid()) ||
								o.getUuid().equals(detailsObjectUuid)) {
							changed = true;
							break;
						}
					}
					for (TopologyObject o : update.updatedObjects){
						if (displayedObjects.contains(o.getUuid()) ||
								o.getUuid().equals(detailsObjectUuid)) {
							changed = true;
							break;
						}
					}
				}
				// updateData is called after leaving the synchronized block because it refuses to
				// run off the dispatch thread while updateLock is held.
				if (changed)
					updateData();
			}
		};
	}

	/**
	 * componentPanel gets a placeholder before displayComponent because updateData calls
	 * componentPanel.filter even when no object is found.
	 */
	private MainFrame init(){
		display.init(this);

		componentPanel = new UniversePanel(this, Topology.EMPTY);
		displayComponent(universe);

		TopologyAggregator.getInstance(core).addListener(topoListener);
		
		homeButton.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseClicked(MouseEvent evt){
				logger.trace("Home clicked, displaying Universe panel");
				displayComponent(universe);
			}
		});

		return this;
	}



	private void updateData(){
		// The snapshot is taken on the calling thread, and that same snapshot is what gets
		// rendered after any hand-off to the dispatch thread.
		updateData(aggregator.getSnapshot());	
	}

	private void updateData(Topology topo){
		synchronized(topo){
		}
		// Swing components are touched only on the dispatch thread, so other threads repost the
		// call with the same snapshot and return at once.
		if (!EventQueue.isDispatchThread()){
			if (Thread.holdsLock(updateLock))
				throw new IllegalStateException("Attempting to update viewed data from non-dispatch thread while holding updateLock");
			logger.debug("Invoking updateData to EDT from "+Thread.currentThread());
			EventQueue.invokeLater(new Runnable(){
				public void run(){ updateData(topo); }
			});
			return;

		}
		logger.trace("Updating displayed data");
		// Gathers loose topology objects, nodes, and each node's applications and interfaces; the
		// HashSet merges duplicates.
		Set<TopologyObject> allObjects = new HashSet<>(topo.getTopologyObjects());
		allObjects.addAll(topo.getNodes());
		for (NetworkNode node : topo.getNodes()){
			allObjects.addAll(node.getApplications());
			allObjects.addAll(node.getInterfaces());
		}

		allObjects = filterKnownObjects(allObjects);
		allObjects.add(universe);

		// Universe always matches its constant UUID here because it was added just above.
		TopologyObject detailsObject = null;
		for (TopologyObject o : allObjects){
			if (o.getUuid().equals(detailsObjectUuid)){
				detailsObject = o;
				break;
			}
		}
		
		// Only a found object replaces the details panel. The new panel is pinned at 300 by 770
		// right of the separator. The Home button spans from 770 down to the display's bottom at
		// 800, giving a height of 30 pixels.
		if (detailsObject != null) {
			layout.removeLayoutComponent(componentPanel);
			remove(componentPanel);
			componentPanel = getComponentPanel(detailsObject, topo);
			add(componentPanel);
			layout.putConstraint(SpringLayout.NORTH, componentPanel, 0, SpringLayout.NORTH, getContentPane());
			layout.putConstraint(SpringLayout.WEST, componentPanel, 0, SpringLayout.EAST, separator);
			layout.putConstraint(SpringLayout.SOUTH, componentPanel, DETAILS_HEIGHT, SpringLayout.NORTH, componentPanel);
			layout.putConstraint(SpringLayout.EAST, componentPanel, DETAILS_WIDTH, SpringLayout.WEST, componentPanel);

			layout.putConstraint(SpringLayout.NORTH, homeButton, DETAILS_HEIGHT, SpringLayout.NORTH, getContentPane());
			layout.putConstraint(SpringLayout.WEST, homeButton, 0, SpringLayout.EAST, separator);
			layout.putConstraint(SpringLayout.SOUTH, homeButton, 0, SpringLayout.SOUTH, display);
			layout.putConstraint(SpringLayout.EAST, homeButton, 0, SpringLayout.EAST, componentPanel);

			// Rebuilding the UUID set from the new panel's filter makes the listener's next check
			// compare against what is actually shown.
			synchronized(updateLock){
				displayedObjects.clear();
				for (TopologyObject o : componentPanel.filter(allObjects)){
					displayedObjects.add(o.getUuid());
				}
			}
			logger.debug("Updated component panel for "+detailsObject);
		} else {
			logger.trace("Failed to locate object for "+detailsObjectUuid+" in "+ allObjects);
		}
		// If the object was not found, the previous panel stays and its filter still chooses what
		// is drawn. Universe is always included, and detailsObject may be null.
		Set<TopologyObject> objectsToShow = componentPanel.filter(allObjects);
		objectsToShow.add(universe);
		display.update(detailsObject, objectsToShow, topo);
		this.revalidate();
		this.repaint();
	}

	private ComponentPanel getComponentPanel(TopologyObject c, Topology topo){
		// A temporal panel, when set, replaces whatever panel the object would get. Otherwise the
		// first matching instanceof check wins, so the order of the checks decides the panel for
		// an object matching several types. Unrecognised objects fall back to the Universe panel.
		if (temporalPanel != null)
			return temporalPanel;
		if (c instanceof Universe)
			return new UniversePanel(this, topo);
		if (c instanceof NetworkNode)
			return new NodePanel(this, (NetworkNode) c, topo);
		if (c instanceof UltraGridProducerApplication)
			return new ProducerPanel(this, (UltraGridProducerApplication) c, topo);
		if (c instanceof UltraGridConsumerApplication)
			return new ConsumerPanel(this, (UltraGridConsumerApplication) c, topo);
		if (c instanceof HdRumDistributorApplication)
			return new DistributorPanel(this, (HdRumDistributorApplication) c, topo);
		if (c instanceof NodeInterface)
			return new InterfacePanel(this, (NodeInterface) c, topo);
		if (c instanceof Transmission) {
			return new TransmissionPanel(this, (Transmission) c, topo);
		}
		if (c instanceof ConnectionStateHolder)
			return new LogicalLinkPanel(this, (ConnectionStateHolder) c, topo);
		if (c instanceof AgcObject)
			return new AgcPanel(this, topo);
		logger.debug("Failed to clasify object: "+c+"; Displaying root component panel");
		return new UniversePanel(this, topo);
	}
	
	/**
	 * Deprecated, always returns null.
	 * 
	 * @return null
	 */
	public UUID getCurrentObject(){
		return null;
	}
	
	/**
	 * Displays the given object in the detail panel.
	 * 
	 * @param o object to display
	 */
	public void displayComponent(TopologyObject o){
		displayComponent(o.getUuid());
	}
	
	/**
	 * Displays the given object in the detail panel.
	 * 
	 * @param uuid UUID of object to display
	 */
	public void displayComponent(UUID uuid){
		// Selecting an object drops any temporal panel, so the object's own panel is built on
		// refresh.
		detailsObjectUuid = uuid;
		temporalPanel = null;
		updateData();
	}
	
	/**
	 * Displays the given panel in detail panel
	 * 
	 * @param panel to display
	 */
	public void displayTemporalPanel(ComponentPanel panel){
		// The selected UUID is kept, and the temporal panel appears only if that object is present
		// in the snapshot.
		temporalPanel = panel;
		updateData();
	}
	
	/**
	 * Disables the temporal panel and returns to the panel of the current object.
	 */
	public void discardTemporalPanel(){
		temporalPanel = null;
		displayComponent(detailsObjectUuid);
	}

	public Core getCore(){ return core; }


	public static void main(final String[] args) {
		// Startup runs entirely on the dispatch thread, and any exception is logged and skips the
		// remaining steps.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				try {
					MyLogger.setup();
					logger.info("Starting EllaTix");
					Core core = Main.startEllaTix();
					logger.info("Enabling remote control");
					RemoteApplicationControl.enable(core);
					logger.info("Starting control panel");
					Main.startUniverseControlPanel(core);
					// This repeats the check in newInstance, so frame is non-null whenever
					// execution passes this point.
					if ((core.getLocalNode().getProperty("gui") == null) || !(Boolean) core.getLocalNode().getProperty("gui")){
						logger.debug("GUI is not enabled for node "+core.getLocalNode().getName()+": "+core.getLocalNode().getProperty("gui"));
						return;
					}
					MainFrame frame = MainFrame.newInstance(core);
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					frame.setVisible(true);
					TopologyAggregator aggregator = TopologyAggregator.getInstance(core);
					aggregator.ensureExtension(TopologyExtension.CONNECTIVITY);
					
					Debug.newMessageListenerFrame(core, "Plan logger", MessageType.NEW_PLAN_MESSAGE);

					new StatsLogger(core).init();
				} catch(Exception ex) {
					logger.error(ex, ex);
				}
			}
		});
	}

}
