/*
 * Paints the diagram background: a disc lighter than the panel background and, when it loads, a
 * scaled home logo in the top-left corner, which is also the click area for the universe. At
 * elevation 0 it is painted beneath everything else.
 */
package ellatix.gui.display;

import ellatix.gui.Universe;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class UniverseGraphics implements DiagramComponent {

    private static final Logger logger = Logger.getLogger(UniverseGraphics.class);
    private final Universe universe = Universe.UNIVERSE;
    private final Image logo;

    public UniverseGraphics() {
        Image tmp = null;
        try {
            // The image is read relative to the working directory and shrunk to 30 percent; on a
            // read error the logo stays null and only the disc is drawn.
            File imageFile = new File("home.png");
            BufferedImage img = ImageIO.read(imageFile);
            tmp = img.getScaledInstance((int) (img.getWidth() * 0.3), (int) (img.getHeight() * 0.3), 0);
        } catch (IOException ex) {
            logger.warn("Cannot find home icon for graphics, drawing skipped");
        }
        logo = tmp;
    }

    public UUID getUuid() {
        return universe.getUuid();
    }

    public String getShortDescription() {
        return "";
    }

    public boolean contains(Point p) {
        // The 45-pixel square at the top left is the hit area around the logo drawn at (5,5).
        return p.x < 45 && p.y < 45;
    }

    public int getElevation() {
        return 0;
    }

    public void paint(Graphics2D g, boolean highlight) {
        // Antialiasing is left on, so components painted after this one in the same pass also use
        // it.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        Color defaultColor = g.getColor();
        Color defaultBackground = g.getBackground();
        g.setColor(defaultBackground.brighter());
        g.fillArc(50, 50, 700, 700, 0, 360);
        if (logo != null) {
            g.drawImage(logo, 5, 5, null);
        }
        g.setColor(defaultColor);
        g.setBackground(defaultBackground);
    }

    public Color getColor() {
        return UIManager.getColor("Panel.background");
    }
}
