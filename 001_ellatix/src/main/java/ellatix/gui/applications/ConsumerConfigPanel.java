/*
 * Builds the consumer's choice of configuration as a column of radio buttons: one per JSON object
 * in the "presets" and "history" arrays of outer.options.getPresets(), each group under its own
 * heading, and then a final custom choice. The constructor reads options while holding
 * outer.dataLock and stacks every component with a SpringLayout. init() must be called next; it
 * selects the first radio and joins all radios into one ButtonGroup. Selecting the custom radio
 * calls check(true), which inserts video, audio and advanced panels below it, and deselecting it
 * removes them again. get() returns either the selected preset's node or the advanced settings
 * with any chosen video and audio strings written in.
 */
package ellatix.gui.applications;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.ultragrid.Capabilities;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;

class ConsumerConfigPanel extends StartApplicationPanel.ApplicationConfigPanel{

    /**
     * Radio for one stored configuration; it keeps the configuration node, and its listener runs
     * on every item event, deselection as well as selection.
     */
    private class MyRadio extends JRadioButton{
        ObjectNode config;

        MyRadio(String label, final String name, final ObjectNode config) {
            this.config = config;
            setText(label);
            addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    // Sets outer's default name to this radio's name and the name field's default
                    // text to the name, a colon and whatever outer.contentPanel.get() returns;
                    // with name "A" and a content value "B" the text becomes "A:B", and for the
                    // custom radio, whose name is empty, ":B".
                    outer.defaultName = name;
                    outer.nameField.setDefaultText(name + ":" +
                            outer.contentPanel.get());
                }
                
            });
        }

        /**
         * The label doubles as the name.
         */
        MyRadio(String label, ObjectNode config) {
            this(label, label, config);
        }

        /**
         * Returns the very node the radio was built with, so a caller that changes it changes the
         * node held here.
         */
        public ObjectNode getConfig(){
            return config;
        }
    }

    /**
     * Always the last radio; get() reads the extra panels whenever it is selected and checks it
     * before any other radio, so its getConfig() is never reached through get().
     */
    private class CustomMyRadio extends MyRadio{
        ObjectNode template;

        public CustomMyRadio(ObjectNode template) {
            // Empty name and null config: selecting it makes the default name empty.
            super("Custom configuration", "", null);
        }

        @Override
        public ObjectNode getConfig() {
            throw new UnsupportedOperationException("Not supported");
        }
    }
    
    private final StartConsumerPanel outer;

    /**
     * Filled by init(), not the constructor, so the radios are not mutually exclusive until init()
     * has run.
     */
    final ButtonGroup radioGroup = new ButtonGroup();
    /**
     * Everything in the column in display order: headings, blank spacer labels and radios; the
     * custom radio is always the last entry.
     */
    final LinkedList < JComponent > components = new LinkedList<>();
    final LinkedList<MyRadio> radioButtons = new LinkedList<>();
    final SpringLayout layout = new SpringLayout();
    final CustomMyRadio customRadio;
    final CheckedRadioPanel videoPanel;
    final CheckedRadioPanel audioPanel;
    final CheckedConsumerPropertiesPanel advancedPanel;
    /**
     * True while the video, audio and advanced panels are shown under the custom radio; check()
     * compares against it, so calling it twice with the same value does nothing.
     */
    private boolean configChecked = false;
    
    ConsumerConfigPanel(final StartConsumerPanel outer) {
        this.outer = outer;
        // Every read of outer.options in the constructor happens while holding outer.dataLock.
        synchronized (outer.dataLock){
            if (outer.options == null){
                throw new NullPointerException("Options are not set");
            }
            // create preset buttons
            ArrayNode presets = (ArrayNode) outer.options.getPresets().get("presets");
            // The heading and the trailing blank spacer label are added only when the array exists
            // and has at least one entry.
            if (presets != null && presets.size() != 0){
                components.add(new JLabel("Presets"));
                for (JsonNode jNode:presets){
                    // Entries that are not JSON objects are skipped; an object without a "name"
                    // key makes get("name") return null, and asText() then throws.
                    if (jNode instanceof ObjectNode){
                        ObjectNode preset = (ObjectNode) jNode;
                        // adjust name
                        String label = preset.get("name").asText();
                        // This removes the name key from this copy of the presets, so the config
                        // returned later carries no "name".
                        preset.remove("name");
                        MyRadio radio = new MyRadio(label, preset);
                        components.add(radio);
                        radioButtons.add(radio);
                    }
                }
                components.add(new JLabel(" "));
            }
            // create history buttons
            ArrayNode history = (ArrayNode) outer.options.getPresets().get("history");
            // History entries are handled exactly like presets, under a "History" heading, with
            // their "name" key removed in the same way.
            if (history != null && history.size() != 0){
                components.add(new JLabel("History"));
                for (JsonNode jNode:history){
                    if (jNode instanceof ObjectNode){
                        ObjectNode preset = (ObjectNode) jNode;
                        // adjust name
                        String label = preset.get("name").asText();
                        preset.remove("name");
                        MyRadio radio = new MyRadio(label, preset);
                        components.add(radio);
                        radioButtons.add(radio);
                    }
                }
                components.add(new JLabel(" "));
            }
            // create a custom configuration button
            customRadio = new CustomMyRadio(outer.options.getTemplate());
            customRadio.setToolTipText("<html>Opens list of available configuration options and provides<br>"
                    + "advanced configuration of the new producer");
            // Added after presets and history, so it is the bottom component that both the
            // constructor and check(false) anchor the panel's bottom edge to.
            components.add(customRadio);
            radioButtons.add(customRadio);
            
            //configure all video/audio check lists
            Capabilities capabilities = outer.options.getCapabilities();
            
            CheckedRadioPanel crPanel =null;
            try {
                LinkedHashMap<String,String> videoOptions = new LinkedHashMap<>();
                // Each "Displays" entry is split at ';': the second part becomes the key and the
                // first the value, so "x;y" maps "y" to "x". An entry without ';' throws
                // ArrayIndexOutOfBoundsException; the LinkedHashMap keeps list order, and a
                // repeated key keeps its first position with the last value.
                for (String capability:capabilities.getCapabilities().get("Displays")){
                    videoOptions.put(capability.split(";")[1],capability.split(";")[0]);
                }
                crPanel = new CheckedRadioPanel("Video", videoOptions, false, outer, "gl");
            } catch (IOException ex) {
                // no capabilities available, offer no options
                crPanel = new CheckedRadioPanel("Video", Collections.EMPTY_MAP, false, outer, "gl");
            }
            // crPanel is a local so that the final field is assigned exactly once, whichever
            // branch ran.
            videoPanel = crPanel;
            
            try {
                LinkedHashMap<String,String> audioOptions = new LinkedHashMap<>();
                // Audio choices come from the "Audio playback" list, split the same way; an
                // IOException again leaves the panel with an empty map.
                for (String capability:capabilities.getCapabilities().get("Audio playback")){
                    audioOptions.put(capability.split(";")[1],capability.split(";")[0]);
                }
                crPanel = new CheckedRadioPanel("Audio", audioOptions, false, outer, "");
            } catch (IOException ex) {
                crPanel = new CheckedRadioPanel("Audio", Collections.EMPTY_MAP, false, outer, "");
            }
            audioPanel = crPanel;
            
            // create advanced panel
            advancedPanel = new CheckedConsumerPropertiesPanel("Advanced", outer.options.getTemplate(), false, outer);
            
            // add a listeners
            customRadio.addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    // Runs on both selection and deselection, so the extra panels follow the
                    // custom radio's state; deselection happens when another radio in the group is
                    // chosen.
                    check(customRadio.isSelected());
                }
            });
        }
        
        setLayout(layout);
        
        Iterator<JComponent> it = components.iterator();
        
        // components always holds at least the custom radio, so this first next() cannot fail.
        JComponent c0 = it.next();
        
        add(c0);
        layout.putConstraint(SpringLayout.NORTH, c0, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.WEST, c0, 0, SpringLayout.WEST, this);
        
        while(it.hasNext()){
            JComponent c = it.next();
            // Each component's top sits at the previous one's bottom with no gap, all aligned to
            // the left edge.
            layout.putConstraint(SpringLayout.NORTH, c, 0, SpringLayout.SOUTH, c0);
            layout.putConstraint(SpringLayout.WEST, c, 0, SpringLayout.WEST, this);

            add(c);
            c0 = c;
        }

        // The panel's bottom lies 5 px below the last component, which gives the panel its height.
        layout.putConstraint(SpringLayout.SOUTH, this, 5, SpringLayout.SOUTH, c0);

    }

    @Override
    public void check(boolean checked) {
        // Without this guard a second check(true) would add the panels and their constraints
        // again.
        if (configChecked == checked){
            return;
        }
        if(checked){
            add(videoPanel);
            add(audioPanel);
            add(advancedPanel);
            // The panels go below the custom radio, inset 5 px on each side and 12 px apart, and
            // the panel's bottom moves to 5 px under the advanced panel.
            layout.putConstraint(SpringLayout.NORTH, videoPanel, 5, SpringLayout.SOUTH, customRadio);
            layout.putConstraint(SpringLayout.WEST, videoPanel, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, videoPanel, -5, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.NORTH, audioPanel, 12, SpringLayout.SOUTH, videoPanel);
            layout.putConstraint(SpringLayout.WEST, audioPanel, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, audioPanel, -5, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.NORTH, advancedPanel, 12, SpringLayout.SOUTH, audioPanel);
            layout.putConstraint(SpringLayout.WEST, advancedPanel, 5, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.EAST, advancedPanel, -5, SpringLayout.EAST, this);
            layout.putConstraint(SpringLayout.SOUTH, this, 5, SpringLayout.SOUTH, advancedPanel);
        }
        else{
            // Removing them from both the container and the SpringLayout drops their old
            // constraints, so the next check(true) sets them afresh; the bottom edge returns to
            // the custom radio.
            remove(videoPanel);
            remove(audioPanel);
            remove(advancedPanel);
            layout.removeLayoutComponent(videoPanel);
            layout.removeLayoutComponent(audioPanel);
            layout.removeLayoutComponent(advancedPanel);
            layout.putConstraint(SpringLayout.SOUTH, this, 5, SpringLayout.SOUTH, customRadio);
        }
        configChecked = checked;
        // The parent is revalidated because this panel's height changed, and that changes the
        // parent's layout.
        outer.revalidate();
        outer.repaint();
    }
    
    public ConsumerConfigPanel init(){
        // Selects the first radio in display order: the first preset if there is one, else the
        // first history entry, else the custom radio. Selecting fires its listener, so the default
        // name is set, and for the custom radio check(true) runs.
        boolean selected = false;
        for (JComponent c:components){
            if (c instanceof MyRadio){
                if(!selected){
                    ((MyRadio) c).setSelected(true);
                    selected = true;
                }
                radioGroup.add((MyRadio) c);
                // Non-opaque, so the radios show the background behind them.
                c.setOpaque(false);
            }
        }
        // Returns this, so construction and init() can be chained.
        return this;
    }

    public ObjectNode get() {
        // Starts from the advanced panel's node and writes "video" and "audio" only when the panel
        // gives a non-null string; a null leaves whatever value the advanced settings hold.
        if (customRadio.isSelected()){
            //overwrite any video and audio values set in settings with selected values
            ObjectNode ret = advancedPanel.get();
            
            String videoString = videoPanel.get();
            String audioString = audioPanel.get();

            if (videoString != null) ret.put("video", videoString);
            if (audioString != null) ret.put("audio", audioString);
            
            return ret;
        }
        // Otherwise the first selected radio in display order supplies its stored node.
        for (JComponent c:components){
            if (c instanceof MyRadio){
                if (((MyRadio) c).isSelected()) return ((MyRadio) c).getConfig();
            }
        }
        // Reached when no radio is selected, for example when get() is called before init().
        throw new IllegalStateException("No configuration selected");
    }
}
