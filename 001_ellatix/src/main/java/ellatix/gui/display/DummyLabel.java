/*
 * Paints an object's text in black at a fixed position and reports the description it was given.
 * It sits at the lowest elevation of the diagram components, cannot be picked, and reports white
 * as its color.
 */
package ellatix.gui.display;

import ellatix.core.TopologyObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.UUID;

/**
 * A plain text label for topology objects that have no other
 * graphical representation in the diagram.
 */
@Deprecated
public class DummyLabel implements DiagramComponent
{
	private final TopologyObject o;
	private final String text;
	private final Point position;
	private final String desc;

	public DummyLabel( TopologyObject o, String text, Point position, String desc )
	{
		this.o = o;
		this.text = text;
		this.position = position;
		this.desc = desc;
	}

	@Override
	public UUID getUuid()
	{
		return o.getUuid();
	}

	@Override
	public String getShortDescription()
	{
		return desc;
	}

	@Override
	public boolean contains( Point p )
	{
		// Never hit, so labels are not selectable in the diagram.
		return false;
	}

	@Override
	public int getElevation()
	{
		return 1;
	}

	@Override
	public void paint( Graphics2D g, boolean highlight )
	{
		Color c = g.getColor();
		g.setColor( Color.BLACK );
		// The position is the start of the text baseline, not the top left corner of the text.
		g.drawString( text, position.x, position.y );
		g.setColor( c );
	}

	@Override
	public Color getColor()
	{
		return Color.WHITE;
	}

	@Override
	public String toString()
	{
		return "DummyLabel " + text + " (" + desc + ", " + o + ")";
	}
}
