package ellatix.gui.display;

import ellatix.monitoring.ConnectionStateHolder;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.util.UUID;

/**
 * Straight gradient line between two interface centers, colored by the local interface's subnet.
 */
public class LogicalLinkGraphics implements DiagramComponent
{

	static final int LINE_WIDTH = 5;
	private final ConnectionStateHolder holder;
	private final Point fromPoint;
	private final Point toPoint;
	private final Color color;

	public LogicalLinkGraphics( ConnectionStateHolder holder, Point fromPoint, Point toPoint, Color color )
	{
		this.holder = holder;
		this.fromPoint = fromPoint;
		this.toPoint = toPoint;
		this.color = color;
	}

	@Override
	public UUID getUuid()
	{
		return holder.getUuid();
	}

	@Override
	public String getShortDescription()
	{
		return "" + holder.localInterface.subnetName + ": " + holder.localInterface.address + " to " + holder.remoteInterface.address;
	}

	/**
	 * Calculates the distance between distantPoint and the line formed by lineStart and lineEnd
	 * 
	 * @param lineStart
	 *            coordinates of one end of the line
	 * @param lineEnd
	 *            coordinates of the second end of the line
	 * @param distantPoint
	 *            coordinates of the distant point
	 * @return the distance
	 */
	private static double getDistance( Point lineStart, Point lineEnd, Point distantPoint )
	{
		// Perpendicular distance to the infinite line through both ends, using the two-point form.
		// If the ends coincide, the denominator is 0 and the result is NaN or infinite.
		double numerator = ( lineEnd.y - lineStart.y ) * distantPoint.x - ( lineEnd.x - lineStart.x ) * distantPoint.y + lineStart.y * lineEnd.x - lineStart.x * lineEnd.y;
		double denominator = Math.sqrt( ( lineStart.x - lineEnd.x ) * ( lineStart.x - lineEnd.x ) + ( lineStart.y - lineEnd.y ) * ( lineStart.y - lineEnd.y ) );

		double distance = Math.abs( numerator / denominator );

		// The squared segment length plus the squared perpendicular distance. If both ends are at
		// least this close, the point's foot falls on the segment, so the perpendicular distance
		// applies.
		double maxDistanceSquare = ( lineStart.x - lineEnd.x ) * ( lineStart.x - lineEnd.x ) + ( lineStart.y - lineEnd.y ) * ( lineStart.y - lineEnd.y ) + distance * distance;

		double startDistanceSquare = ( lineStart.x - distantPoint.x ) * ( lineStart.x - distantPoint.x ) + ( lineStart.y - distantPoint.y ) * ( lineStart.y - distantPoint.y );
		double endDistanceSquare = ( distantPoint.x - lineEnd.x ) * ( distantPoint.x - lineEnd.x ) + ( distantPoint.y - lineEnd.y ) * ( distantPoint.y - lineEnd.y );

		if ( startDistanceSquare <= maxDistanceSquare && endDistanceSquare <= maxDistanceSquare )
			return distance;

		// Outside the segment's span, the distance to the nearer endpoint is used instead.
		return ( startDistanceSquare > endDistanceSquare ) ? Math.sqrt( endDistanceSquare ) : Math.sqrt( startDistanceSquare );
	}

	@Override
	public boolean contains( Point p )
	{
		//TODO: dynamically calculate 8.0 based on the size of the LINE_WIDTH
		return getDistance( fromPoint, toPoint, p ) < 8.0;
	}

	@Override
	public int getElevation()
	{
		return 50;
	}

	@Override
	public void paint( Graphics2D g, boolean highlight )
	{

		final Color c = g.getColor();
		final Stroke oldStroke = g.getStroke();
		final Paint paint = g.getPaint();

		g.setColor( color );

		g.setStroke( new BasicStroke( LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );

		int off = 3;

		// The gradient is cyclic: bright at the start, dark at the midpoint, and bright again at
		// the far end.
		GradientPaint gp = new GradientPaint( fromPoint.x, fromPoint.y, color.brighter().brighter(), ( toPoint.x + fromPoint.x ) / 2, ( toPoint.y + fromPoint.y ) / 2, color.darker().darker().darker(), true );

		if ( highlight ) {
			//TODO: make highlighting work, right now the code just creates an ugly double line
			// somehow combine the following line with the gradient
			g.setPaint( Color.BLACK );
			// With highlight, four black lines shifted by 2 pixels are drawn under the gradient
			// line so an edge shows around it.
			g.drawLine( fromPoint.x + off - 1, fromPoint.y, toPoint.x + off - 1, toPoint.y );
			g.drawLine( fromPoint.x - off + 1, fromPoint.y, toPoint.x - off + 1, toPoint.y );
			g.drawLine( fromPoint.x, fromPoint.y + off - 1, toPoint.x, toPoint.y + off - 1 );
			g.drawLine( fromPoint.x, fromPoint.y - off + 1, toPoint.x, toPoint.y - off + 1 );
		}
		g.setPaint( gp );

		g.drawLine( fromPoint.x, fromPoint.y, toPoint.x, toPoint.y );

		// Restore stroke, paint and color; setPaint above replaced the caller's color as the
		// paint.
		g.setStroke( oldStroke );
		g.setPaint( paint );
		g.setColor( c );
	}

	@Override
	public Color getColor()
	{
		return color;
	}
}
