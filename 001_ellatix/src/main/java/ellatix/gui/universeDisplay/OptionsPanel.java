package ellatix.gui.universeDisplay;

import ellatix.core.TopologyObject;
import ellatix.gui.ComponentPanel;
import ellatix.gui.universeDisplay.PlanDisplayPanel.GraphComponent;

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
import java.util.Set;

import javax.swing.JButton;
import javax.swing.SpringLayout;

/**
 * Popup listing several graph components under the cursor. Choosing one shows its menu in the
 * details panel.
 */
class OptionsPanel extends ComponentPanel {

    /**
     * Pixel gap between the panel edge and its buttons, also used as the offset from the cursor
     * point.
     */
    private static final int PANEL_BORDER = 10;

    /**
     * Button template for this panel.
     */
    private class MyButton extends JButton {

        /**
         * The label is the component's short description. A click hides this popup and then puts
         * the component's menu into the details panel.
         */
        public MyButton(GraphComponent component) {
            super(component.getShortDescription());
            this.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    /* Options panel hide */
                    hidePanel();
                    /* Detail panel display */
                    ((ObjectDetailsPanel) planDisplayPanel.getDetailsPanel()).setContentPanel(component.getMenuComponent());
                }
            });
        }
    }

    //<editor-fold defaultstate="collapsed" desc="fields and structural methods">
    private final SpringLayout layout = new SpringLayout();
    private final PlanDisplayPanel planDisplayPanel;

    OptionsPanel(PlanDisplayPanel planDisplayPanel) {
        super(null, "");
        this.planDisplayPanel = planDisplayPanel;
        setLayout(layout);
        int maxWidth = 0;
        setSize(new Dimension(100, 100));
        setBackground(new Color(0x800088FF, true));
        // An alpha byte of zero makes this background fully transparent.
        setBackground(new Color(0x00000000, true));

        this.addMouseListener(new MouseAdapter() {
            /**
             * When the cursor moves from within this panel (via graph
             * component), remove the panel.
             */
            @Override
            public void mouseExited(MouseEvent evt) {
                int x = evt.getX();
                int y = evt.getY();

                /* Cursor leaves the graph component only to enter the panel */
                if (evt.getX() > 0 && evt.getY() > 0
                        && evt.getX() < OptionsPanel.this.getSize().width
                        && evt.getY() < OptionsPanel.this.getSize().height) {
                    return;
                }
                hidePanel();
            }
        });
    }

    private void clear() {
        for (Component c : getComponents()) {
            this.remove(c);
            this.layout.removeLayoutComponent(c);
        }
    }

    /**
     * Hides the panel. The existence is sustained, however it occupies minimum
     * space instead.
     */
    void hidePanel() {
        // Buttons are removed first, so a hidden panel never keeps stale entries.
        clear();
        SpringLayout planLayout = (SpringLayout) planDisplayPanel.getLayout();
        planLayout.putConstraint(SpringLayout.NORTH, this, 0, SpringLayout.NORTH, planDisplayPanel);
        planLayout.putConstraint(SpringLayout.WEST, this, 0, SpringLayout.WEST, planDisplayPanel);
        // Tying SOUTH to its own NORTH and EAST to its own WEST gives zero height and width at the
        // plan's top-left corner.
        planLayout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.NORTH, this);
        planLayout.putConstraint(SpringLayout.EAST, this, 0, SpringLayout.WEST, this);
        revalidate();
        repaint();
    }

    /**
     *
     * @param components List of plan components to be displayed. These
     * components will be put into details panel if only one is in the list.
     * @param point Point (in the {@link #planDisplayPanel}) at which the panel
     * should try appear. If this parameter is null, then {@link #hidePanel}
     * should be called (or you should make sure another call with a valid point
     * and non-empty list will follow, otherwise the panel will display stale
     * elements).
     */
    void displayPanel(List<GraphComponent> components, Point point) {
        // An empty list or a null point hides the panel.
        if (components.isEmpty() || point == null) {
            hidePanel();
            return;
        }
        clear();

        int maxWidth = 0;

        Iterator<GraphComponent> it = components.iterator();
        // The first component is always sent to the details panel, even when several are listed.
        GraphComponent component = it.next();
        ((ObjectDetailsPanel) planDisplayPanel.getDetailsPanel()).setContentPanel(component.getMenuComponent());

        // A single component needs no choice, so the popup is hidden right after its details are
        // shown.
        if (!it.hasNext()) {
            /* Only one element in the list
             * Display its detail in details panel
             * Remove panel (and its components from display)
             */
            hidePanel();
            return;
        } else {
            /* Build the panel */
            JButton oldButton = new MyButton(component);
            JButton button = oldButton;
            add(button);
            // The first button sits PANEL_BORDER below the top. Each later one starts at the
            // previous button's bottom with no gap, and all span the width minus the borders.
            layout.putConstraint(SpringLayout.NORTH, button, PANEL_BORDER, SpringLayout.NORTH, this);
            layout.putConstraint(SpringLayout.WEST, button, PANEL_BORDER, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, button, -PANEL_BORDER, SpringLayout.EAST, this);
            maxWidth = Math.max(button.getPreferredSize().width, maxWidth);

            while (it.hasNext()) {

                component = it.next();
                oldButton = button;
                button = new MyButton(component);
                this.add(button);
                layout.putConstraint(SpringLayout.NORTH, button, 0, SpringLayout.SOUTH, oldButton);
                layout.putConstraint(SpringLayout.WEST, button, PANEL_BORDER, SpringLayout.WEST, this);
                layout.putConstraint(SpringLayout.EAST, button, -PANEL_BORDER, SpringLayout.EAST, this);
                maxWidth = Math.max(button.getPreferredSize().width, maxWidth);
            }
            // Height ends PANEL_BORDER below the last button. Width is the widest button plus both
            // borders: buttons 80 and 120 wide give 140.
            layout.putConstraint(SpringLayout.SOUTH, this, PANEL_BORDER, SpringLayout.SOUTH, button);
            layout.putConstraint(SpringLayout.EAST, this, maxWidth + 2 * PANEL_BORDER, SpringLayout.WEST, this);

            /* Display the panel */
            Dimension d = layout.preferredLayoutSize(this);
            SpringLayout planLayout = (SpringLayout) planDisplayPanel.getLayout();
            // Earlier constraints, such as the zero-size ones from hidePanel, are dropped before
            // the new position is set, so old and new edges are not combined.
            planLayout.removeLayoutComponent(this);

            // The panel opens right of the point when it fits within 800 pixels, with its left
            // edge at x-10 and at least 0. Otherwise its right edge goes to x+10, capped at 800.
            // For width 140 and x=700, 840 does not fit, so the right edge lands at 710.
            if (d.width + point.x < PlanDisplayPanel.PANEL_WIDTH) {
                planLayout.putConstraint(SpringLayout.WEST, this, Math.max(point.x - PANEL_BORDER, 0), SpringLayout.WEST, planDisplayPanel);
            } else {
                planLayout.putConstraint(SpringLayout.EAST, this, Math.min(point.x + PANEL_BORDER, PlanDisplayPanel.PANEL_WIDTH), SpringLayout.WEST, planDisplayPanel);
            }

            // The vertical rule is the same: the panel opens below the point if it fits within 800
            // pixels, otherwise its bottom edge is at y+10, capped at 800.
            if (d.height + point.y < PlanDisplayPanel.PANEL_HEIGTH) {
                planLayout.putConstraint(SpringLayout.NORTH, this, Math.max(point.y - PANEL_BORDER, 0), SpringLayout.NORTH, planDisplayPanel);
            } else {
                planLayout.putConstraint(SpringLayout.SOUTH, this, Math.min(point.y + PANEL_BORDER, PlanDisplayPanel.PANEL_HEIGTH), SpringLayout.NORTH, planDisplayPanel);
            }

            this.revalidate();
            this.repaint();
        }
    }

    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    //</editor-fold>
}
