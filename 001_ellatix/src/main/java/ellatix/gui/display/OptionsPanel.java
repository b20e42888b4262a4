/*
 * Shows a transparent pop-up column of buttons, one per diagram component under a click, and
 * otherwise keeps itself collapsed to zero size in the display's top-left corner.
 * UniverseDisplayPanel passes the hits sorted highest first. The first hit is shown in the main
 * frame at once, and the buttons let the user pick another. Each call rewrites both the panel's
 * own SpringLayout, which holds the buttons, and the display's SpringLayout, which holds the
 * panel's place and size.
 */
package ellatix.gui.display;

import ellatix.gui.MainFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

class OptionsPanel extends JPanel {

    /**
     * Each button carries one component; pressing it collapses the panel first and then asks the
     * main frame to display that component's UUID.
     */
    private class MyButton extends JButton {

        public MyButton(final DiagramComponent component) {
            super(component.getShortDescription());
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    hidePanel();
                    main.displayComponent(component.getUuid());
                }
            });
        }
    }
    private final SpringLayout layout = new SpringLayout();
    private static final int PANEL_BORDER = 10;
    private final MainFrame main;
    private final UniverseDisplayPanel display;

    OptionsPanel(MainFrame main, UniverseDisplayPanel display) {
        this.main = main;
        this.display = display;
        setLayout(layout);

        int maxWidth = 0;

        setSize(new Dimension(100, 100));
        setBackground(new Color(0x800088FF, true));
        // A zero colour with alpha enabled is fully transparent, so the diagram stays visible
        // around the buttons.
        setBackground(new Color(0, true));

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent evt) {
                evt.getX();
                evt.getY();
                // Swing also reports an exit when the pointer moves onto a child button, so the
                // panel hides only when the exit point lies on or beyond its own bounds.
                if (evt.getX() <= 0
                        || evt.getY() <= 0
                        || evt.getX() >= getSize().width
                        || evt.getY() >= getSize().height) {
                    hidePanel();
                }
            }
        });
    }

    /**
     * Removes every button from both the panel and its layout, so no leftover constraint refers to
     * a button that is gone.
     */
    private void clear() {
        for (Component c : getComponents()) {
            remove(c);
            layout.removeLayoutComponent(c);
        }
    }

    void hidePanel() {
        clear();
        SpringLayout displayLayout = (SpringLayout) display.getLayout();
        displayLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, display);
        displayLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, display);
        // Tying the south edge to the panel's own north and the east edge to its own west gives it
        // zero height and width.
        displayLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.NORTH, this);
        displayLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.WEST, this);
        revalidate();
        repaint();
    }

    void displayPanel(List<DiagramComponent> components, Point point) {
        if (components.isEmpty() || point == null) {
            hidePanel();
            return;
        }

        clear();

        int maxWidth = 0;

        Iterator<DiagramComponent> it = components.iterator();
        DiagramComponent component = it.next();
        main.displayComponent(component.getUuid());
        // With a single hit there is nothing to choose, so after that hit is displayed the panel
        // stays collapsed.
        if (!it.hasNext()) {
            hidePanel();
        } else {
            JButton button = new MyButton(component);
            add(button);
            layout.putConstraint(SpringLayout.NORTH, button, PANEL_BORDER, SpringLayout.NORTH, this);
            layout.putConstraint(SpringLayout.WEST, button, PANEL_BORDER, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, button, -PANEL_BORDER, SpringLayout.EAST, this);
            maxWidth = Math.max(button.getPreferredSize().width, maxWidth);

            while (it.hasNext()) {
                component = it.next();
                JButton old = button;
                button = new MyButton(component);
                add(button);
                // Each later button hangs directly below the one before, forming one column inset
                // by PANEL_BORDER on both sides.
                layout.putConstraint(SpringLayout.NORTH, button, 0, SpringLayout.SOUTH, old);
                layout.putConstraint(SpringLayout.WEST, button, PANEL_BORDER, SpringLayout.WEST, this);
                layout.putConstraint(SpringLayout.EAST, button, -PANEL_BORDER, SpringLayout.EAST, this);
                maxWidth = Math.max(button.getPreferredSize().width, maxWidth);
            }
            layout.putConstraint(SpringLayout.SOUTH, this, PANEL_BORDER, SpringLayout.SOUTH, button);
            // The panel's bottom lies PANEL_BORDER below the last button, and its width is the
            // widest preferred button width plus one border on each side.
            layout.putConstraint(SpringLayout.EAST, this, maxWidth + 2 * PANEL_BORDER, SpringLayout.WEST, this);
            Dimension d = layout.preferredLayoutSize(this);

            SpringLayout displayLayout = (SpringLayout) display.getLayout();
            // Drops the previous placement, because the panel may be anchored by its west or east
            // edge and by its north or south edge, and stale edges would conflict.
            displayLayout.removeLayoutComponent(this);

            // If the panel fits to the right of the click, its west edge opens PANEL_BORDER left
            // of the point, clamped at zero; otherwise its east edge sits PANEL_BORDER right of
            // the point, capped at PANEL_WIDTH. For example, a click at x 40 with a 150-wide panel
            // puts the west edge at 30.
            if (d.width + point.x < LayoutGenerator.PANEL_WIDTH) {
                displayLayout.putConstraint(SpringLayout.WEST, this, Math.max(point.x - PANEL_BORDER, 0), SpringLayout.WEST, display);
            } else {
                displayLayout.putConstraint(SpringLayout.EAST, this, Math.min(point.x + PANEL_BORDER, LayoutGenerator.PANEL_WIDTH), SpringLayout.WEST, display);
            }

            // Vertical placement follows the same rule, using the top edge when the panel fits
            // below the click and the bottom edge otherwise.
            if (d.height + point.y < LayoutGenerator.PANEL_HEIGTH) {
                displayLayout.putConstraint(SpringLayout.NORTH, this, Math.max(point.y - PANEL_BORDER, 0), SpringLayout.NORTH, display);
            } else {
                displayLayout.putConstraint(SpringLayout.SOUTH, this, Math.min(point.y + PANEL_BORDER, LayoutGenerator.PANEL_HEIGTH), SpringLayout.NORTH, display);
            }
            revalidate();
            repaint();
        }
    }
}
