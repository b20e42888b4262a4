/*
 * Swing panel that shows one content panel at a fixed size, starting with a placeholder label
 * until setContentPanel swaps in another panel. A SpringLayout pins the content's four edges to
 * the container's edges. Instances come only from newInstance, which runs the constructor and then
 * init; init constrains the container's own edges so its preferred size equals the given
 * dimension.
 */
package ellatix.gui.universeDisplay;

import ellatix.core.TopologyObject;
import ellatix.gui.ComponentPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.util.Set;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class ObjectDetailsPanel extends ComponentPanel {

    public final Dimension contentSize;
    private JPanel content;
    private final SpringLayout layout;

    static ObjectDetailsPanel newInstance(final Dimension dim) {
        return new ObjectDetailsPanel(dim).init();
    }

    private ObjectDetailsPanel(final Dimension dim) {
        super(null, "");
        this.contentSize = dim;
        layout = new SpringLayout();
        setLayout(layout);
        setContentPanel(new JPanel() {
            {
                setLayout(new BorderLayout(10, 10));

                JLabel l = new JLabel("<select topology object>");
                l.setBackground(Color.red);
                l.setHorizontalAlignment(SwingConstants.CENTER);
                add(l);
                ((BorderLayout) getLayout()).addLayoutComponent(l, BorderLayout.PAGE_START);
                setMinimumSize(dim);
                setMaximumSize(dim);
                setSize(dim);
            }
        });
    }

    private ObjectDetailsPanel init() {

        // In SpringLayout, constraints on the container's own edges define its preferred size.
        // Tying south to north plus the height, and east to west plus the width on the next line,
        // fixes that size at contentSize, e.g. 200x800 in main.
        layout.putConstraint(SpringLayout.SOUTH, this, contentSize.height, SpringLayout.NORTH, this);//yes, this seems to work, but why?
        layout.putConstraint(SpringLayout.EAST, this, contentSize.width, SpringLayout.WEST, this);

        return this;
    }

    /**
     * Replaces the current content. The old panel is removed from the container and its springs
     * are dropped from the layout, so no constraints keyed on it linger. The method is final and
     * the constructor calls it, so subclasses cannot change what runs during construction.
     */
    final void setContentPanel(JPanel panel) {
        /* Clear previous state */
        if (content != null) {
            remove(content);
            this.layout.removeLayoutComponent(content);
        }
        this.add(panel);
        content = panel;
        // Zero offsets on all four sides make the content track the container's bounds exactly.
        layout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.NORTH, panel, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.EAST, panel, 0, SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, panel, 0, SpringLayout.SOUTH, this);

        panel.setMinimumSize(contentSize);
        panel.setMaximumSize(contentSize);
        panel.setSize(contentSize);

        // revalidate lays out the newly added child, and repaint redraws the area the previous
        // content covered.
        revalidate();
        repaint();
    }

    public static void main(String args[]) {
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame("EllaTix Object inspector");

                // 200 wide by 800 high; the frame's minimum size is then taken from the panel.
                ObjectDetailsPanel panel = ObjectDetailsPanel.newInstance(new Dimension(200, 800));
                frame.setContentPane(panel);
                frame.setMinimumSize(panel.getMinimumSize());
                frame.pack();

                frame.setVisible(true);
            }
        });
    }

    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
