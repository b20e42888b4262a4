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

/**
 * Popup listing every component under a click when more than one overlaps, so the user can choose
 * which to display.
 */
class OptionsPanel extends JPanel {

    private class MyButton extends JButton {

        public MyButton(final DiagramComponent component) {
            super(component.getShortDescription());
            addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent evt) {
                    // Hides before selecting so the panel is emptied even if displayComponent
                    // repaints the frame.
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

        // Placeholder size; the real size comes from SpringLayout constraints set in displayPanel
        // and hidePanel.
        setSize(new Dimension(100, 100));
        setBackground(new Color(-2147448577, true));
        setBackground(new Color(0, true));

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent evt) {
                evt.getX();
                evt.getY();
                // mouseExited also fires when the pointer moves onto a child button; only leaving
                // across the panel's own edge closes it.
                if (evt.getX() <= 0
                        || evt.getY() <= 0
                        || evt.getX() >= getSize().width
                        || evt.getY() >= getSize().height) {
                    hidePanel();
                }
            }
        });
    }

    private void clear() {
        for (Component c : getComponents()) {
            remove(c);
            layout.removeLayoutComponent(c);
        }
    }

    /**
     * Collapses the panel to zero size at the display's top-left corner by tying its south and
     * east edges to its own north and west.
     */
    void hidePanel() {
        clear();
        SpringLayout planLayout = (SpringLayout) display.getLayout();
        planLayout.putConstraint("North", this, 0, "North", display);
        planLayout.putConstraint("West", this, 0, "West", display);
        planLayout.putConstraint("South", this, 0, "North", this);
        planLayout.putConstraint("East", this, 0, "West", this);
        revalidate();
        repaint();
    }

    /**
     * The first (topmost) component is always selected at once; the menu appears only when at
     * least two components were hit.
     */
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
        if (!it.hasNext()) {
            hidePanel();
        } else {
            JButton button = new MyButton(component);
            add(button);
            // Buttons are chained top to bottom, each north edge tied to the previous button's
            // south edge, and stretched to the panel width minus the border on each side.
            layout.putConstraint("North", button, PANEL_BORDER, "North", this);
            layout.putConstraint("West", button, PANEL_BORDER, "West", this);
            layout.putConstraint("East", button, -PANEL_BORDER, "East", this);
            maxWidth = Math.max(button.getPreferredSize().width, maxWidth);

            while (it.hasNext()) {
                component = it.next();
                JButton old = button;
                button = new MyButton(component);
                add(button);
                layout.putConstraint("North", button, 0, "South", old);
                layout.putConstraint("West", button, PANEL_BORDER, "West", this);
                layout.putConstraint("East", button, -PANEL_BORDER, "East", this);
                maxWidth = Math.max(button.getPreferredSize().width, maxWidth);
            }
            layout.putConstraint("South", this, 10, "South", button);
            // Panel width is the widest button plus 10 pixels of border per side.
            layout.putConstraint("East", this, maxWidth + 20, "West", this);
            Dimension d = layout.preferredLayoutSize(this);

            SpringLayout planLayout = (SpringLayout) display.getLayout();
            // Drops old placement constraints so the opposite-edge constraints from an earlier
            // popup do not conflict.
            planLayout.removeLayoutComponent(this);

            // Within the 800-pixel drawing area the panel opens to the right of and below the
            // click; near the far edge it anchors its east or south side instead so it opens the
            // other way.
            if (d.width + point.x < 800) {
                planLayout.putConstraint("West", this, Math.max(point.x - PANEL_BORDER, 0), "West", display);
            } else {
                planLayout.putConstraint("East", this, Math.min(point.x + PANEL_BORDER, 800), "West", display);
            }

            if (d.height + point.y < 800) {
                planLayout.putConstraint("North", this, Math.max(point.y - PANEL_BORDER, 0), "North", display);
            } else {
                planLayout.putConstraint("South", this, Math.min(point.y + PANEL_BORDER, 800), "North", display);
            }
            revalidate();
            repaint();
        }
    }
}
