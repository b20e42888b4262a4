/*
 * Hosts the diagram. update asks LayoutGenerator for a map from UUIDs to diagram components,
 * paintComponent draws them layer by layer, and each click becomes a sorted list of hit components
 * for the pop-up OptionsPanel. init must run after construction and before any click, because it
 * creates the options panel the click handler uses. The component of the selected object is
 * painted highlighted.
 */
package ellatix.gui.display;

import ellatix.core.TopologyObject;
import ellatix.gui.MainFrame;
import ellatix.gui.Universe;
import ellatix.monitoring.Topology;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.apache.log4j.Logger;

public class UniverseDisplayPanel extends JPanel {

    private static final Logger logger = Logger.getLogger(UniverseDisplayPanel.class);
    private final LayoutGenerator layGen = new LayoutGenerator();
    /**
     * Starts empty, so painting and clicks do nothing until update supplies a layout, which
     * replaces this map.
     */
    private Map<UUID, DiagramComponent> layout = Collections.EMPTY_MAP;
    private MainFrame main;
    private TopologyObject selected = Universe.UNIVERSE;
    private OptionsPanel options;

    public UniverseDisplayPanel() {
        setLayout(new SpringLayout());
    }

    public UniverseDisplayPanel init(MainFrame main) {
        this.main = main;
        options = new OptionsPanel(main, this);
        add(options);
        // The display keeps a SpringLayout, which OptionsPanel casts to when it positions itself.
        setLayout(new SpringLayout());
        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent evt) {
                Point p = evt.getPoint();
                LinkedList<DiagramComponent> components = new LinkedList<DiagramComponent>();
                for (DiagramComponent c : layout.values()) {
                    if (c.contains(p)) {
                        components.add(c);
                    }
                }
                // The highest elevation comes first, so a node (100) precedes a transmission (50),
                // and ties are ordered by short description. The options panel displays the first
                // entry straight away.
                Collections.sort(components, new Comparator<DiagramComponent>() {

                    public int compare(DiagramComponent o1, DiagramComponent o2) {
                        if (o1.getElevation() != o2.getElevation()) {
                            return o2.getElevation() - o1.getElevation(); // sort highest first
                        } else {
                            return o1.getShortDescription().compareTo(o2.getShortDescription()); // alphabetically
                        }
                    }
                });
                displayOptions(p, components);
            }
        });
        return this;
    }

    public void update(TopologyObject selected, Set<TopologyObject> objects, Topology topo) {
        layout = layGen.get(topo, objects);
        this.selected = selected;
        revalidate();
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;
        // A TreeMap iterates elevations in ascending order, so the universe backdrop (0) is drawn
        // first, then shadows (10), transmissions (50) and nodes (100) on top.
        TreeMap<Integer, List<DiagramComponent>> layers = new TreeMap<Integer, List<DiagramComponent>>();
        for (DiagramComponent dc : layout.values()) {
            if (layers.get(dc.getElevation()) == null) {
                layers.put(dc.getElevation(), new LinkedList<DiagramComponent>());
            }
            layers.get(dc.getElevation()).add(dc);
        }
        // With nothing selected, the universe component is the one highlighted.
        UUID selectedUuid = (selected == null)
                ? Universe.UNIVERSE.getUuid()
                : selected.getUuid();
        for (Map.Entry<Integer, List<DiagramComponent>> layer : layers.entrySet()) {
            for (DiagramComponent dc : layer.getValue()) {
                dc.paint(g2, selectedUuid.equals(dc.getUuid()));
            }
        }
    }

    private void displayOptions(Point p, List<DiagramComponent> components) {
        options.displayPanel(components, p);
    }
}
