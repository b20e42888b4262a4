package ellatix.gui.display;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.UUID;

/** 
 * This interface is implemented by GUI objects that can be placed and 
 * painted into the diagram plane.
 * The implementing classes are in no way responsible for the positioning
 * of the objects; like views and models, this is all done in LayoutGenerator, 
 * which also creates the objects to be painted.
 */
public interface DiagramComponent
{

	/** 
	 * Returns the uuid of the Topology Object where this component belongs to. */
	UUID getUuid();

	/** 
	 * Returns a short textual description of this component. */
	String getShortDescription();

	/** 
	 * Return true if the Object contains p, i.e. p is inside. */
	boolean contains( Point p );

	/** 
	 * Returns a value which determines the vertical stacking of objects. */
	int getElevation();

	/** 
	 * Paint the object onto the Graphics device. The implementing classes should
	 * store their referenced position at construction time, and use here during 
	 * the draw.
	 */
	void paint( Graphics2D g, boolean highlight );

	/** Returns the main color of this object */
	Color getColor();
}
