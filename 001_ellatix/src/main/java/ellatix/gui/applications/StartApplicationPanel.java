/*
 * Lets the user start an application of one factory on one node. The constructor lays the title
 * lines, a name row and a footer of Start, Cancel and status into one SpringLayout, with Start
 * disabled. loadOptions asks the node for its FactoryOptions in a SwingWorker; on arrival it
 * stores them, has the subclass build the config panel through newConfigPanel, adds that as a row
 * and enables Start. Start sends the panel's config plus the typed name to the node in the
 * background and shows the outcome on the status line.
 */
package ellatix.gui.applications;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.RequestResponseService;
import ellatix.gui.ComponentPanel;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;
import ellatix.monitoring.AgcObject;
import ellatix.tools.RemoteApplicationControl;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.log4j.Logger;

/**
 * Temporal panel of MainFrame that starts an application on a node: a name field, the choices
 * built from the factory options the node sends, and Start / Cancel buttons with a status line.
 * The node is asked for the options in the background; the config panel appears once they arrive.
 */
public abstract class StartApplicationPanel extends ComponentPanel {

    private static final Logger logger = Logger.getLogger(StartApplicationPanel.class);

    /**
     * Text field whose text follows the default set by {@link #setDefaultText} until the user edits
     * it; after that the user's text stays.
     */
    public static class AutoTextField extends JTextField {

        /**
         * Becomes true on the first insert or removal not made by setDefaultText and never resets.
         */
        private boolean edited = false;
        /**
         * Set only while setDefaultText runs, so the document events its setText fires do not
         * count as user edits.
         */
        private boolean settingDefault = false;

        public AutoTextField() {
            getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // Document events fire during setText itself, so the flag still holds the
                    // value setDefaultText gave it; for example, default "app1", then the user
                    // types "x", and a later default "app2" is ignored.
                    edited |= !settingDefault;
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    edited |= !settingDefault;
                }

                // Attribute changes, which a plain text field does not make from typing, never
                // count as edits.
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });
        }

        public void setDefaultText(String text) {
            if (edited) {
                return;
            }
            settingDefault = true;
            // The finally resets the flag even if setText throws; otherwise later user edits would
            // never mark the field edited.
            try {
                setText(text);
            } finally {
                settingDefault = false;
            }
        }
    }

    /**
     * The factory-specific part of the dialog.
     */
    abstract static class ApplicationConfigPanel extends JPanel {

        /**
         * Shows (true) or hides the custom configuration panels.
         */
        abstract void check(boolean checked);

        /**
         * @return the chosen application config
         */
        abstract ObjectNode get();
    }

    protected final NetworkNode node;
    private final String factoryName;
    final AutoTextField nameField = new AutoTextField();
    /** Guards options. */
    final Object dataLock = new Object();
    /** The node's options for the factory; null until they arrive. */
    FactoryOptions options = null;
    /**
     * Null until loadOptions succeeds; getConfig is reached only through Start, which is enabled
     * after this is set.
     */
    private ApplicationConfigPanel configPanel = null;
    private final SpringLayout layout = new SpringLayout();
    private final JButton startButton = new JButton("Start");
    private final JLabel statusLabel = new JLabel(" ");
    private final JPanel footer = new JPanel(new BorderLayout());
    /**
     * The newest row; the footer is pinned below it.
     */
    private JComponent lastRow = null;

    StartApplicationPanel(MainFrame main, NetworkNode node, String factoryName, String caption) {
        super(main, caption, node.getName());
        this.node = node;
        this.factoryName = factoryName;
        // The config panels relayout through the parent's SpringLayout, so the rows are placed
        // again in one.
        removeAll();
        setLayout(layout);
        // The title lines, removed above, are re-added as the first rows: the first flush with the
        // top, the rest 5 pixels apart.
        for (JComponent line : title) {
            addRow(line, lastRow == null ? 0 : 5);
        }
        JPanel nameRow = new JPanel(new BorderLayout(5, 0));
        nameRow.add(new JLabel("Name"), BorderLayout.WEST);
        nameRow.add(nameField, BorderLayout.CENTER);
        addRow(nameRow, 10);

        JPanel buttons = new JPanel();
        buttons.add(startButton);
        JButton cancelButton = new JButton("Cancel");
        buttons.add(cancelButton);
        footer.add(buttons, BorderLayout.CENTER);
        statusLabel.setOpaque(true);
        footer.add(statusLabel, BorderLayout.SOUTH);
        add(footer);
        // The footer spans the width with 5-pixel margins; its top is set by addRow.
        layout.putConstraint(SpringLayout.WEST, footer, 5, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, footer, -5, SpringLayout.EAST, this);

        // Enabled only when loadOptions succeeds.
        startButton.setEnabled(false);
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                start();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                StartApplicationPanel.this.main.discardTemporalPanel();
            }
        });
    }

    /**
     * Places the component below the previous row, across the panel, and the buttons below it.
     */
    void addRow(JComponent c, int gap) {
        add(c);
        if (lastRow == null) {
            layout.putConstraint(SpringLayout.NORTH, c, gap, SpringLayout.NORTH, this);
        } else {
            // Each row hangs gap pixels below the previous one, so rows stack in call order.
            layout.putConstraint(SpringLayout.NORTH, c, gap, SpringLayout.SOUTH, lastRow);
        }
        layout.putConstraint(SpringLayout.WEST, c, 5, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.EAST, c, -5, SpringLayout.EAST, this);
        lastRow = c;
        // Calling putConstraint on the same edge replaces the earlier one, so the footer always
        // follows the newest row; after title, name and config rows it sits 10 pixels below the
        // config panel.
        layout.putConstraint(SpringLayout.NORTH, footer, 10, SpringLayout.SOUTH, c);
    }

    ApplicationConfigPanel getConfigPanel() {
        return configPanel;
    }

    /**
     * Builds the config panel from the options; called on the EDT once they arrived.
     */
    abstract ApplicationConfigPanel newConfigPanel();

    /**
     * @return the config to start, without its name
     */
    ObjectNode getConfig() {
        // A copy, so adding "name" in start does not alter the panel's own node.
        return configPanel.get().deepCopy();
    }

    /**
     * Asks the node for the factory's options without blocking the caller.
     */
    void loadOptions() {
        setStatus(Definitions.DIALOG_PENDING_COLOR, Definitions.DIALOG_PENDING_BACKGROUND, "Loading options from " + node.getName());
        new SwingWorker<FactoryOptions, Void>() {
            @Override
            protected FactoryOptions doInBackground() throws Exception {
                EllaTixMessage request = EllaTixMessage.newInstance(Definitions.FACTORY_OPTIONS_REQUEST, factoryName);
                // Runs off the EDT; the request carries the factory name, goes to the node's UUID,
                // and the first content item of the answer is taken as the options.
                return (FactoryOptions) RequestResponseService.getInstance(main.getCore()).requestResponse(request, node.uuid).content[0];
            }

            @Override
            protected void done() {
                try {
                    // get rethrows any failure of the background step, wrapped in
                    // ExecutionException.
                    FactoryOptions loaded = get();
                    synchronized (dataLock) {
                        // Stored before newConfigPanel is called, since that builds from the
                        // options.
                        options = loaded;
                    }
                    configPanel = newConfigPanel();
                    // The config panel becomes a row below the name row, which moves the footer
                    // down.
                    addRow(configPanel, 10);
                    startButton.setEnabled(true);
                    setStatus(Definitions.DIALOG_OK_COLOR, Definitions.DIALOG_OK_BACKGROUND, "Options loaded from " + node.getName());
                } catch (InterruptedException | ExecutionException ex) {
                    failed("Failed to load options", ex);
                }
                // Runs after success and failure alike, as rows or status text may have changed.
                revalidate();
                repaint();
            }
        }.execute();
    }

    private void start() {
        // Read on the EDT before the worker starts, so later edits do not affect this start.
        final ObjectNode config = getConfig();
        // The name field's text replaces any "name" the config already holds.
        config.put("name", nameField.getText());
        // Disabled so a second click cannot start another copy; it comes back only on failure, and
        // stays disabled after a success.
        startButton.setEnabled(false);
        setStatus(Definitions.DIALOG_PENDING_COLOR, Definitions.DIALOG_PENDING_BACKGROUND, "Starting " + nameField.getText());
        new SwingWorker<MediaApplication, Void>() {
            @Override
            protected MediaApplication doInBackground() throws Exception {
                return RemoteApplicationControl.startRemoteApplicationAndWait(main.getCore(), node, config);
            }

            @Override
            protected void done() {
                try {
                    MediaApplication app = get();
                    setStatus(Definitions.DIALOG_OK_COLOR, Definitions.DIALOG_OK_BACKGROUND, "Started " + app.getName());
                    // The started application is handed to main.displayComponent.
                    main.displayComponent(app);
                } catch (InterruptedException | ExecutionException ex) {
                    // Uses the name from the config, that is, the field text at the time of the
                    // click.
                    failed("Failed to start " + config.path("name").asText(), ex);
                    startButton.setEnabled(true);
                }
            }
        }.execute();
    }

    private void failed(String what, Exception ex) {
        // Unwraps the failure of the background step; the log keeps this cause, including any
        // RemoteException around it.
        Throwable cause = ex instanceof ExecutionException ? ex.getCause() : ex;
        logger.warn(what + " at " + node.getName(), cause);
        // For the status line only, a RemoteException gives way to the exception it wraps.
        if (cause instanceof RemoteException && cause.getCause() != null) {
            cause = cause.getCause();
        }
        // A timeout reads, for example, "Failed to load options: nodeA did not answer"; any other
        // cause shows its class and message.
        String reason = cause instanceof TimeoutException ? node.getName() + " did not answer" : cause.toString();
        setStatus(Definitions.DIALOG_ERROR_COLOR, Definitions.DIALOG_ERROR_BACKGROUND, what + ": " + reason);
    }

    private void setStatus(Color color, Color background, String text) {
        statusLabel.setForeground(color);
        statusLabel.setBackground(background);
        // Wrapped in HTML so Swing renders it as HTML, which can wrap long text.
        statusLabel.setText("<html>" + text + "</html>");
    }

    @Override
    public Set<TopologyObject> filter(Set<TopologyObject> components) {
        HashSet<TopologyObject> ret = new HashSet<>();
        for (TopologyObject o : components) {
            if (o instanceof NetworkNode || o instanceof MediaApplication
                    || o instanceof NodeInterface || o instanceof AgcObject) {
                ret.add(o);
            }
        }
        return ret;
    }
}
