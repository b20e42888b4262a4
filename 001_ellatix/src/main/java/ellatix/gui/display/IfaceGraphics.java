/*
 * Draws a node interface as a filled circle of radius 7 with a black outline, in the color given
 * at construction. It serves as a vertex whose center is the point where link lines end, and it
 * sits above AGC markers but below applications in elevation.
 */
package ellatix.gui.display;

import ellatix.core.NodeInterface;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.UUID;

public class IfaceGraphics implements DiagramVertex
{
	static final int IFACE_RADIUS = 7;
	private final NodeInterface iface;
	private final Point center;
	private final Color color;

	public IfaceGraphics( NodeInterface iface, Point center, Color color )
	{
		this.iface = iface;
		this.center = center;
		this.color = color;
	}

	@Override
	public UUID getUuid()
	{
		return iface.uuid;
	}

	@Override
	public String getShortDescription()
	{
		return iface.address;
	}

	@Override
	public boolean contains( Point p )
	{
		// Comparing squared distances avoids a square root: a point 4 right and 5 down gives 16 +
		// 25 = 41 ≤ 49 and is inside, while 5 and 5 gives 50 and is not.
		return ( ( center.x - p.x ) * ( center.x - p.x ) + ( center.y - p.y ) * ( center.y - p.y ) ) <= IFACE_RADIUS * IFACE_RADIUS;
	}

	@Override
	public int getElevation()
	{
		return 150;
	}

	@Override
	public void paint( Graphics2D g, boolean highlight )
	{
		final Color fg = g.getColor();

		g.setColor( color );
		g.fillArc( center.x - IFACE_RADIUS, center.y - IFACE_RADIUS, 2 * IFACE_RADIUS, 2 * IFACE_RADIUS, 0, 360 );

		g.setColor( Color.BLACK );
		if ( highlight ) {
			Stroke stroke = g.getStroke();
			g.setStroke( new BasicStroke( 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
			// The highlight ring is one pixel larger on each side and drawn with a 3-pixel stroke,
			// and the caller's stroke is restored right after.
			g.drawArc( center.x - IFACE_RADIUS - 1, center.y - IFACE_RADIUS - 1, 2 * IFACE_RADIUS + 2, 2 * IFACE_RADIUS + 2, 0, 360 );
			g.setStroke( stroke );
		} else
			g.drawArc( center.x - IFACE_RADIUS, center.y - IFACE_RADIUS, 2 * IFACE_RADIUS, 2 * IFACE_RADIUS, 0, 360 );

		g.setColor( fg );
	}

	@Override
	public Color getColor()
	{
		return color;
	}

	@Override
	public Point getAnchor()
	{
		return center;
	}

}
