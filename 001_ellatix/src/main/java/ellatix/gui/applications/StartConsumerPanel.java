package ellatix.gui.applications;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.NetworkNode;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;
import ellatix.monitoring.TopologyAggregator;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Starts a consumer on a node for one of the contents the producers of the universe provide.
 */
public class StartConsumerPanel extends StartApplicationPanel {

    /**
     * No producer in the universe provides a content.
     */
    public static class NoAvailableContentException extends Exception {

        public NoAvailableContentException(String message) {
            super(message);
        }
    }

    /**
     * One radio button per content, the first one selected.
     */
    class ContentPanel extends JPanel {

        private final Map<String, JRadioButton> radios = new LinkedHashMap<>();

        ContentPanel(Iterable<String> contents) {
            setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
            add(new JLabel("Content"));
            ButtonGroup group = new ButtonGroup();
            for (String content : contents) {
                // The first content gets the selected button because radios is still empty then.
                // Since init passes a TreeSet, that is the alphabetically first content. The
                // button is created selected before its listener is attached, so this initial
                // selection fires no event.
                JRadioButton radio = new JRadioButton(content, radios.isEmpty());
                radio.addItemListener(new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent evt) {
                        // The default name follows the selection as preset name, colon, content.
                        // For example, preset "hd" and content "cam1" give "hd:cam1". Both the
                        // select and the deselect events reach this listener.
                        nameField.setDefaultText(defaultName + ":" + get());
                    }
                });
                group.add(radio);
                radios.put(content, radio);
                add(radio);
            }
        }

        /**
         * @return the selected content
         */
        String get() {
            for (Map.Entry<String, JRadioButton> e : radios.entrySet()) {
                if (e.getValue().isSelected()) {
                    return e.getKey();
                }
            }
            // Reached only if no button is selected. After init at least one content exists and
            // the first is selected.
            return null;
        }
    }

    /** Name of the chosen preset, the first part of the default application name. */
    String defaultName = "";
    ContentPanel contentPanel;

    public StartConsumerPanel(MainFrame main, NetworkNode node) {
        super(main, node, Definitions.CONSUMER_FACTORY_NAME, "Start consumer");
    }

    /**
     * Lists the contents provided in the universe and starts loading the options from the node.
     *
     * @throws NoAvailableContentException if no producer provides any content
     */
    public StartConsumerPanel init() throws NoAvailableContentException {
        // A TreeSet merges a content offered by several producers into one entry and sorts the
        // entries for the buttons.
        TreeSet<String> contents = new TreeSet<>();
        for (NetworkNode n : TopologyAggregator.getInstance(main.getCore()).getSnapshot().getNodes()) {
            for (MediaApplication app : n.getApplications()) {
                if (app instanceof ProducerApplication) {
                    contents.add(((ProducerApplication) app).getProvidedContentDescriptor());
                }
            }
        }
        // Thrown before any row is added, so the panel stays without a content choice.
        if (contents.isEmpty()) {
            throw new NoAvailableContentException("No producers available");
        }
        contentPanel = new ContentPanel(contents);
        addRow(contentPanel, 10);
        loadOptions();
        return this;
    }

    @Override
    ApplicationConfigPanel newConfigPanel() {
        return new ConsumerConfigPanel(this).init();
    }

    @Override
    ObjectNode getConfig() {
        ObjectNode config = super.getConfig();
        // The content of the selected button, which after init is at least the initially selected
        // first one.
        config.put("content", contentPanel.get());
        return config;
    }
}
