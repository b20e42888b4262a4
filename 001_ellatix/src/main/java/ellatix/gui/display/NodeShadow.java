/*
 * Paints a wide coloured band along the diagram's outer ring, from the node's own angle to the
 * largest angle among its applications, beneath other parts at elevation 10. It inherits its
 * colour from NodeGraphics, but clicks never hit it.
 */
package ellatix.gui.display;

import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.util.Map;
import java.util.Set;

class NodeShadow extends NodeGraphics {

    final double startAngle;
    final double endAngle;

    public NodeShadow(NetworkNode node, Map<TopologyObject, Double> angles, Set<TopologyObject> visible) {
        super(node, angles, visible);
        // Every application of the node needs an angle in the map, because a missing entry cannot
        // unbox to a double; since the end angle is a maximum, it is never below the start.
        startAngle = angles.get(node);
        double endAngleTmp = startAngle;
        for (MediaApplication app : node.getApplications()) {
            double angle = angles.get(app);
            if (angle > endAngleTmp) {
                endAngleTmp = angle;
            }
        }
        endAngle = endAngleTmp;
    }

    @Override
    public int getElevation() {
        return 10;
    }

    @Override
    public boolean contains(Point p) {
        return false;
    }

    @Override
    public void paint(Graphics2D g, boolean highlight) {
        Color bg = g.getBackground();
        Color fg = g.getColor();
        g.setBackground(color);
        g.setColor(color);
        Stroke oStroke = g.getStroke();
        Paint oPaint = g.getPaint();
        g.setStroke(new BasicStroke(20, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.setPaint(color);
        double startAngleDeg = startAngle * 180.0 / Math.PI;
        // Start minus end is zero or negative, so drawArc sweeps clockwise; angles of 0.5 and 1.0
        // radians become a start of -29 and an extent of -29 degrees after rounding.
        double angleWidthDeg = (startAngle - endAngle) * 180.0 / Math.PI;
        g.drawArc(50, 50, 700, 700,
                Math.round((float) -startAngleDeg),
                Math.round((float) angleWidthDeg));
        g.setStroke(oStroke);
        g.setPaint(oPaint);
        g.setBackground(bg);
        g.setColor(fg);
    }
}
