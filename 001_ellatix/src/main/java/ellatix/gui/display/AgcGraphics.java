/*
 * Draws a bold "AGC" marker over a network node. The marker's color follows the AGC object's
 * current state, and its description is that state plus the node's name. The marker cannot be
 * picked by the mouse, and painting leaves the caller's color and font as they were.
 */
package ellatix.gui.display;

import ellatix.agc.AgcState;
import ellatix.core.NetworkNode;
import ellatix.monitoring.AgcObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.UUID;

public class AgcGraphics implements DiagramComponent
{
	public static final Color DISABLED_COLOR = new Color( 0x00FF0000 );
	public static final Color IDLE_COLOR = new Color( 0x00EEEE00 );
	public static final Color RUNNING_COLOR = new Color( 0x0000FF00 ); 
	
	private final AgcObject agc;
	private final NetworkNode node;
	private final Point nodeCenter;
	
	public AgcGraphics( AgcObject agc, NetworkNode node, Point nodeCenter )
	{
		super();
		this.agc = agc;
		this.node = node;
		this.nodeCenter = nodeCenter;
	}
	
	@Override
	public UUID getUuid()
	{
		return agc.getUuid();
	}


	@Override
	public String getShortDescription() 
	{
		return "AGC (" + agc.state + ") at " + node.getName();
	}

	@Override
	public boolean contains( Point p ) 
	{
		// Always false, so clicks pass through the marker to whatever lies beneath it.
		return false;
	}

	@Override
	public int getElevation() 
	{
		return 101;
	}
	
	@Override
	public void paint( Graphics2D g, boolean highlight ) 
	{
		final Color c = g.getColor();
		
		// A state other than these three leaves the caller's current color in place.
		if ( agc.state.state == AgcState.State.DISABLED )
			g.setColor( DISABLED_COLOR );
		
		if ( agc.state.state == AgcState.State.IDLE )
			g.setColor( IDLE_COLOR );
		
		if ( agc.state.state == AgcState.State.RUNNING )
			g.setColor( RUNNING_COLOR );
		
		final Font f = g.getFont();
		g.setFont( f.deriveFont( Font.BOLD) );
		// The text baseline starts up and to the left of the node center, e.g. a center of (400,
		// 300) starts it at (387, 286).
		g.drawString( "AGC", nodeCenter.x - 13, nodeCenter.y - 14 );
		
		g.setColor( c );
		g.setFont( f );
	}
	
	@Override
	public Color getColor() 
	{
		throw new UnsupportedOperationException( "Not supported yet." );
	}

}
