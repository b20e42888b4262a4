/*
 * Lays out a standalone form: a bold "Content" label beside a text field, a full-width start
 * button, and under them collapsible video, audio and properties sections, all placed with a
 * SpringLayout. Each section is a DropPanel, whose bold header checkbox adds or removes an empty
 * orange content panel and moves the section's bottom edge to match. The two concrete section
 * types return fixed numbers from redrawChoices() and null from getSelected(). main() sets the
 * Nimbus look and feel when installed and shows the form in a frame built on the event dispatch
 * thread.
 */
package ellatix.gui.applications;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;

public class ProducerPanel extends JPanel{

    /**
     * Collapsible section: a checkbox header with a horizontal line running from it to the right
     * edge, and contentPanel shown below the header only while the box is checked.
     */
    abstract static  class DropPanel extends JPanel{
        private final JCheckBox checkBox;
        private final JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        private final SpringLayout layout = new SpringLayout();
        protected final JPanel contentPanel = new JPanel();
        /**
         * Tracks whether contentPanel is currently added, so update() acts only on a real change.
         */
        private boolean isExpanded = false;
        public DropPanel(String header) {
            checkBox = new JCheckBox(header);
            initComponents();
        }

        private void initComponents() {
            setLayout(layout);
            
            add(checkBox);
            add(separator);
            // fontSizeNormal is an int, so Java widens it to float and picks deriveFont(int style,
            // float size).
            checkBox.setFont(checkBox.getFont().deriveFont(Font.BOLD, fontSizeNormal));
            
            layout.putConstraint(SpringLayout.WEST, checkBox, 0, SpringLayout.WEST, this);
            layout.putConstraint(SpringLayout.NORTH, checkBox, 0, SpringLayout.NORTH, this);
            
            // The line starts 5 px right of the checkbox, is centred on it vertically and reaches
            // the right edge.
            layout.putConstraint(SpringLayout.WEST, separator, 5, SpringLayout.EAST, checkBox);
            layout.putConstraint(SpringLayout.VERTICAL_CENTER, separator, 0, SpringLayout.VERTICAL_CENTER, checkBox);
            layout.putConstraint(SpringLayout.EAST, separator, 0, SpringLayout.EAST, this);

            // SpringLayout sets each child's bounds when it lays out, so this size lasts only
            // until the first layout; the width then comes from the WEST and EAST constraints set
            // in update().
            contentPanel.setSize(new Dimension(160, 100));
            contentPanel.setBackground(Color.ORANGE);

            
            // Collapsed, the section is exactly as tall as its checkbox.
            layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, checkBox);
            
            // A user click fires an ActionEvent, but a programmatic setSelected() does not, which
            // is why setSelected() below calls update() itself.
            checkBox.addActionListener(new ActionListener(){
                @Override
                public void actionPerformed(ActionEvent evt) {
                    update();
                }
            });
            
        }

        /**
         * Lets code open or close the section; update() runs directly because no ActionEvent
         * follows.
         */
        public void setSelected(boolean isSelected){
            checkBox.setSelected(isSelected);
            update();
        }
        
        private void update(){
            boolean isChecked = checkBox.isSelected();
            // Nothing to do when the box already matches the shown state; this also keeps
            // contentPanel from being added twice.
            if(isChecked == isExpanded) return;
            
            isExpanded = isChecked;
            
            if (isChecked){
                add(contentPanel);
                layout.putConstraint(SpringLayout.WEST, contentPanel, 5, SpringLayout.WEST, this);
                layout.putConstraint(SpringLayout.NORTH, contentPanel, 5, SpringLayout.SOUTH, checkBox);
                // The content is inset 5 px from the right edge, as from the left.
                layout.putConstraint(SpringLayout.EAST, contentPanel, -5, SpringLayout.EAST, this);

                // Expanded, the section's bottom follows the content panel's bottom.
                layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, contentPanel);
            }
            else{
                // The section's bottom goes back to the checkbox, so it shrinks to the header
                // again.
                remove(contentPanel);
                
                layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, checkBox);
            }
            
            // Revalidation is needed because adding or removing a child changes the section's
            // size.
            revalidate();
            repaint();
        }

        /**
         * Redraws all selection choices and returns
         * height required to display them
         */
        protected abstract int redrawChoices();

        /**
         * Gives the template chosen in the section; both subclasses return null.
         */
        protected abstract UgConfigTemplate getSelected();
    }

    /**
     * Section for one media kind; configItem keeps the key passed in, "video" or "audio" in this
     * form.
     */
    static class SelectionPanel extends DropPanel{

        private final String configItem;

        SelectionPanel(String caption, String configItem) {
            super(caption);
            
            // As with contentPanel, the parent's SpringLayout replaces this size when it lays out.
            setSize(250, 100);
            this.configItem = configItem;
        }

        @Override
        protected int redrawChoices() {
            // Fixed height of 20 with nothing drawn.
            return 20;
        }

        @Override
        protected UgConfigTemplate getSelected() {
            // No choice is ever reported.
            return null;
        }
    }

    static class PropertiesPanel extends DropPanel{

        PropertiesPanel() {
            super("Properties");
            setSize(250, 100);
        }

        @Override
        protected int redrawChoices() {
            // Fixed height of 40 with nothing drawn.
            return 40;
        }

        @Override
        protected UgConfigTemplate getSelected() {
            return null;
        }
        
        
    }

    /**
     * Both sizes are 14, so headers, label and button share one point size.
     */
    private static final int fontSizeLarge = 14;
    private static final int fontSizeNormal = 14;

    private final StartProducerPanel startPanel;
    private final JTextField appNameField;
    private final JButton startButton;
    private final SelectionPanel videoPanel;
    private final SelectionPanel audioPanel;
    private final PropertiesPanel propertiesPanel;
    private final JLabel errorLabel;
    private final JLabel appNameLabel;
    private final SpringLayout layout;
    
    /**
     * The constructor only stores startPanel, so main() can pass null.
     */
    public ProducerPanel(StartProducerPanel startPanel) {
        this.startPanel = startPanel;
        appNameField = new JTextField();
        errorLabel = new JLabel();
        appNameLabel = new JLabel("Content");
        startButton = new JButton("Start application");
        videoPanel = new SelectionPanel("Video", "video");
        audioPanel = new SelectionPanel("Audio", "audio");
        propertiesPanel = new PropertiesPanel();
        layout = new SpringLayout();
        initComponents();
    }

    private void initComponents() {
        Container c = this;
        c.setLayout(layout);
        
        c.add(appNameLabel);
        appNameLabel.setFont(appNameLabel.getFont().deriveFont(Font.BOLD, fontSizeLarge));
        c.add(appNameField);
        layout.putConstraint(SpringLayout.WEST, appNameLabel, 5, SpringLayout.WEST, c);
        // The label has no NORTH constraint; centring it on the field's vertical centre sets its
        // height position.
        layout.putConstraint(SpringLayout.VERTICAL_CENTER, appNameLabel, 0, SpringLayout.VERTICAL_CENTER, appNameField);
        layout.putConstraint(SpringLayout.WEST, appNameField, 5, SpringLayout.EAST, appNameLabel);
        layout.putConstraint(SpringLayout.NORTH, appNameField, 5, SpringLayout.NORTH, c);
        layout.putConstraint(SpringLayout.EAST, appNameField, -5, SpringLayout.EAST, c);
        
        startButton.setFont(startButton.getFont().deriveFont(Font.BOLD, fontSizeLarge));
        // The minimum size is set, but the button's width comes from the 10 px insets on both
        // sides.
        startButton.setMinimumSize(new Dimension(160, 30));
        c.add(startButton);
        layout.putConstraint(SpringLayout.WEST, startButton, 10, SpringLayout.WEST, c);
        layout.putConstraint(SpringLayout.EAST, startButton, -10, SpringLayout.EAST, c);
        layout.putConstraint(SpringLayout.NORTH, startButton, 10, SpringLayout.SOUTH, appNameField);
        
        c.add(videoPanel);
        layout.putConstraint(SpringLayout.WEST, videoPanel, 5, SpringLayout.WEST, c);
        layout.putConstraint(SpringLayout.EAST, videoPanel, -5, SpringLayout.EAST, c);
        // The sections follow below the button, each 10 px under the previous one and inset 5 px
        // from both sides.
        layout.putConstraint(SpringLayout.NORTH, videoPanel, 10, SpringLayout.SOUTH, startButton);
        
        c.add(audioPanel);
        layout.putConstraint(SpringLayout.WEST, audioPanel, 5, SpringLayout.WEST, c);
        layout.putConstraint(SpringLayout.EAST, audioPanel, -5, SpringLayout.EAST, c);
        layout.putConstraint(SpringLayout.NORTH, audioPanel, 10, SpringLayout.SOUTH, videoPanel);
 
        c.add(propertiesPanel);
        layout.putConstraint(SpringLayout.WEST, propertiesPanel, 5, SpringLayout.WEST, c);
        layout.putConstraint(SpringLayout.EAST, propertiesPanel, -5, SpringLayout.EAST, c);
        layout.putConstraint(SpringLayout.NORTH, propertiesPanel, 10, SpringLayout.SOUTH, audioPanel);
        // Pinning the properties section 5 px above the container's bottom makes it take whatever
        // height is left under the audio section.
        layout.putConstraint(SpringLayout.SOUTH, propertiesPanel, -5, SpringLayout.SOUTH, c);

        // main() sizes the frame from this value, so the form opens at 400 by 400.
        setMinimumSize(new Dimension(400, 400));
    }

    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
    /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // If no installed look and feel is named "Nimbus", the loop ends and the default
            // stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // Each failure is logged at SEVERE under the logger named after
            // ProducerSelectFrameTemplate; the form still opens.
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(ProducerSelectFrameTemplate.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Runs on the event dispatch thread, where Swing components should be created and
            // shown.
            @Override
            public void run() {
        // A null start panel is accepted because the constructor only stores it.
        ProducerPanel p = new ProducerPanel(null);
        JFrame f = new JFrame();
        f.setContentPane(p);
        // The frame opens at the panel's minimum size; closing it ends the program.
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The frame's size is the panel's minimum size, since the content pane's own minimum does
        // not size the frame.
        f.setSize(p.getMinimumSize());
        f.setVisible(true);
        f.repaint();
            }
        });
    }
}
