/*
 * Draws the network as a ring: every node and each of its media applications gets a slot on one
 * circle, and each hop of the current streaming plan whose applications are both present is drawn
 * as a coloured line between two application slots. Topology events and incoming plan messages
 * both end in setView, which rebuilds the vertex, shadow and transmission lists on the event
 * dispatch thread. paintComponent and the click handler read those same lists on that thread.
 * ColorManagerMap keeps each stream source's colour across plan updates. Panels must come from
 * newInstance so their listeners get registered, and dispose detaches them again.
 */
package ellatix.gui.universeDisplay;

import ellatix.Debug;
import ellatix.Main;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.gui.Definitions;
import ellatix.gui.applications.ProducerSelectFrameTemplate;
import ellatix.monitoring.NodePresenceListener;
import ellatix.monitoring.Topology;
import ellatix.monitoring.TopologyAggregator;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * Fixed-size component holding the ring view; it is built through newInstance or newFrame, and its
 * graph lists are only changed by setView's runnable on the event dispatch thread.
 */
public class PlanDisplayPanel extends JPanel {
    
    private static final Logger logger = Logger.getLogger(PlanDisplayPanel.class);
    
    /**
     * Ring geometry: a radius of 350 around (400, 400) leaves a 50 pixel margin on every side, the
     * same circle paintComponent fills with fillArc(50, 50, 700, 700).
     */
    static final int PANEL_WIDTH = 800;
    static final int PANEL_HEIGTH = 800;
    static final int HORIZONTAL_CENTER = 400;
    static final int VERTICAL_CENTER = 400;
    static final int HORIZONTAL_RADIUS = 350;
    static final int VERTICAL_RADIUS = 350;
    static final int NODE_LINING_WIDTH = 5;
    private static final Color NODE_COLOR = new Color(0x667799);
    private static final Color BACKGROUND_COLOR = new Color(0);
    
    /**
     * Returns the slot's angle in whole degrees, negated because Graphics.drawArc measures angles
     * counterclockwise while getNodePosition advances clockwise on screen, where y grows downward.
     * Example: 8 slots, slot 2 gives -(2 * 45) = -90, the bottom of the ring, matching
     * getNodePosition(8, 2).
     */
    private static int getAngle(int vertexCount, int vertexId) {
        double angleDiff = 2 * Math.PI / (float) vertexCount;
        double angle = -(vertexId * angleDiff);
        return (int) Math.round(angle * 180 / Math.PI);
    }

    /**
     * Spreads vertexCount slots evenly, starting at 3 o'clock and going clockwise on screen.
     * Example: 8 slots, slot 2 has angle pi/2, so x = 400 + round(350 * 0) = 400 and y = 400 + 350
     * = 750. vertexCount must be positive; setView returns early when it would be zero.
     */
    private static Point getNodePosition(int vertexCount, int vertexId) {
        double angleDiff = 2 * Math.PI / (float) vertexCount;
        double angle = vertexId * angleDiff;

        int x = (int) Math.round(HORIZONTAL_RADIUS * Math.cos(angle)) + HORIZONTAL_CENTER;
        int y = (int) Math.round(VERTICAL_RADIUS * Math.sin(angle)) + VERTICAL_CENTER;
        return new Point(x, y);
    }

    /**
     * Gives each producing stream source a colour that stays the same across plan updates, taken
     * from a queue of six colours; once the queue is empty each new source gets the shared grey
     * DEFAULT_COLOR.
     */
    private class ColorManagerMap {

        private Color DEFAULT_COLOR = new Color(0x888888);

        private final HashMap<UUID, Color> sourceToColorMap = new HashMap<UUID, Color>();
        /**
         * poll hands out the grey default instead of null once the palette is used up, and offer
         * drops the default, so grey is never queued and can belong to any number of sources at
         * once. Freed colours go to the tail and are handed out again only after the still unused
         * ones.
         */
        private final LinkedList<Color> availableColors = new LinkedList<Color>() {
            {
                add(new Color(0xff0000));
                add(new Color(0xffff00));
                add(new Color(0x00ff00));
                add(new Color(0x00ffff));
                add(new Color(0x0000ff));
                add(new Color(0xff00ff));
            }

            @Override
            public Color poll() {
                Color ret = super.poll();
                return ret == null ? DEFAULT_COLOR : ret;
            }

            @Override
            public boolean offer(Color c) {
                if (DEFAULT_COLOR.equals(c)) {
                    return true;
                } else {
                    return super.offer(c);
                }
            }
        };

        /**
         * Must run for a plan before getColor is asked about it. It first frees the colours of
         * sources for which plan.get returns an empty result, then maps each producer element not
         * yet known. Pruning first lets a new producer reuse a colour freed in the same call: with
         * six sources mapped and one pruned, a seventh producer gets that freed colour instead of
         * grey.
         */
        void updatePlan(Plan plan) {
            // Prune entries for which no streams should be produced
            Iterator<Map.Entry<UUID, Color>> it = sourceToColorMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Color> entry = it.next();
                if (plan.get(entry.getKey()).isEmpty()) {
                    availableColors.offer(entry.getValue());
                    it.remove();
                }
            }

            // Assign UUID entries for all streams that should be produced
            for (PlanElement pe : plan.elements) {
                if (isProducerPlanElement(pe) && !sourceToColorMap.containsKey(pe.uuid)) {
                    sourceToColorMap.put(pe.uuid, availableColors.poll());
                }
            }
        }

        /**
         * Throws instead of falling back to a colour, so a source updatePlan never mapped surfaces
         * as an exception inside setView's runnable; the message lists the known UUIDs.
         */
        Color getColor(UUID sourceUuid) {
            Color ret = sourceToColorMap.get(sourceUuid);
            if (ret == null) {
                throw new NullPointerException("Unknown source UUID " + sourceUuid + "; Known UUIDs = "
                        + sourceToColorMap.keySet());
            } else {
                return ret;
            }
        }
    }
    private final SpringLayout layout = new SpringLayout();
    private final Core core;
    private final NodePresenceListener nodeListener;
    private final TopologyAggregator aggregator;
    private final MessageListener planListener;
    private final LinkedList<NetworkNode> currentNodes = new LinkedList<NetworkNode>();
    /**
     * Written by the plan listener on the messaging thread and read on the event dispatch thread
     * in setView; starting at Plan.EMPTY_PLAN keeps it from ever being null.
     */
    private final AtomicReference<Plan> currentPlan = new AtomicReference<Plan>(Plan.EMPTY_PLAN);
    private Plan displayedPlan;
    /**
     * This and the three lists below are rebuilt by setView's runnable and read by paintComponent
     * and the click handler, all on the event dispatch thread.
     */
    private final ColorManagerMap colorManager = new ColorManagerMap();
    private final ArrayList<NodeShadow> shadows = new ArrayList<NodeShadow>();
    private final ArrayList<Vertex> vertices = new ArrayList<Vertex>();
    private final ArrayList<Transmission> transmissions = new ArrayList<Transmission>();
    private final ObjectDetailsPanel detailsPanel = ObjectDetailsPanel.newInstance(Definitions.OBJECT_DETAILS_PANEL_DIMENSION);
    private final OptionsPanel optionsPanel = new OptionsPanel(this);

    /**
     * Creates a new {@code JFrame} containing a new {@code PlanDisplayPanel} for the specified
     * {@code Core}.
     * This method must be invoked on the event dispatch thread.
     */
    public static JFrame newFrame(final Core core, boolean exitOnClose) {
        // Only builds a frame when the local node's "gui" property is Boolean true; a missing
        // property returns null, and a value of another type would fail the Boolean cast.
        final NetworkNode localNode = core.getLocalNode();
        if (!(localNode.getProperty("gui") != null && ((Boolean) localNode.getProperty("gui")))) {
            logger.debug("GUI is not enabled for node " + core.getLocalNode().getName() + ": " + localNode.getProperty("gui"));
            return null;
        }

        @SuppressWarnings("serial")
        final JFrame ret = new JFrame("EllaTix plan") {

            // Detaches the panel's topology and plan listeners when the frame is disposed, as on
            // close with DISPOSE_ON_CLOSE.
            @Override
            public void dispose() {
                // The display panel is a child of the content pane, not the content pane itself
                for (Component c : getContentPane().getComponents()) {
                    if (c instanceof PlanDisplayPanel) {
                        ((PlanDisplayPanel) c).dispose();
                    }
                }
                super.dispose();
            }
        };

        final PlanDisplayPanel panel = newInstance(core);
        final JPanel details = panel.getDetailsPanel();
        final JSeparator separator = new JSeparator(JSeparator.VERTICAL);
        final Container content = ret.getContentPane();
        // The content pane gets its own SpringLayout: panel on the left, a vertical separator
        // inset 5 pixels top and bottom, the details panel to its right; tying the content pane's
        // south and east edges to the details panel lets pack size the frame from it.
        final SpringLayout layout = new SpringLayout();
        content.setLayout(layout);
        content.add(panel);
        content.add(details);
        content.add(separator);
        // Minimum width is panel plus details width; minimum height comes from the panel alone.
        ret.setMinimumSize(new Dimension(
                panel.getMinimumSize().width + details.getMinimumSize().width,
                panel.getMinimumSize().height));
        layout.putConstraint(SpringLayout.NORTH, panel, 0, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.NORTH, separator, 5, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.NORTH, details, 0, SpringLayout.NORTH, content);
        layout.putConstraint(SpringLayout.WEST, panel, 0, SpringLayout.WEST, content);
        layout.putConstraint(SpringLayout.WEST, separator, 0, SpringLayout.EAST, panel);
        layout.putConstraint(SpringLayout.WEST, details, 0, SpringLayout.EAST, separator);
        layout.putConstraint(SpringLayout.SOUTH, separator, -5, SpringLayout.SOUTH, content);
        layout.putConstraint(SpringLayout.SOUTH, content, 0, SpringLayout.SOUTH, details);
        layout.putConstraint(SpringLayout.EAST, content, 0, SpringLayout.EAST, details);
        // EXIT_ON_CLOSE ends the JVM on close, while DISPOSE_ON_CLOSE goes through the overridden
        // dispose above, which detaches the panel's listeners.
        if (exitOnClose) {
            ret.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        } else {
            ret.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        }
        ret.pack();
        ret.setVisible(true);

        return ret;
    }

    /**
     * The only way to obtain a panel: the listeners are created in the constructor but registered
     * here, after init, so no callback reaches a half-built panel. They stay attached until
     * dispose.
     */
    public static PlanDisplayPanel newInstance(Core core) {
        PlanDisplayPanel ret = new PlanDisplayPanel(core).init();

        ret.aggregator.addListener(ret.nodeListener);
        core.getConnector().attachMessageListener(ret.planListener, MessageType.NEW_PLAN_MESSAGE);

        return ret;
    }

    /**
     * Builds both listeners without registering them; each answers an event with a full rebuild
     * through refreshNodes, the plan listener after storing the new plan.
     */
    private PlanDisplayPanel(Core core) {

        this.core = core;
        this.aggregator = TopologyAggregator.getInstance(core);

        // Every presence event, including the initial node set, is handled alike: the node passed
        // in is ignored and a fresh snapshot is taken from the aggregator.
        nodeListener = new NodePresenceListener() {

            @Override
            public void init(Set<NetworkNode> nodes) {
                refreshNodes();
            }

            @Override
            public void onNewNodeAppeared(NetworkNode node) {
                refreshNodes();
            }

            @Override
            public void onNodeChanged(NetworkNode node) {
                refreshNodes();
            }

            @Override
            public void onNodeLeft(NetworkNode node) {
                refreshNodes();
            }
        };

        planListener = new MessageListener() {
            @Override
            public void onMessageArrived(EllaTixMessage message) {
                // Only the first content element is checked; anything that is not a Plan is logged
                // and the stored plan stays as it was.
                if (!(message.content[0] instanceof Plan)) {
                    logger.error("Received invalid plan update: " + message);
                    return;
                }

                currentPlan.set((Plan) message.content[0]);
                refreshNodes();
            }
        };

        // Minimum, preferred and maximum sizes are all 800 by 800, so the fixed pixel coordinates
        // of the ring always fit the panel.
        Dimension size = new Dimension(PANEL_WIDTH, PANEL_HEIGTH);
        setMinimumSize(size);
        setPreferredSize(size);
        setMaximumSize(size);

        setLayout(layout);
    }

    /**
     * Adds the options panel, starting with an empty selection and no point, and the click
     * handler.
     */
    private PlanDisplayPanel init() {
        add(optionsPanel);
        optionsPanel.displayPanel(Collections.EMPTY_LIST, null);

        // A click gathers every vertex, transmission and shadow under the point, in that order,
        // and hands them with the point to the options panel; empty space yields an empty list.
        // Shadows never match, as their containsPoint returns false.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                Point p = evt.getPoint();
                LinkedList<GraphComponent> components = new LinkedList<GraphComponent>();
                for (GraphComponent c : vertices) {
                    if (c.containsPoint(p)) {
                        components.add(c);
                    }
                }
                for (GraphComponent c : transmissions) {
                    if (c.containsPoint(p)) {
                        components.add(c);
                    }
                }
                for (GraphComponent c : shadows) {
                    if (c.containsPoint(p)) {
                        components.add(c);
                    }
                }
                optionsPanel.displayPanel(components, evt.getPoint());
            }
        });

        return this;
    }

    /**
     * Can be called from listener threads: the snapshot is taken on the calling thread, and
     * setView defers the rebuild to the event dispatch thread.
     */
    void refreshNodes() {
        Topology topo = aggregator.getSnapshot();
        setView(topo.getNodes());
    }

    /**
     * Updates the tracked view and displays the current plan for it.
     * This will update the screen contents after the operation completes.
     * The screen will be repainted, <strong>no</strong> matter whether its contents have changed or not.
     * @param nodes the new set of tracked nodes
     * @throws NullPointerException if nodes is {@code null}
     */

    void setView(final Collection<NetworkNode> nodes) {
        if (nodes == null) {
            throw new NullPointerException("Cannot update with both null view and plan");
        }

        // All rebuilding happens inside invokeLater, so it cannot interleave with paintComponent
        // or a click; the nodes collection is read when the runnable runs, not when setView is
        // called.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                Iterator<Vertex> it = vertices.iterator();
                while (it.hasNext()) {
                    Vertex v = it.next();
                    it.remove();
                }
                shadows.clear();

                // Nodes are sorted by Definitions.nodeComparator and each node's applications by
                // appComparator, so slot order follows these comparators rather than the order of
                // the input collection.
                LinkedList<NetworkNode> sortedNodes = new LinkedList<NetworkNode>(
                        nodes == null ? currentNodes : nodes);
                Collections.sort(sortedNodes, Definitions.nodeComparator);

                LinkedHashMap<NetworkNode, Collection<MediaApplication>> nodeToAppsMap = new LinkedHashMap<NetworkNode, Collection<MediaApplication>>();
                int nodeCount = 0;
                int appCount = 0;

                for (NetworkNode node : sortedNodes) {
                    LinkedList<MediaApplication> apps = new LinkedList<MediaApplication>(node.getApplications());
                    Collections.sort(apps, Definitions.appComparator);

                    nodeToAppsMap.put(node, apps);
                    nodeCount++;
                    appCount += apps.size();
                }

                // Each node takes one slot for itself plus one empty slot after its applications,
                // which separates neighbouring nodes. Example: node A with two apps and node B
                // with one gives 2 * 2 + 3 = 7 slots: A at 0, its apps at 1 and 2, gap at 3, B at
                // 4, its app at 5, gap at 6.
                final int vertexCount = nodeCount * 2 + appCount;

                // With no slots the angle step would divide by zero; returning here also skips the
                // transmission pass and the repaint.
                if (vertexCount == 0) {
                    logger.debug("Empty set of nodes; Nothing to paint");
                    vertices.clear();
                    return;
                }

                int nodesPainted = 0;
                for (Map.Entry<NetworkNode, Collection<MediaApplication>> entry : nodeToAppsMap.entrySet()) {
                    NodeVertex v = new NodeVertex(entry.getKey(), getNodePosition(vertexCount, nodesPainted));
                    Point p = v.center;
                    // The shadow arc spans from the node's own slot to its last application slot.
                    // In the example above, A's arc goes from getAngle(7, 0) = 0 to getAngle(7, 2)
                    // = -round(102.86) = -103 degrees; a node without applications gets a
                    // zero-length arc.
                    int startAngle = getAngle(vertexCount, nodesPainted);
                    nodesPainted++;

                    for (MediaApplication app : entry.getValue()) {
                        Point ap = getNodePosition(vertexCount, nodesPainted++);
                        AppVertex av = new AppVertex(app, ap);
                        vertices.add(av);
                    }

                    int endAngle = getAngle(vertexCount, nodesPainted - 1);
                    NodeShadow sh = new NodeShadow(startAngle, endAngle, entry.getKey());
                    shadows.add(sh);

                    // Skips the gap slot counted in vertexCount.
                    nodesPainted++;

                    vertices.add(v);
                }

                // Transmissions are rebuilt from the current plan against the fresh vertices;
                // colours are updated first because getColor throws for a source updatePlan has
                // not mapped.
                transmissions.clear();
                Plan plan = currentPlan.get();
                colorManager.updatePlan(plan);
                for (PlanElement pe : plan.elements) {
                    // Producer elements have no predecessor and so no incoming line.
                    if (pe.predecessorUuid == null) {
                        continue;
                    }

                    // A hop is drawn only when both applications exist among the nodes and both
                    // have a vertex; otherwise it is left out without logging.
                    MediaApplication targetApp = getApplication(nodes, pe.uuid);
                    if (targetApp == null) {
                        continue;
                    }
                    MediaApplication predecessorApp = getApplication(nodes, pe.predecessorUuid);
                    if (predecessorApp == null) {
                        continue;
                    }

                    AppVertex targetVertex = null;
                    AppVertex predecessorVertex = null;
                    // If several vertices hold equal applications, the last one in the list wins.
                    for (Vertex v : vertices) {
                        if (v instanceof AppVertex) {
                            AppVertex av = (AppVertex) v;
                            if (targetApp.equals(av.app)) {
                                targetVertex = (AppVertex) v;
                            }
                            if (predecessorApp.equals(av.app)) {
                                predecessorVertex = (AppVertex) v;
                            }
                        }
                    }
                    if (targetVertex == null || predecessorVertex == null) {
                        continue;
                    }

                    // The line takes the colour of the stream's source, so every hop of one stream
                    // shares a colour.
                    UUID sourceUuid = plan.getStreamSource(pe).uuid;
                    Color c = colorManager.getColor(sourceUuid);
                    // The transmission describes the predecessor's Target entry for this element;
                    // if the predecessor does not list this element among its targets, the hop is
                    // skipped.
                    PlanElement predecessorPe = plan.getPredecessorPlanElement(pe);
                    PlanElement.Target target = null;
                    for (PlanElement.Target ta : predecessorPe.targets) {
                        if (ta.uuid.equals(pe.uuid)) {
                            target = ta;
                            break;
                        }
                    }
                    if (target == null) {
                        continue;
                    }
                    // Lines run from the predecessor's vertex to this element's vertex; the root
                    // application is null when the source application is not among the nodes.
                    Transmission t = new Transmission(predecessorPe, target, predecessorVertex, targetVertex, getApplication(nodes, sourceUuid), c);
                    transmissions.add(t);
                }

                PlanDisplayPanel.this.revalidate();
                repaint();
            }
        });
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        Color defaultColor = g2.getColor();
        g2.setColor(getBackground().brighter());
        g2.fillArc(50, 50, 700, 700, 0, 360);
        g2.setColor(getBackground().darker());

        for (NodeShadow sh : shadows) {
            Stroke oStroke = g2.getStroke();
            Paint oPaint = g2.getPaint();
            // Each shadow is a thick round-capped arc along the ring itself; stroke and paint are
            // saved and restored so later drawing is unaffected.
            g2.setStroke(new BasicStroke(10, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            g2.setPaint(new Color(0x88ff));
            // The extent endAngle minus startAngle is never positive, and drawArc draws a negative
            // extent clockwise, the direction the slots advance.
            g2.drawArc(50, 50, 700, 700, sh.startAngle, sh.endAngle - sh.startAngle);
            g2.setStroke(oStroke);
            g2.setPaint(oPaint);
        }

        for (Transmission t : transmissions) {
            t.paint(g2);
        }

        for (Vertex v : vertices) {
            v.paint(g2);
        }

        g2.setColor(defaultColor);
    }

    /**
     * After calling this method, this object will not behave as expected.
     * It is <strong>illegal</strong> to call any of its methods afterwards.
     */
    public void dispose() {
        // Detaches both listeners newInstance attached, so later topology and plan events no
        // longer queue rebuilds.
        TopologyAggregator.getInstance(core).removeListener(nodeListener);
        core.getConnector().detachMessageListener(planListener);
    }

    public JPanel getDetailsPanel() {
        return detailsPanel;
    }

    /**
     * Stand-alone entry point: applies the Nimbus look and feel if installed, logging any failure
     * and keeping the default, then on the event dispatch thread starts the core with its
     * companion frames and opens a plan frame that exits the JVM on close.
     */
    public static void main(String[] args) {
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // If starting the core fails, the error is logged and no frame opens; a null frame
                // means the local node has the GUI disabled.
                Core core = null;
                try {
                    core = Main.startEllaTix();
                    Main.startUniverseControlPanel(core);
                    Main.enableRemoteApplicationControl(core);
                    Debug.newMessageListenerFrame(core, "Plans", MessageType.NEW_PLAN_MESSAGE);
                } catch (IOException | InterruptedException ex) {
                    logger.error(ex);
                    return;
                }

                JFrame f = newFrame(core, true);
                if (f == null) {
                    logger.info("Failed to create PlanDisplayFrame");
                    return;
                }
            }
        });
    }

    /**
     * Base for clickable ring slots: it draws a JButton that is never added to any container,
     * centred on its slot, and uses that button's current size as its hit box.
     */
    private abstract class Vertex implements GraphComponent {

        final Point center;
        final Color color;
        private final MyButton buttonToDraw;

        /**
         * Overriding paintComponent here makes the protected method callable from Vertex, which
         * paints the button by hand.
         */
        class MyButton extends JButton {

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g); 
            }
        }
        ;

        public Vertex(Point center, Color c, String text) {
            this.center = center;
            this.color = c;
            buttonToDraw = new MyButton();
            buttonToDraw.setText(text);
            buttonToDraw.setBackground(c);
        }

        /**
         * Inclusive box test around the centre using half the button size, rounded down by integer
         * division. The size is only set in paint, so before the first paint the box is zero-sized
         * and only the centre itself matches.
         */
        public boolean containsPoint(Point p) {
            if (p.x < center.x - buttonToDraw.getWidth() / 2) {
                return false;
            }
            if (p.x > center.x + buttonToDraw.getWidth() / 2) {
                return false;
            }
            if (p.y < center.y - buttonToDraw.getHeight() / 2) {
                return false;
            }
            if (p.y > center.y + buttonToDraw.getHeight() / 2) {
                return false;
            }
            return true;
        }

        public void paint(Graphics2D g) {
            // Size the button to its preferred size and paint it centered on the vertex
            buttonToDraw.setSize(buttonToDraw.getPreferredSize());
            int x = center.x - buttonToDraw.getWidth() / 2;
            int y = center.y - buttonToDraw.getHeight() / 2;
            // create(x, y, w, h) moves the origin to the button's corner and clips to its bounds,
            // so the button paints as if it sat at (0, 0).
            Graphics2D subG = (Graphics2D) g.create(x, y, buttonToDraw.getWidth(), buttonToDraw.getHeight());
            buttonToDraw.paintComponent(subG);
        }
    }

    /**
     * Node slot, drawn as an orange button labelled with the node name.
     */
    private class NodeVertex extends Vertex {

        private final NetworkNode node;

        public NodeVertex(NetworkNode node, Point center) {
            super(center, Color.ORANGE, node.getName());
            this.node = node;
        }

        @Override
        public String getShortDescription() {
            return "Node " + node.getName();
        }

        /**
         * Menu view for a node: the name in bold 16 point, with a smaller, lighter "node" caption
         * overlapping it by 2 pixels below.
         */
        @Override
        public JPanel getMenuComponent() {
            JPanel ret = new JPanel();
            SpringLayout layout = new SpringLayout();
            ret.setLayout(layout);

            JLabel title = new JLabel(node.getName());
            ret.add(title);
            title.setFont(title.getFont().deriveFont(Font.BOLD, 16));
            layout.putConstraint(SpringLayout.NORTH, title, 5, SpringLayout.NORTH, ret);
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, title, 0, SpringLayout.HORIZONTAL_CENTER, ret);

            JLabel caption = new JLabel("node");
            ret.add(caption);
            caption.setFont(caption.getFont().deriveFont(10f));
            caption.setForeground(caption.getForeground().brighter().brighter());
            layout.putConstraint(SpringLayout.NORTH, caption, -2, SpringLayout.SOUTH, title);
            layout.putConstraint(SpringLayout.HORIZONTAL_CENTER, caption, 0, SpringLayout.HORIZONTAL_CENTER, ret);

            return ret;
        }

        @Override
        public String toString() {
            return "NodeVertex{" + "node=" + node.getName() + '}';
        }
    }

    /**
     * Application slot, drawn as a green button labelled with the application name; setView
     * matches plan elements to these through app.
     */
    private class AppVertex extends Vertex {

        private final MediaApplication app;

        public AppVertex(MediaApplication app, Point center) {
            super(center, Color.GREEN, app.getName());
            this.app = app;
        }

        @Override
        public String getShortDescription() {
            return "App " + app.getName();
        }

        @Override
        public JPanel getMenuComponent() {

            return new JPanel() {
                {
                    setBackground(Color.RED);
                    add(new JLabel(app.getName()));
                }
            };
        }

        @Override
        public String toString() {
            return "AppVertex{" + "app=" + app.getName() + '}';
        }
    }

    /**
     * Arc marking which slots belong to a node. paintComponent draws it from its angles, so its
     * own paint does nothing, and containsPoint returning false keeps it out of click results.
     */
    private class NodeShadow implements GraphComponent {

        final int startAngle;
        final int endAngle;
        final NetworkNode node;

        public NodeShadow(int startAngle, int endAngle, NetworkNode node) {
            this.startAngle = startAngle;
            this.endAngle = endAngle;
            this.node = node;
        }

        public String getShortDescription() {
            return "";
        }

        public boolean containsPoint(Point p) {
            return false;
        }

        public JPanel getMenuComponent() {
            return new JPanel() {
                {
                    setBackground(Color.MAGENTA);
                    add(new JLabel(node.getName()));
                }
            };
        }

        public void paint(Graphics2D g) {
        }
    }

    /**
     * One hop of a stream from a predecessor application to a target application, holding the
     * predecessor's plan element and its Target entry for the receiving element.
     */
    private class Transmission implements GraphComponent {

        private static final int LINE_WIDTH = 4;
        private final PlanElement element;
        private final PlanElement.Target target;
        private final AppVertex sourceVertex;
        private final AppVertex targetVertex;
        private final MediaApplication rootApplication;
        private final Color color;

        public Transmission(PlanElement element, PlanElement.Target target, AppVertex sourceVertex, AppVertex targetVertex, MediaApplication rootApplication, Color color) {
            this.element = element;
            this.target = target;
            this.sourceVertex = sourceVertex;
            this.targetVertex = targetVertex;
            this.rootApplication = rootApplication;
            this.color = color;
        }

        public String getShortDescription() {
            return "Transmission " + sourceVertex.app.getName() + "-->" + targetVertex.app.getName();
        }

        /**
         * A click counts when it lands within 5 pixels of the segment between the two vertex
         * centres.
         */
        public boolean containsPoint(Point p) {
            return getDistance(sourceVertex.center, targetVertex.center, p) < 5;
        }

        public void paint(Graphics2D g) {
            g.setColor(color);

            Stroke stroke = g.getStroke();
            Paint paint = g.getPaint();
            g.setStroke(new BasicStroke(LINE_WIDTH, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

            int off = 2;
            // Cyclic gradient from a brighter source colour at the predecessor to black at the
            // receiver, so the dark end marks where the stream goes.
            GradientPaint gp = new GradientPaint(sourceVertex.center.x, sourceVertex.center.y, color.brighter(), targetVertex.center.x, targetVertex.center.y, Color.BLACK, true);
            g.setPaint(gp);
            g.drawLine(sourceVertex.center.x, sourceVertex.center.y, targetVertex.center.x, targetVertex.center.y);
            // Restoring stroke and paint lets the next transmission and the vertices start from
            // the caller's settings.
            g.setStroke(stroke);
            g.setPaint(paint);
        }

        public JPanel getMenuComponent() {
            return new JPanel() {
                {
                    setBackground(Color.MAGENTA);
                    add(new JLabel(getShortDescription()));
                }
            };
        }

        @Override
        public String toString() {
            return getShortDescription();
        }
    }

    /**
     * Calculates the Euclidean distance between {@code distantPoint} and an
     * infinite line passing through {@code lineStart} and {@code lineEnd}.
     * The value returned by this method represents the distance between the
     * specified points, if there is a perpendicular line that connects the specified
     * line and the specified point; or the distance between the specified point and
     * the closest end of the specified line, otherwise.
     * @param lineStart one end of the line to get the distance to
     * @param lineEnd the other end of the line to get the distance to
     * @param distantPoint the point to get the distance from
     * @return the Euclidean distance between the specified point and the specified line
     */
    private static double getDistance(Point lineStart, Point lineEnd, Point distantPoint) {
        // The numerator is twice the area of the triangle formed by the three points, so dividing
        // it by the segment length gives the perpendicular distance to the infinite line. Example:
        // line (0,0)-(10,0) and point (5,3): numerator -30, denominator 10, distance 3.
        double numerator = (lineEnd.y - lineStart.y) * distantPoint.x - (lineEnd.x - lineStart.x) * distantPoint.y + lineStart.y * lineEnd.x - lineStart.x * lineEnd.y;
        double denominator = Math.sqrt((lineStart.x - lineEnd.x) * (lineStart.x - lineEnd.x) + (lineStart.y - lineEnd.y) * (lineStart.y - lineEnd.y));
        double distance = Math.abs(numerator / denominator);
        // The perpendicular's foot lies on the segment exactly when neither endpoint is farther
        // from the point than sqrt(length squared plus distance squared). Example: same line,
        // point (13,4): distance 4, limit 116, start 185 exceeds it, so the nearer end gives
        // sqrt(25) = 5.
        double maxDistanceSquare = (lineStart.x - lineEnd.x) * (lineStart.x - lineEnd.x) + (lineStart.y - lineEnd.y) * (lineStart.y - lineEnd.y) + distance * distance;
        double startDistanceSquare = (lineStart.x - distantPoint.x) * (lineStart.x - distantPoint.x) + (lineStart.y - distantPoint.y) * (lineStart.y - distantPoint.y);
        double endDistanceSquare = (distantPoint.x - lineEnd.x) * (distantPoint.x - lineEnd.x) + (distantPoint.y - lineEnd.y) * (distantPoint.y - lineEnd.y);
        // For a zero-length segment the division yields NaN, both comparisons fail and the
        // distance to the endpoint is returned.
        if (startDistanceSquare <= maxDistanceSquare && endDistanceSquare <= maxDistanceSquare) {
            return distance;
        } else {
            return startDistanceSquare > endDistanceSquare ? Math.sqrt(endDistanceSquare) : Math.sqrt(startDistanceSquare);
        }
    }

    /**
     * A producer starts a stream: it has no predecessor and feeds at least one target.
     */
    private static boolean isProducerPlanElement(PlanElement pe) {
        return pe.predecessorUuid == null && !pe.targets.isEmpty();
    }

    /**
     * Linear search over every node's applications, returning the first match by UUID or null when
     * none matches.
     */
    private static MediaApplication getApplication(Collection<NetworkNode> nodes, UUID appUuid) {
        for (NetworkNode node : nodes) {
            for (MediaApplication app : node.getApplications()) {
                if (appUuid.equals(app.getUuid())) {
                    return app;
                }
            }
        }
        return null;
    }

    /**
     * Common view of ring items for the click handler and the painter: a hit test, a short text
     * label, a menu panel and a paint step.
     */
    interface GraphComponent {

        public String getShortDescription();

        public boolean containsPoint(Point p);

        public JPanel getMenuComponent();

        public void paint(Graphics2D g);
    }
}
