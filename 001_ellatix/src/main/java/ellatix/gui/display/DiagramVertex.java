package ellatix.gui.display;

import java.awt.Point;

/**
 * This interface is implemented by the GUI objects
 * for vertices of the object diagram.
 * Logical links are drawn between vertices.
 */
interface DiagramVertex extends DiagramComponent
{
	/**
	 * Returns the position where link lines end; i.e.
	 * always the center of the object.
	 * 
	 * @return the center position 
	 */
	Point getAnchor();
}
