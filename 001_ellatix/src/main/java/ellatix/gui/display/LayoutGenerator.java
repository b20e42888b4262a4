/*
 * Lays out a topology on a circle around (400, 400). Nodes, sorted by the node comparator and each
 * followed by its sorted applications, get angles that together span the full circle, and each
 * node's interfaces fan out around it. get builds a fresh map of diagram components keyed by uuid
 * from these positions. Applications and transmissions are colored by content descriptor, and
 * interfaces and links by subnet name. The two color assigners are fields, so a key keeps its
 * color across calls for as long as it stays present; each call updates them before creating any
 * component.
 */
package ellatix.gui.display;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.core.plan.Plan;
import ellatix.gui.Definitions;
import ellatix.gui.Universe;
import ellatix.monitoring.AgcObject;
import ellatix.monitoring.ConnectionStateHolder;
import ellatix.monitoring.Topology;
import ellatix.monitoring.Transmission;

import java.awt.Color;
import java.awt.Point;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A class for calculating graphical positions.
 */
public class LayoutGenerator
{
	private static final Logger logger = Logger.getLogger( LayoutGenerator.class );

	// The size of the visible diagram window
	static final int PANEL_WIDTH = 800;
	static final int PANEL_HEIGTH = 800;

	// The center and radius of the overall drawing 
	static final int HORIZONTAL_CENTER = 400;
	static final int VERTICAL_CENTER = 400;
	/**
	 * Both radii come to 350 pixels, a 50-pixel margin inside the 800-pixel panel.
	 */
	static final int HORIZONTAL_RADIUS = HORIZONTAL_CENTER - 50;
	static final int VERTICAL_RADIUS = VERTICAL_CENTER - 50;

	// The space between the double lined nodes and applications
	static final int NODE_LINING_WIDTH = 5;

	/*WARNING! These constants define how much space (roughly how many points
	  on the diameter) we give each type of vertex! a change in the values
	  will change all visible vertex sizes!*/
	private static final double NODE_ANGLE_COEFFICIENT = 1.0;
	/**
	 * An application gets 0.4 of the arc a node gets; both coefficients feed the divisor in
	 * getVertexAngles.
	 */
	private static final double APP_ANGLE_COEFFICIENT = 0.4;

	/**
	 * @param angle
	 *            the angle of the object drawn on a circle
	 * @return the calculated point
	 */
	static Point getPoint( double angle )
	{
		// Angle 0 maps to (750, 400) and π/2 to (400, 750); screen y grows downward, so rising
		// angles run clockwise on screen.
		int x = (int) Math.round( Math.cos( angle ) * HORIZONTAL_RADIUS ) + HORIZONTAL_CENTER;
		int y = (int) Math.round( Math.sin( angle ) * VERTICAL_RADIUS ) + VERTICAL_CENTER;
		return new Point( x, y );
	}

	/**
	 * Computes the angle on the layout circle for every node and application.
	 * 
	 * @param topo
	 *            the topology to lay out
	 * @return the angle of each node and application
	 */
	private static Map<TopologyObject, Double> getVertexAngles( Topology topo )
	{
		// Sorting the nodes and the applications

		LinkedList<NetworkNode> sortedNodes = new LinkedList<NetworkNode>( topo.getNodes() );
		Collections.sort( sortedNodes, Definitions.nodeComparator );

		LinkedHashMap<NetworkNode, LinkedList<MediaApplication>> nodeToAppsMap = new LinkedHashMap<NetworkNode, LinkedList<MediaApplication>>();

		int nodeCount = 0;
		int appCount = 0;

		for ( NetworkNode node : sortedNodes ) {
			LinkedList<MediaApplication> apps = new LinkedList<MediaApplication>( node.getApplications() );
			Collections.sort( apps, Definitions.appComparator );

			nodeToAppsMap.put( node, apps );

			nodeCount++;
			appCount += apps.size();
		}

		// Each node counts 1.0 and each application 0.4 toward the full circle. With two nodes of
		// one application each, the divisor is 2.8 and div is 2π/2.8 ≈ 2.244. get only calls this
		// once the topology has at least one node.
		double div = ( 2 * Math.PI ) / ( nodeCount * NODE_ANGLE_COEFFICIENT + appCount * APP_ANGLE_COEFFICIENT );
		double nodeAngle = div * NODE_ANGLE_COEFFICIENT;
		double appAngle = div * APP_ANGLE_COEFFICIENT;

		double currentAngle = 0.0;

		HashMap<TopologyObject, Double> ret = new HashMap<TopologyObject, Double>();

		// A node takes the current angle and its applications follow at appAngle steps. In the
		// example, node A sits at 0, its application at ≈0.898, node B at ≈3.142 and its
		// application at ≈4.040, ending at 2π.
		for ( Map.Entry<NetworkNode, LinkedList<MediaApplication>> entry : nodeToAppsMap.entrySet() ) {
			ret.put( entry.getKey(), currentAngle );

			for ( MediaApplication app : entry.getValue() ) {
				currentAngle += appAngle;
				ret.put( app, currentAngle );
			}
			currentAngle += nodeAngle;
		}

		return ret;
	}

	private static Map<NodeInterface, Point> getIfaceCenters( Set<NodeInterface> ifaces, double angle )
	{
		final Set<NodeInterface> sorted = Definitions.getSortedInterfaces( ifaces );

		final Point center = getPoint( angle );
		// Interfaces share a quarter circle, so two interfaces get π/4 each; an empty set yields
		// an empty map because the loop never runs.
		final double ifaceAngle = ( Math.PI ) / ( 2 * sorted.size() );

		// Starting half a step past angle + 0.75π centers the fan on angle + π, the side facing
		// the diagram center. For a node at angle 0 with two interfaces, they sit at 7π/8 and
		// 9π/8, 40 pixels from the node center.
		double currentAngle = ( ifaceAngle ) / 2 + angle + 0.75 * Math.PI;

		// A LinkedHashMap keeps the iteration order of the sorted set.
		Map<NodeInterface, Point> ret = new LinkedHashMap<NodeInterface, Point>();

		for ( NodeInterface iface : sorted ) {
			final Point ipoint = new Point( center.x + (int) Math.round( Math.cos( currentAngle ) * 40.0 ), center.y + (int) Math.round( Math.sin( currentAngle ) * 40.0 ) );

			ret.put( iface, ipoint );
			currentAngle += ifaceAngle;
		}

		return ret;
	}

	/**
	 * Hands out colors from a pool to string keys and takes them back when keys disappear, so a
	 * key keeps its color while it remains in the key set passed to update.
	 */
	private class ColorAssigner
	{
		private final LinkedList<Color> colors = new LinkedList<Color>();
		private final HashMap<String, Color> assignedColors = new HashMap<String, Color>();
		private final Color defaultColor = Color.GRAY;

		ColorAssigner()
		{
			colors.add( Color.BLUE.brighter().brighter() );
			colors.add( Color.MAGENTA.brighter().brighter() );
			colors.add( Color.GREEN.brighter().brighter() );
			colors.add( Color.YELLOW.brighter().brighter() );
			colors.add( Color.RED.brighter().brighter() );
			colors.add( Color.CYAN.brighter().brighter() );
		}

		ColorAssigner( Color... colors )
		{
			this.colors.addAll( Arrays.asList( colors ) );
		}

		void update( Set<String> keys )
		{
			// Drops keys missing from the new set and returns their colors to the end of the pool;
			// the fallback gray is not put back into the pool.
			for ( Iterator<Map.Entry<String, Color>> it = assignedColors.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, Color> entry = it.next();
				if ( !keys.contains( entry.getKey() ) ) {
					it.remove();
					if ( !entry.getValue().equals( defaultColor ) )
						colors.add( entry.getValue() );
				}
			}
			// New keys take pool colors in the set's iteration order. Once the six pool colors run
			// out, further keys get gray until some key is dropped.
			for ( String key : keys ) {
				if ( !assignedColors.containsKey( key ) ) {
					Color c = colors.poll();
					if ( c == null )
						c = defaultColor;
					assignedColors.put( key, c );
				}
			}
		}

		/**
		 * @param app
		 *            an application whose producer or consumer part will be colored
		 * @return the color assigned to this application
		 */
		Color get( MediaApplication app )
		{
			// Producer is tested before consumer; any other application type gets gray.
			if ( app instanceof ProducerApplication )
				return get( ( (ProducerApplication) app ).getProvidedContentDescriptor() );

			if ( app instanceof ConsumerApplication )
				return get( ( (ConsumerApplication) app ).getRequestedContentDescriptor() );

			return defaultColor;
		}

		/**
		 * @param content
		 *            a content descriptor
		 * @return the color assigned to this content descriptor
		 */
		Color get( String content )
		{
			// Returns null for a key that was not in the last update.
			return assignedColors.get( content );
		}
	}

	/**
	 * Content descriptors draw from six light pastel colors, while subnets use the brightened
	 * default set.
	 */
	private final ColorAssigner contentColors = new ColorAssigner( new Color( 0x00FF8888 ), new Color( 0x0088FF88 ), new Color( 0x008888FF ), new Color( 0x0044FFFF ), new Color( 0x00FFFF44 ), new Color( 0x00FF44FF ) );
	private final ColorAssigner subnetColors = new ColorAssigner();

	/**
	 * Creates the diagram components for the visible topology objects.
	 * 
	 * @param topo
	 *            the topology to lay out
	 * @param visible
	 *            the objects to be shown
	 * @return the diagram components, keyed by uuid
	 */
	public Map<UUID, DiagramComponent> get( Topology topo, Set<TopologyObject> visible )
	{
		// An empty topology shows only the universe component, in an immutable single-entry map.
		if ( topo.getNodes().isEmpty() )
			return Collections.singletonMap( Universe.UNIVERSE.getUuid(), new UniverseGraphics() );

		Map<UUID, DiagramComponent> ret = new HashMap<UUID, DiagramComponent>();

		// sort nodes and applications and collect contents/subnets to provide colors

		final LinkedList<NetworkNode> sortedNodes = new LinkedList<NetworkNode>( topo.getNodes() );
		Collections.sort( sortedNodes, Definitions.nodeComparator );

		final Set<String> contents = new HashSet<String>();
		final Set<String> subnets = new HashSet<String>();

		final LinkedHashMap<NetworkNode, LinkedList<MediaApplication>> nodeToAppsMap = new LinkedHashMap<NetworkNode, LinkedList<MediaApplication>>();

		int nodeCount = 0;
		int appCount = 0;

		for ( NetworkNode node : sortedNodes ) {
			LinkedList<MediaApplication> apps = new LinkedList<MediaApplication>( node.getApplications() );
			Collections.sort( apps, Definitions.appComparator );

			nodeToAppsMap.put( node, apps );

			nodeCount++;
			appCount += apps.size();

			for ( MediaApplication app : apps ) {
				if ( app instanceof ProducerApplication )
					contents.add( ( (ProducerApplication) app ).getProvidedContentDescriptor() );

				if ( app instanceof ConsumerApplication )
					contents.add( ( (ConsumerApplication) app ).getRequestedContentDescriptor() );
			}

			for ( NodeInterface iface : node.getInterfaces() )
				subnets.add( iface.subnetName );
		}

		// start coloring and painting

		final Map<TopologyObject, Double> vertexAngles = getVertexAngles( topo );

		// Must run before any component is built, since every color below is looked up from these
		// assignments.
		contentColors.update( contents );
		subnetColors.update( subnets );

		// paint nodes and applications

		final Map<NodeInterface, Point> ifacePoints = new HashMap<NodeInterface, Point>();

		for ( Map.Entry<NetworkNode, LinkedList<MediaApplication>> entry : nodeToAppsMap.entrySet() ) {
			NodeGraphics v = new NodeGraphics( entry.getKey(), vertexAngles, visible );
			ret.put( v.getUuid(), v );

			// Shadows get a random uuid, so they never overwrite a keyed component and cannot be
			// found by an object's uuid.
			ret.put( UUID.randomUUID(), new NodeShadow( entry.getKey(), vertexAngles, visible ) );

			for ( MediaApplication app : entry.getValue() ) {
				if ( visible.contains( app ) ) { // handle Filter
					AppGraphics av = new AppGraphics( app, getPoint( vertexAngles.get( app ) ), contentColors.get( app ) );
					ret.put( av.getUuid(), av );
				}
			}

			// Points are kept for every interface, visible or not, so the link loop below can
			// still find both ends.
			final Map<NodeInterface, Point> ifaceCenters = getIfaceCenters( entry.getKey().getInterfaces(), vertexAngles.get( entry.getKey() ) );
			ifacePoints.putAll( ifaceCenters );

			for ( Map.Entry<NodeInterface, Point> ifacePos : ifaceCenters.entrySet() ) {
				if ( visible.contains( ifacePos.getKey() ) ) {
					final IfaceGraphics iv = new IfaceGraphics( ifacePos.getKey(),
							ifacePos.getValue(),
							subnetColors.get( ifacePos.getKey().subnetName ) );
					ret.put( iv.getUuid(), iv );
				}
			}
		}

		// paint transmissions and logicalLinks

		for ( Transmission t : topo.getTopologyObjects( Transmission.class ) ) {
			if ( visible.contains( t ) ) {
				// Endpoints come from the applications' angles rather than their components, so a
				// transmission is placed even when its applications are filtered out.
				final Point fromPoint = getPoint( vertexAngles.get( t.sourceApp ) );
				final Point toPoint = getPoint( vertexAngles.get( t.targetApp ) );
				final Color c = contentColors.get( t.getContent() );
				TransmissionGraphics tv = new TransmissionGraphics( t, fromPoint, toPoint, c );
				ret.put( t.getUuid(), tv );
			}
		}

		for ( ConnectionStateHolder csh : topo.getTopologyObjects( ConnectionStateHolder.class ) ) {
			if ( visible.contains( csh ) )
				ret.put( csh.getUuid(), new LogicalLinkGraphics( csh,
						ifacePoints.get( csh.localInterface ),
						ifacePoints.get( csh.remoteInterface ),
						subnetColors.get( csh.localInterface.subnetName ) ) );
		}

		// create AGC graphics
		for ( AgcObject agc : topo.getTopologyObjects( AgcObject.class ) ) {
			if ( !visible.contains( agc ) )
				continue;
			final NetworkNode node = (NetworkNode) topo.getCurrentView( agc.nodeUuid );
			// Takes the center from the node's component, which the loop above has added for every
			// node regardless of visibility.
			final Point p = ( (NodeGraphics) ret.get( node.uuid ) ).center;

			ret.put( agc.getUuid(), new AgcGraphics( agc, node, p ) );
		}

		// paint dummy labels for visible objects without other graphics
		int y = 10;
		for ( TopologyObject o : visible ) {
			// The universe always gets its graphic, replacing any entry under its uuid; plans, and
			// objects that already have a component, get no label.
			if ( o instanceof Universe ) {
				ret.put( o.getUuid(), new UniverseGraphics() );
			} else if ( ret.containsKey( o.getUuid() ) || ( o instanceof Plan ) )
				continue;
			else {
				UUID uuid = o.getUuid();
				String s = o.toString();
				y += 30;
				ret.put( uuid, new DummyLabel( o, s, new Point( 50, y ), o.toString() ) );
			}
		}
		return ret;
	}

}
