/*
 * Draws a network node as a filled circle with its name centred inside, at the point
 * LayoutGenerator derives from the node's angle. It also answers click hit tests, and at elevation
 * 100 it is painted after the lower components and listed first among click hits.
 */
package ellatix.gui.display;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class NodeGraphics implements DiagramComponent {

    static final int NODE_RADIUS = 40;

    final NetworkNode node;
    final Point center;
    final Color color = new Color(0x80B0F0);

    NodeGraphics(NetworkNode node, Map<TopologyObject, Double> angles, Set<TopologyObject> visible) {
        this.node = node;
        // The node must have an entry in the angle map, and that angle fixes the centre for the
        // life of this object.
        center = LayoutGenerator.getPoint(angles.get(node));
    }

    public UUID getUuid() {
        return node.uuid;
    }

    public String getShortDescription() {
        return "Node " + node.getName();
    }

    /**
     * Compares the squared offset with the squared radius, so no square root is needed; an offset
     * of (30, 30) gives 1800, which is above 1600, so that point misses.
     */
    public boolean contains(Point p) {
        int x2 = p.x - center.x;
        int y2 = p.y - center.y;
        x2 *= x2;
        y2 *= y2;
        return x2 + y2 <= NODE_RADIUS * NODE_RADIUS;
    }

    public int getElevation() {
        return 100;
    }

    public void paint(Graphics2D g, boolean highlight) {
        String text = node.getName();
        if (text.length() > 15) {
            text = text.substring(0, 15);
        }
        int x = center.x - g.getFontMetrics().stringWidth(text) / 2;
        // Places the baseline so the text is centred vertically: up by half the line height from
        // the centre, then down by the maximum ascent.
        int y = center.y - g.getFontMetrics().getHeight() / 2 + g.getFontMetrics().getMaxAscent();
        Color bg = g.getBackground();
        Color fg = g.getColor();
        // The caller's background, colour and stroke are restored at the end, so components
        // painted later are not affected.
        Stroke stroke = g.getStroke();
        g.setBackground(color);
        g.setColor(color);
        g.fillArc(center.x - NODE_RADIUS, center.y - NODE_RADIUS, 2 * NODE_RADIUS, 2 * NODE_RADIUS, 0, 360);
        g.setColor(Color.BLACK);
        g.drawString(text, x, y);
        if (highlight) {
            g.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        }
        g.drawArc(center.x - NODE_RADIUS, center.y - NODE_RADIUS, 2 * NODE_RADIUS, 2 * NODE_RADIUS, 0, 360);
        g.setBackground(bg);
        g.setColor(fg);
        g.setStroke(stroke);
    }

    public Color getColor() {
        return color;
    }
}
