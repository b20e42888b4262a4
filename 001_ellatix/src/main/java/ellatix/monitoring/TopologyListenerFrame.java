/*
 * Shows topology activity in a Swing window, acting as a TopologyListener that turns each callback
 * into a numbered, time-stamped text entry. Callbacks format their sets into a string and hand it
 * to addItem, which appends to a shared list and has the event dispatch thread rebuild the list
 * model from a copy. Selecting an entry shows its text, and the refresh button asks the core's
 * TopologyAggregator for a blocking snapshot. attachTopologyUpdateListener and main build the
 * frame on the event dispatch thread first and only then register it with the aggregator, so every
 * callback finds a fully built window.
 */
package ellatix.monitoring;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.TopologyObject;

import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractListModel;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.log4j.Logger;

/**
 * Draws a GUI window that lists topology updates and shows topology snapshots.
 */
public class TopologyListenerFrame extends javax.swing.JFrame implements TopologyListener {

    private static final Logger logger = Logger.getLogger(TopologyListenerFrame.class);
    /**
     * Numbers entry captions in creation order starting at 0; it is read and incremented only in
     * the UpdateItem constructor.
     */
    private int cnt = 0;
    /**
     * Reference time for the elapsed-milliseconds stamp put at the head of every entry's text.
     */
    private final long initTime = System.currentTimeMillis();

    /**
     * Lists every node by name and string form, then every object, as the first entry of the list.
     */
    @Override
    public void init(Topology topology) {
        StringBuilder sb = new StringBuilder();
        sb.append("Nodes:\n");
        for (NetworkNode node : topology.getNodes()) {
            sb.append("  " + node.getName() + ": " + node + "\n");
        }
        sb.append("\nObjects:\n");
        // Copying into a LinkedHashSet keeps the source's iteration order but lists each object
        // equal to an earlier one only once.
        LinkedHashSet<TopologyObject> objects = new LinkedHashSet<TopologyObject>(topology.getTopologyObjects());
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        addItem(new UpdateItem("Ititialization", sb.toString()));
    }

    @Override
    public void onNewNodeAppeared(NetworkNode node, TopologyUpdate update) {
        StringBuilder sb = new StringBuilder();
        sb.append("NEW: " + node.toString() + "\n");
        sb.append("\n");
        sb.append("New objects:\n");
        // The same copy into a LinkedHashSet is repeated for each of the three sets, so duplicates
        // within one set are listed once.
        LinkedHashSet<TopologyObject> objects = new LinkedHashSet<TopologyObject>(update.newObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Updated objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.updatedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Removed objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.removedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        // The caption shown in the list is "New" plus the node name; the full text appears only
        // when the entry is selected.
        addItem(new UpdateItem("New " + node.getName(), sb.toString()));
        logger.debug("NEW: " + node);
    }

    @Override
    public void onNodeChanged(NetworkNode node, TopologyUpdate update) {
        StringBuilder sb = new StringBuilder();
        sb.append("CHANGED:" + node.toString() + "\n");
        sb.append("\n");
        sb.append("New objects:\n");
        LinkedHashSet<TopologyObject> objects = new LinkedHashSet<TopologyObject>(update.newObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Updated objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.updatedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Removed objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.removedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        addItem(new UpdateItem("Updated " + node.getName(), sb.toString()));
        logger.debug("UPDATE: " + node);
    }

    @Override
    public void onNodeLeft(NetworkNode node, TopologyUpdate update) {
        StringBuilder sb = new StringBuilder();
        sb.append("LEFT:" + node.toString() + "\n");
        sb.append("\n");
        sb.append("New objects:\n");
        LinkedHashSet<TopologyObject> objects = new LinkedHashSet<TopologyObject>(update.newObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Updated objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.updatedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Removed objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.removedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        addItem(new UpdateItem("Left " + node.getName(), sb.toString()));
        logger.debug("LEFT: " + node);
    }

    @Override
    public void update(TopologyUpdate update) {
        StringBuilder sb = new StringBuilder();
        sb.append("TOPOLOGY UPDATE\n");
        sb.append("\n");
        sb.append("New objects:\n");
        LinkedHashSet<TopologyObject> objects = new LinkedHashSet<TopologyObject>(update.newObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Updated objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.updatedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        sb.append("Removed objects:\n");
        objects = new LinkedHashSet<TopologyObject>(update.removedObjects);
        for (TopologyObject obj : objects) {
            sb.append("  " + obj + "\n");
        }
        addItem(new UpdateItem("Topology update", sb.toString()));
    }

    /**
     * One list entry: a numbered caption for the list and a stamped text block for the detail
     * area.
     */
    private class UpdateItem {

        private final String caption;
        private final String text;

        public UpdateItem(String caption, String text) {
            // With cnt at 2, a caption of "Topology update" becomes "2: Topology update", and cnt
            // moves on to 3.
            this.caption = (cnt++) + ": " + caption;
            // An entry created 2500 ms after the frame begins with "[2500]" on its own line, then
            // the formatted text.
            this.text = "[" + (System.currentTimeMillis() - initTime) + "]\n" + text;
        }

        @Override
        public String toString() {
            // JList's default renderer draws each element from toString, so this caption is what
            // the list shows.
            return caption;
        }

        public String getText() {
            return text;
        }
    }
    /**
     * Appended by addItem on the thread that delivers callbacks, and read on the event dispatch
     * thread when updateList builds a new list model; both go through the list's own lock.
     */
    private final List<UpdateItem> updates = Collections.synchronizedList(new LinkedList<UpdateItem>());
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane2;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JButton refreshButton;
    private javax.swing.JTextArea snapshotTextArea;
    private javax.swing.JList updateList;
    private javax.swing.JTextArea updateTextArea;
    // End of variables declaration//GEN-END:variables
    private final Core core;

    /**
     * Only builds the components; the frame receives callbacks once someone passes it to the
     * aggregator's addListener.
     */
    public TopologyListenerFrame(Core core) {
        this.core = core;
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new javax.swing.JLabel();
        jScrollPane1 = new javax.swing.JScrollPane();
        updateList = new javax.swing.JList();
        jScrollPane2 = new javax.swing.JScrollPane();
        updateTextArea = new javax.swing.JTextArea();
        jScrollPane3 = new javax.swing.JScrollPane();
        snapshotTextArea = new javax.swing.JTextArea();
        jLabel1 = new javax.swing.JLabel();
        refreshButton = new javax.swing.JButton();

        jLabel2.setText("jLabel2");

        // Closing this window ends the whole JVM, not just the frame.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Topology updates");

        // Placeholder model, replaced by the first updateList call, which runs after the first
        // callback.
        updateList.setModel(new javax.swing.AbstractListModel() {
            String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4", "Item 5" };
            public int getSize() { return strings.length; }
            public Object getElementAt(int i) { return strings[i]; }
        });
        // Any selection change, including the one caused by replacing the model, refreshes the
        // detail text area.
        updateList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                updateListValueChanged(evt);
            }
        });
        jScrollPane1.setViewportView(updateList);

        updateTextArea.setColumns(20);
        updateTextArea.setRows(5);
        jScrollPane2.setViewportView(updateTextArea);

        snapshotTextArea.setColumns(20);
        snapshotTextArea.setRows(5);
        jScrollPane3.setViewportView(snapshotTextArea);

        jLabel1.setText("Update:");

        refreshButton.setText("refresh snapshot");
        refreshButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                refreshButtonActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 197, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, javax.swing.GroupLayout.DEFAULT_SIZE, 564, Short.MAX_VALUE)
                    .addComponent(jScrollPane3)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addComponent(refreshButton, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, javax.swing.GroupLayout.PREFERRED_SIZE, 279, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 236, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(refreshButton))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void updateListValueChanged(javax.swing.event.ListSelectionEvent evt) {//GEN-FIRST:event_updateListValueChanged
        updateView();
    }//GEN-LAST:event_updateListValueChanged

    private void refreshButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_refreshButtonActionPerformed
        // getSnapshot suspends the calling thread, here the event dispatch thread, until the
        // aggregator's updater thread answers, so the window stays frozen while it waits.
        Topology topology = TopologyAggregator.getInstance(core).getSnapshot();
        StringBuilder sb = new StringBuilder();
        sb.append("Nodes:\n");
        for (NetworkNode node : topology.getNodes()) {
            sb.append("  " + node + "\n");
        }
        sb.append("Objects:\n");
        for (TopologyObject obj : topology.getTopologyObjects()) {
            sb.append("  " + obj + "\n");
        }
        // Only the snapshot area changes; the update list and its selected entry are left as they
        // are.
        snapshotTextArea.setText(sb.toString());
    }//GEN-LAST:event_refreshButtonActionPerformed

    /**
     * Called from the listener callbacks; storing the entry and redrawing the list are split so
     * the list itself is only touched on the event dispatch thread.
     */
    void addItem(UpdateItem item) {
        updates.add(item);
        updateList();
    }

    void updateList() {
        // Swing components must be changed on the event dispatch thread, and the callbacks arrive
        // on the aggregator's own thread, so the rebuild is queued.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The selection is read before setModel, since replacing the model drops it, and
                // is restored afterwards.
                final UpdateItem selected = (UpdateItem) updateList.getSelectedValue();
                updateList.setModel(new AbstractListModel() {

                    // Copying under the synchronized list's lock gives this model a fixed view, so
                    // entries added later do not change its size under JList; they show up in the
                    // next model.
                    final List<UpdateItem> keys = new ArrayList<UpdateItem>(updates);

                    @Override
                    public int getSize() {
                        return keys.size();
                    }

                    @Override
                    public Object getElementAt(int i) {
                        return keys.get(i);
                    }
                });
                // false keeps the view from scrolling to the restored entry, so new arrivals do
                // not move the list.
                updateList.setSelectedValue(selected, false);
            }
        });
    }

    /**
     * Queued like updateList so it reads the selection after any pending model replacement has
     * run.
     */
    void updateView() {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                UpdateItem item = (UpdateItem) updateList.getSelectedValue();
                // With no selection, for instance before anything is picked, the area shows a
                // fixed message.
                final String text = item == null ? "NO UPDATE SELECTED" : item.text;
                updateTextArea.setText(text);
            }
        });
    }

    /**
     * Opens the window and registers it with the core's aggregator, returning the frame, or null
     * when the local node's "gui" property is absent or false, or when building the frame failed.
     */
    public static JFrame attachTopologyUpdateListener(final Core core) {
        NetworkNode localNode = core.getLocalNode();
        if (localNode.getProperty("gui") == null || !(Boolean) localNode.getProperty("gui")) {
            logger.warn("GUI is not enabled for node " + core.getLocalNode().getName() + ": " + localNode.getProperty("gui"));
            return null;
        }
        // The frame is built on the event dispatch thread; ref carries it back to this thread and
        // finished tells an interrupted caller when that work is over.
        final AtomicReference<TopologyListenerFrame> ref = new AtomicReference<TopologyListenerFrame>();
        final AtomicBoolean finished = new AtomicBoolean(false);
        Runnable runnable = new Runnable() {

            @Override
            public void run() {
                TopologyListenerFrame frame = null;
                // ref is set only after setVisible and the log line succeed, so a null ref after
                // this block means creation failed.
                try {
                    frame = new TopologyListenerFrame(core);
                    frame.setVisible(true);
                    logger.debug("Topology logger frame initialized and running");
                    ref.set(frame);
                } catch (Exception ex) {
                    // A frame that was built but whose setup then threw is disposed, and the
                    // exception is dropped, so the method returns null.
                    if (ref.get() == null && frame != null) {
                        frame.dispose();
                    }
                } finally {
                    // Set in finally so the polling loop below ends whether creation succeeded or
                    // not.
                    finished.set(true);
                }
            }
        };
        // invokeAndWait cannot be called from the event dispatch thread itself, so on that thread
        // the work runs directly.
        if (EventQueue.isDispatchThread()) {
            runnable.run();
        } else {
            try {
                EventQueue.invokeAndWait(runnable);
            } catch (InterruptedException ex) {
                logger.debug("Interrupted while waiting for EventDispatch thread to create UniverseControlPanel frame. Waiting for EventQueue result");
                // Polls every 100 ms until the runnable has finished, ignoring further interrupts,
                // so ref holds the final outcome before it is read.
                while (true) {
                    try {
                        if (finished.get()) {
                            break;
                        }
                        TimeUnit.MILLISECONDS.sleep(100);
                    } catch (InterruptedException ex2) {
                    }
                }
                // The interrupt flag is restored, and the frame is added as an aggregator listener
                // below like on the other path.
                Thread.currentThread().interrupt();
            } catch (InvocationTargetException ex) {
                logger.error("Creating new frame threw unexpected exception " + ex.getCause(), ex.getCause());
                // Runtime causes are rethrown as they are; any other cause is reported as a
                // NullPointerException carrying the cause's text.
                if (ex.getCause() instanceof RuntimeException) {
                    throw (RuntimeException) ex.getCause();
                } else {
                    throw new NullPointerException("Creating new UniverseControlPanel frame threw unexpected " + ex.getCause());
                }
            }
        }
        // Registration happens only after the frame exists, so its init callback never reaches a
        // half-built window.
        if (ref.get() != null) {
            TopologyAggregator aggregator = TopologyAggregator.getInstance(core);
            aggregator.addListener(ref.get());
        }
        return ref.get();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws InterruptedException, InvocationTargetException, IOException {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel.
         */
        try {
            // Picks Nimbus when it is installed; otherwise the default look and feel stays, and
            // the failures below are only logged.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(TopologyListenerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(TopologyListenerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(TopologyListenerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(TopologyListenerFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>
        final AtomicReference<TopologyListenerFrame> frame = new AtomicReference<TopologyListenerFrame>();

        final Core core = ellatix.Main.startEllaTix();
        // invokeAndWait returns only after the frame is set, so frame.get() below is never null.
        EventQueue.invokeAndWait(new Runnable() {

            @Override
            public void run() {
                frame.set(new TopologyListenerFrame(core));
                frame.get().setVisible(true);
            }
        });
        // Asking for the aggregator starts its updater thread and message listening for this core
        // if that has not happened yet.
        TopologyAggregator aggregator = TopologyAggregator.getInstance(core);
        ellatix.tools.Main.startControlFrame(core);
        // The frame is registered last, after the control frame is started, so its first callback
        // arrives once the window is already visible.
        aggregator.addListener(frame.get());
    }
}
