/*
 * Builds the producer's choice of configuration as a column of radio buttons: one per JSON object
 * in the "presets" and "history" arrays of outer.options.getPresets(), each group under a heading,
 * followed by a custom choice. The constructor reads options under outer.dataLock and stacks the
 * components top to bottom with a SpringLayout, and init() must then be called to select the first
 * radio and put all radios into one ButtonGroup. Choosing the custom radio runs check(true), which
 * shows capture-device panels for video and audio and an advanced panel under it. get() returns
 * the selected preset's node, or for the custom choice the advanced settings with the chosen video
 * and audio strings written in.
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

class ProducerConfigPanel extends StartApplicationPanel.ApplicationConfigPanel{

    /**
     * Radio for one stored configuration; its listener runs on every item event, whether the radio
     * is being selected or deselected.
     */
    private class MyRadio extends JRadioButton{
        ObjectNode config;

        MyRadio(String label, final String name, final ObjectNode config) {
            this.config = config;
            setText(label);
            addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    // Puts the radio's name alone into the name field's default text; the custom
                    // radio's name is empty, so choosing it gives an empty default.
                    outer.nameField.setDefaultText(name);
                }
                
            });
        }

        /**
         * The label is also used as the name.
         */
        MyRadio(String label, ObjectNode config) {
            this(label, label, config);
        }

        /**
         * Hands back the stored node itself, so edits by the caller reach the preset node held
         * here.
         */
        public ObjectNode getConfig(){
            return config;
        }
    }

    /**
     * Always the last radio; get() checks it before the others and reads the extra panels instead,
     * so its getConfig() is never reached through get().
     */
    private class CustomMyRadio extends MyRadio{
        ObjectNode template;

        public CustomMyRadio(ObjectNode template) {
            // Empty name and null config.
            super("Custom configuration", "", null);
        }

        @Override
        public ObjectNode getConfig() {
            throw new UnsupportedOperationException("Not supported");
        }
    }
    
    private final StartProducerPanel outer;

    /**
     * Radios join this group only in init(); until then several could be selected at once.
     */
    final ButtonGroup radioGroup = new ButtonGroup();
    /**
     * Display order of the column: headings, blank spacer labels and radios, ending with the
     * custom radio.
     */
    final LinkedList < JComponent > components = new LinkedList<>();
    final LinkedList<MyRadio> radioButtons = new LinkedList<>();
    final SpringLayout layout = new SpringLayout();
    final CustomMyRadio customRadio;
    final CheckedRadioPanel videoPanel;
    final CheckedRadioPanel audioPanel;
    final CheckedProducerPropertiesPanel advancedPanel;
    /**
     * Records whether the extra panels are currently shown, so check() can ignore a call that
     * changes nothing.
     */
    private boolean configChecked = false;
    private ObjectNode factoryTemplate;
    
    protected ProducerConfigPanel(StartProducerPanel outer) {
        this.outer = outer;
        // outer.options is read only while holding outer.dataLock.
        synchronized (outer.dataLock){
            if (outer.options == null){
                throw new NullPointerException("Options are not set");
            }
            // create preset buttons
            ArrayNode presets = (ArrayNode) outer.options.getPresets().get("presets");
            // A heading and a blank spacer label appear only for a present, non-empty array.
            if (presets != null && presets.size() != 0){
                components.add(new JLabel("Presets"));
                for (JsonNode jNode:presets){
                    // Non-object entries are skipped; an object lacking "name" gives a null from
                    // get("name") and asText() throws.
                    if (jNode instanceof ObjectNode){
                        ObjectNode preset = (ObjectNode) jNode;
                        // adjust name
                        String label = preset.get("name").asText();
                        // This strips the name from this copy of the presets, so returned configs
                        // have no "name".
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
            // History objects are turned into radios the same way as presets, under a "History"
            // heading.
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
            // Always added last, so it is the bottom component used by the constructor and by
            // check(false) for the panel's bottom edge.
            components.add(customRadio);
            radioButtons.add(customRadio);
            
            //configure all video/audio check lists
            Capabilities capabilities = outer.options.getCapabilities();
            
            CheckedRadioPanel crPanel =null;
            try {
                LinkedHashMap<String,String> videoOptions = new LinkedHashMap<>();
                // Entries of "Capturers" are split at ';', the second part used as the key and the
                // first as the value, so "x;y" maps "y" to "x"; an entry with no ';' throws
                // ArrayIndexOutOfBoundsException, and list order is kept by the LinkedHashMap.
                for (String capability:capabilities.getCapabilities().get("Capturers")){
                    videoOptions.put(capability.split(";")[1],capability.split(";")[0]);
                }
                crPanel = new CheckedRadioPanel("Video", videoOptions, false, outer, "testcard");
            } catch (IOException ex) {
                // no capabilities available, offer no options
                crPanel = new CheckedRadioPanel("Video", Collections.EMPTY_MAP, false, outer, "testcard");
            }
            // The local crPanel lets the final field be set once whichever branch ran.
            videoPanel = crPanel;
            
            try {
                LinkedHashMap<String,String> audioOptions = new LinkedHashMap<>();
                // "Audio capturers" entries are split the same way; on IOException the audio panel
                // gets an empty map.
                for (String capability:capabilities.getCapabilities().get("Audio capturers")){
                    audioOptions.put(capability.split(";")[1],capability.split(";")[0]);
                }
                crPanel = new CheckedRadioPanel("Audio", audioOptions, false, outer, "testcard");
            } catch (IOException ex) {
                crPanel = new CheckedRadioPanel("Audio", Collections.EMPTY_MAP, false, outer, "testcard");
            }
            audioPanel = crPanel;
            
            // create advanced panel
            advancedPanel = new CheckedProducerPropertiesPanel("Advanced", outer.options.getTemplate(), false, outer);
            
            // add a listeners
            customRadio.addItemListener(new ItemListener(){
                @Override
                public void itemStateChanged(ItemEvent evt) {
                    // Follows the custom radio's state on both selection and deselection, so
                    // picking any other radio hides the extra panels.
                    check(customRadio.isSelected());
                }
            });
        }
        
        setLayout(layout);
        
        Iterator<JComponent> it = components.iterator();
        
        // The custom radio guarantees components is not empty, so this next() always finds a
        // component.
        JComponent c0 = it.next();
        
        add(c0);
        layout.putConstraint(SpringLayout.NORTH, c0, 0, SpringLayout.NORTH, this);
        layout.putConstraint(SpringLayout.WEST, c0, 0, SpringLayout.WEST, this);
        
        while(it.hasNext()){
            JComponent c = it.next();
            // Each component is placed directly under the previous one, with no gap, at the left
            // edge.
            layout.putConstraint(SpringLayout.NORTH, c, 0, SpringLayout.SOUTH, c0);
            layout.putConstraint(SpringLayout.WEST, c, 0, SpringLayout.WEST, this);

            add(c);
            c0 = c;
        }

        // The panel ends 5 px below its last component.
        layout.putConstraint(SpringLayout.SOUTH, this, 5, SpringLayout.SOUTH, c0);

    }

    @Override
    public void check(boolean checked) {
        // Guards against adding the panels and their constraints a second time.
        if (configChecked == checked){
            return;
        }
        if(checked){
            add(videoPanel);
            add(audioPanel);
            add(advancedPanel);
            // Panels are stacked under the custom radio with 5 px side insets and 12 px between
            // them; the panel's bottom follows the advanced panel.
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
            // Dropping them from the layout as well as the container clears their constraints
            // before the bottom edge returns to the custom radio.
            remove(videoPanel);
            remove(audioPanel);
            remove(advancedPanel);
            layout.removeLayoutComponent(videoPanel);
            layout.removeLayoutComponent(audioPanel);
            layout.removeLayoutComponent(advancedPanel);
            layout.putConstraint(SpringLayout.SOUTH, this, 5, SpringLayout.SOUTH, customRadio);
        }
        configChecked = checked;
        // Revalidating the parent lets it react to this panel's new height.
        outer.revalidate();
        outer.repaint();
    }
    
    public ProducerConfigPanel init(){
        // The first radio in display order is selected, which fires its listener; if that is the
        // custom radio, check(true) shows the extra panels.
        boolean selected = false;
        for (JComponent c:components){
            if (c instanceof MyRadio){
                if(!selected){
                    ((MyRadio) c).setSelected(true);
                    selected = true;
                }
                radioGroup.add((MyRadio) c);
                // Transparent, so the background behind the radios shows through.
                c.setOpaque(false);
            }
        }
        // Returns this, so it can be chained after the constructor.
        return this;
    }

    public ObjectNode get() {
        // Advanced settings are the base; "video" and "audio" are replaced only by non-null
        // strings from their panels.
        if (customRadio.isSelected()){
            //overwrite any video and audio values set in settings with selected values
            ObjectNode ret = advancedPanel.get();
            
            String videoString = videoPanel.get();
            String audioString = audioPanel.get();

            if (videoString != null) ret.put("video", videoString);
            if (audioString != null) ret.put("audio", audioString);
            
            return ret;
        }
        // Otherwise the node of the first selected radio in display order is returned.
        for (JComponent c:components){
            if (c instanceof MyRadio){
                if (((MyRadio) c).isSelected()) return ((MyRadio) c).getConfig();
            }
        }
        // Thrown when nothing is selected, as before init() has run.
        throw new IllegalStateException("No configuration selected");
    }
}
