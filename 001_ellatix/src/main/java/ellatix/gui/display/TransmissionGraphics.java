/*
 * Draws one monitored transmission as a thick line shaded from dark to light between two given
 * points, and hit-tests clicks by their distance to that segment. It sits at elevation 50, between
 * node shadows and nodes, and describes itself by content, source and target address, and target
 * port.
 */
package ellatix.gui.display;

import ellatix.monitoring.Transmission;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.util.UUID;

public class TransmissionGraphics implements DiagramComponent {

    public static final int LINE_WIDTH = 8;
    private final Transmission t;
    private final Point fromPoint;
    private final Point toPoint;
    private final Color color;

    public TransmissionGraphics(Transmission t,
            Point fromPoint,
            Point toPoint,
            Color color) {
        // All four arguments are required, and the exception lists every value so the null one is
        // easy to spot.
        if (t == null || fromPoint == null || toPoint == null || color == null) {
            throw new NullPointerException("transmission=" + t
                    + ", fromPoint=" + fromPoint
                    + ", toPoint=" + toPoint
                    + ", color=" + color);
        }
        this.t = t;
        this.fromPoint = fromPoint;
        this.toPoint = toPoint;
        this.color = color;
    }

    public UUID getUuid() {
        return t.getUuid();
    }

    public String getShortDescription() {
        return t.getContent()
                + ": " + t.sourceIface.address
                + " -> " + t.targetIface.address
                + ":" + t.targetPort;
    }

    /**
     * Distance from a point to a line segment: the perpendicular distance if
     * the point projects onto the segment, otherwise the distance to the
     * nearer end point.
     *
     * @param lineStart start point of line
     * @param lineEnd end point of line
     * @param distantPoint the point to which the distance shall be calculated
     * @return distance
     */
    private static double getDistance(final Point lineStart,
            final Point lineEnd,
            final Point distantPoint) {
        // Numerator over denominator is the perpendicular distance to the infinite line through
        // both ends; for (0,0) to (10,0) and the point (5,3) it is -30 over 10, giving 3.
        double numerator = (lineEnd.y - lineStart.y) * distantPoint.x
                - (lineEnd.x - lineStart.x) * distantPoint.y
                + lineStart.y * lineEnd.x - lineStart.x * lineEnd.y;
        double denominator = Math.sqrt((lineStart.x - lineEnd.x) * (lineStart.x - lineEnd.x)
                + (lineStart.y - lineEnd.y) * (lineStart.y - lineEnd.y));
        double distance = Math.abs(numerator / denominator);

        // By Pythagoras, when the foot of the perpendicular falls within the segment, neither end
        // is farther away than the square root of length squared plus distance squared; a point
        // beyond one end exceeds this bound at the far end.
        double maxDistanceSquare = (lineStart.x - lineEnd.x) * (lineStart.x - lineEnd.x)
                + (lineStart.y - lineEnd.y) * (lineStart.y - lineEnd.y)
                + distance * distance;

        double startDistanceSquare = (lineStart.x - distantPoint.x) * (lineStart.x - distantPoint.x)
                + (lineStart.y - distantPoint.y) * (lineStart.y - distantPoint.y);
        double endDistanceSquare = (distantPoint.x - lineEnd.x) * (distantPoint.x - lineEnd.x)
                + (distantPoint.y - lineEnd.y) * (distantPoint.y - lineEnd.y);

        // The point (15,3) on the same segment is 234 squared units from the start against a limit
        // of 109, so the nearer end is used instead: sqrt(34), about 5.83. When both ends
        // coincide, the division gives NaN, every comparison fails, and the distance to that
        // single point is returned.
        if (startDistanceSquare <= maxDistanceSquare && endDistanceSquare <= maxDistanceSquare) {
            return distance;
        } else {
            return startDistanceSquare > endDistanceSquare
                    ? Math.sqrt(endDistanceSquare)
                    : Math.sqrt(startDistanceSquare);
        }

    }

    public boolean contains(Point p) {
        // A tolerance of nine pixels exceeds half of LINE_WIDTH, so clicks just beside the drawn
        // line still count.
        return getDistance(fromPoint, toPoint, p) < 9;
    }

    public int getElevation() {
        return 50;
    }

    public void paint(Graphics2D g, boolean highlight) {
        Color fg = g.getColor();
        Stroke oStroke = g.getStroke();
        Stroke stroke = g.getStroke();
        Paint paint = g.getPaint();
        g.setColor(color);
        g.setStroke(new BasicStroke(LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int off = 5;
        // Cyclic gradient that runs darker at the source end and brighter at the target end.
        GradientPaint gp = new GradientPaint(
                fromPoint.x, fromPoint.y, color.darker(),
                toPoint.x, toPoint.y, color.brighter(),
                true);

        // When highlighted, four black copies shifted two pixels each way are drawn first, and the
        // gradient line over them leaves a black outline.
        if (highlight) {
            g.setPaint(Color.BLACK);
            g.drawLine(fromPoint.x + 2, fromPoint.y, toPoint.x + 2, toPoint.y);
            g.drawLine(fromPoint.x - 2, fromPoint.y, toPoint.x - 2, toPoint.y);
            g.drawLine(fromPoint.x, fromPoint.y + 2, toPoint.x, toPoint.y + 2);
            g.drawLine(fromPoint.x, fromPoint.y - 2, toPoint.x, toPoint.y - 2);
        }

        g.setPaint(gp);
        g.drawLine(fromPoint.x, fromPoint.y, toPoint.x, toPoint.y);

        g.setStroke(stroke);
        g.setPaint(paint);
    }

    public Color getColor() {
        return color;
    }
}
