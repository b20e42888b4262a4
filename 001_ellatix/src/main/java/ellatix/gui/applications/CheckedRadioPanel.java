/*
 * Shows a bold check box that, when ticked, unfolds a column of radio buttons, one for each
 * predefined choice, followed by a custom radio button with a text field beside it. The
 * constructor maps each radio button to its value. check() adds the buttons to the panel and the
 * button group and chains them with SpringLayout constraints, or removes them again. get() turns
 * the selection into a string value. A main method shows the panel in a frame with three sample
 * choices and no parent.
 */
package ellatix.gui.applications;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

@SuppressWarnings("serial")
public class CheckedRadioPanel extends JPanel{
	private final ButtonGroup group = new ButtonGroup();
	/**
	 * Keys are the predefined radio buttons; the custom button stays out of this map, so get()
	 * falls back to the text field when none of them is selected.
	 */
	private final HashMap<JRadioButton, String> radioToValueMap = new HashMap<>();
	private final SpringLayout layout = new SpringLayout();
	private final JCheckBox check;
	private final JRadioButton radioCustom;
	private final JTextField text;
	private boolean checked;
	private final StartApplicationPanel parent;
	
	public CheckedRadioPanel(String caption, Map<String, String> choices, boolean checked, StartApplicationPanel parent, String defaultCustomString) {
		super();
		this.parent = parent;
		this.checked = false;
		this.setLayout(layout);
		check = new JCheckBox(caption);
		check.setFont(check.getFont().deriveFont(Font.BOLD, 14));
		this.add(check);
		for(Map.Entry<String, String> entry : choices.entrySet()) {
			// Radio buttons are only created here; they join the panel and the button group in
			// check().
			JRadioButton radio = new JRadioButton(entry.getKey());
			radioToValueMap.put(radio, entry.getValue());
		}
		radioCustom = new JRadioButton();
		group.add(radioCustom);
		text = new JTextField();
		// Until the box is ticked, the panel ends at the check box.
		layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, check);
		check.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				check(CheckedRadioPanel.this.check.isSelected());
			}
		});
		// The custom choice starts selected, so get() returns the default custom string until
		// another radio button is picked.
		radioCustom.setSelected(true);
		text.setText(defaultCustomString);
	}
	
	private void check(boolean checked) {
		if(this.checked == checked)
			return;
		if(checked) {
			layout.putConstraint(SpringLayout.NORTH, check, 0, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.WEST, check, 0, SpringLayout.WEST, this);
			JComponent previous = check;
			for(JRadioButton radio : radioToValueMap.keySet()) {
				this.add(radio);
				// Each radio button overlaps the one above it by 3 pixels, packing the column
				// tightly; the custom button below the last one follows with no overlap.
				layout.putConstraint(SpringLayout.NORTH, radio, -3, SpringLayout.SOUTH, previous);
				layout.putConstraint(SpringLayout.WEST, radio, 5, SpringLayout.WEST, this);
				group.add(radio);
				previous = radio;
			}
			this.add(radioCustom);
			layout.putConstraint(SpringLayout.NORTH, radioCustom, 0, SpringLayout.SOUTH, previous);
			layout.putConstraint(SpringLayout.WEST, radioCustom, 5, SpringLayout.WEST, this);
			this.add(text);
			// The text field is centred on the custom radio button and stretches to the panel's
			// right edge.
			layout.putConstraint(SpringLayout.VERTICAL_CENTER, text, 0, SpringLayout.VERTICAL_CENTER, radioCustom);
			layout.putConstraint(SpringLayout.WEST, text, 0, SpringLayout.EAST, radioCustom);
			layout.putConstraint(SpringLayout.EAST, text, 0, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, text);
		}
		else {
			for(JRadioButton radio : radioToValueMap.keySet()) {
				this.remove(radio);
				layout.removeLayoutComponent(radio);
			}
			this.remove(radioCustom);
			this.remove(text);
			layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, check);
		}
		this.checked = checked;
		check.setSelected(checked);
		// With no parent, as in main, only this panel is repainted and relaid out.
		if(parent != null) {
			((SpringLayout)parent.getLayout()).invalidateLayout(parent);
			parent.revalidate();
			parent.repaint();
			parent.getConfigPanel().check(false);
			parent.getConfigPanel().check(true);
		}
		else {
			this.repaint();
			this.revalidate();
		}
	}
	
	/**
	 * Return the value chosen by the selected radio button, or the
	 * custom text if no predefined choice is selected.
	 * @return The chosen value, or null if the check box is not checked
	 * or the custom text is empty.
	 */
	public String get() {
		if(!checked)
			return null;
		// Only one button in the group can be selected, so the first match is the choice: picking
		// "Testcard TALL" in main returns "testcard:256:512:30:UYVY".
		for(Map.Entry<JRadioButton, String> entry : radioToValueMap.entrySet())
			if(entry.getKey().isSelected()) {
				return entry.getValue();
			}
		// Reached when the custom button is selected; the text is not trimmed, so only a fully
		// empty field gives null.
		return text.getText().equals("") ? null : text.getText();
	}
	
	public static void main(String[] args) {
		HashMap<String, String> map = new LinkedHashMap<>();
		map.put("Testcard WIDE", "testcard:512:256:30:UYVY");
		map.put("Testcard TALL", "testcard:256:512:30:UYVY");
		map.put("Testcard NOISE", "testcard:256:256:30:UYVY:pattern=noise");
		// A null parent keeps check() from touching any StartApplicationPanel.
		CheckedRadioPanel panel = new CheckedRadioPanel("Video", map, false, null, "testcard");
		JFrame frame = new JFrame();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(panel);
		// The panel's layout bounds only its height, so the frame is kept from shrinking to nothing.
		frame.setMinimumSize(new Dimension(300, 200));
		// The frame starts at the layout's preferred size, while the minimum size set above still
		// applies.
		frame.setSize(panel.getLayout().preferredLayoutSize(panel));
		frame.setVisible(true);
	}

}
