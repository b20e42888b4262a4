/*
 * Draws a media application as a filled 90×40 rounded box with its name centered inside. The box
 * is tinted by application type: producers take a darker shade of the given color and consumers a
 * brighter one. The name shown and described is the part before the first "@", with the drawn text
 * cut to roughly 12 characters. Hit testing uses the same box, and paint restores the caller's
 * background, color and stroke.
 */
package ellatix.gui.display;

import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class AppGraphics implements DiagramComponent
{
	private static final int APP_WIDTH = 90, APP_HEIGHT = 40;

	private final MediaApplication app;
	private final Point center;
	private final Color color;

	AppGraphics( final MediaApplication app, final Point center, final Color color )
	{
		this.app = app;
		this.center = center;

		// Producer is tested first, so an application that is both takes the darker shade.
		if ( app instanceof ProducerApplication )
			this.color = color.darker();

		else if ( app instanceof ConsumerApplication )
			this.color = color.brighter();

		else
			this.color = color;
	}

	@Override
	public UUID getUuid()
	{
		return app.getUuid();
	}

	@Override
	public String getShortDescription()
	{
		// With no "@" in the name, split returns the whole name as its only element.
		return app.getName().split( "@" )[ 0 ];
	}

	@Override
	public boolean contains( final Point p )
	{
		// Edges count as inside: with center (100, 100) the box covers x 55 to 145 and y 80 to
		// 120.
		if ( ( center.x - ( APP_WIDTH / 2 ) ) > p.x ) return false;
		if ( ( center.x + ( APP_WIDTH / 2 ) ) < p.x ) return false;
		if ( ( center.y - ( APP_HEIGHT / 2 ) ) > p.y ) return false;
		if ( ( center.y + ( APP_HEIGHT / 2 ) ) < p.y ) return false;
		return true;
	}

	@Override
	public int getElevation()
	{
		return 200;
	}

	@Override
	public void paint( final Graphics2D g, boolean highlight )
	{
		String text = app.getName().split( "@" )[ 0 ];
		if ( text.length() > 12 ) {
			// try shortening while keeping the trailing number: "longapplication12" => "longappli..12"
			final Pattern lastIntPattern = Pattern.compile( "[^0-9]+([0-9]+)$" );
			Matcher matcher = lastIntPattern.matcher( text );
			if ( matcher.find() ) {
				String number = matcher.group( 1 );
				// The kept prefix shrinks with the digit count, so two trailing digits leave 9
				// leading characters and a 13-character label.
				text = text.substring( 0, 11 - number.length() ) + ".." + number;
			} else
				text = text.substring( 0, 12 );
		}

		//zentriere Text
		final int x = center.x - g.getFontMetrics().stringWidth( text ) / 2, y = center.y - g.getFontMetrics().getHeight() / 2 + g.getFontMetrics().getMaxAscent();

		final Color bg = g.getBackground();
		final Color fg = g.getColor();
		final Stroke stroke = g.getStroke();

		g.setBackground( color );
		g.setColor( color );

		g.fillRoundRect( center.x - ( APP_WIDTH / 2 ), center.y - ( APP_HEIGHT / 2 ), APP_WIDTH, APP_HEIGHT, 10, 10 );

		g.setColor( Color.BLACK );
		g.drawString( text, x, y );

		// Only the outline gets the 3-pixel stroke; the fill drawn above is unaffected.
		if ( highlight )
			g.setStroke( new BasicStroke( 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
		g.drawRoundRect( ( center.x - APP_WIDTH / 2 ), center.y - APP_HEIGHT / 2, APP_WIDTH, APP_HEIGHT, 10, 10 );

		g.setBackground( bg );
		g.setColor( fg );
		g.setStroke( stroke );

	}

	@Override
	public Color getColor()
	{
		return color;
	}
}
