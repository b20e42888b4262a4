/*
 * Lays out a vertical stack topped by one bold label per title line, the first at 30 points and
 * the rest at 22, each held in a fixed 300-pixel-wide wrapper and followed by a 5-pixel gap.
 * Subclasses add their own content below the titles and implement filter to pick which topology
 * objects they handle. The MainFrame reference is kept for subclasses.
 */
package ellatix.gui;

import ellatix.core.TopologyObject;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;

/**
 * Base panel for panes displayed in MainFrame, topped by centered title lines.
 */
public abstract class ComponentPanel extends JPanel {
    protected final JComponent[] title;
    protected final MainFrame main;
    
    public class HorizontalSeparator extends JSeparator {
        public HorizontalSeparator() {
            super(JSeparator.HORIZONTAL);
            // Capping the size stops BoxLayout from stretching the separator across the whole
            // panel.
            setMaximumSize(new Dimension(300, 3));
        }
    }
    
    public class CenteredWrapper extends JPanel {
        public CenteredWrapper(JComponent c) {
            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            add(c);
            layout.putConstraint(SpringLayout.NORTH, c, 0, SpringLayout.NORTH, this);
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, c, 0, SpringLayout.HORIZONTAL_CENTER, this);
            // The height follows the child's preferred height, and equal minimum, preferred and
            // maximum sizes keep BoxLayout from resizing the band.
            Dimension dim = new Dimension(300,c.getPreferredSize().height);
            setMinimumSize(dim);
            setPreferredSize(dim);
            setMaximumSize(dim);
            // BoxLayout positions children by their alignmentX, so this value decides where the
            // 300-pixel band sits across the panel.
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setOpaque(false);
        }
    }
    
    protected ComponentPanel(MainFrame main, String... titleLines) {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.main = main;
        // With no title lines the array is empty and no labels are added.
        this.title = new JComponent[titleLines.length];
        for (int i=0; i<titleLines.length; i++) {
            JLabel label = new JLabel(titleLines[i]);
            label.setFont(label.getFont().deriveFont(Font.BOLD, i==0?30f:22f));
            title[i] = new CenteredWrapper(label);
            add(title[i]);
            add(Box.createVerticalStrut(5));
        }
    }
    
    public abstract Set<TopologyObject> filter(Set<TopologyObject> objects);
}
