/*
 * Shows a bold check box that, when ticked, unfolds content and arguments fields and a growing
 * list of key/value property rows, and turns the entered values into a JSON object built on a copy
 * of a template. The content field's default text follows the parent's name field through a
 * document listener. check() adds or removes the components and chains them with SpringLayout
 * constraints. Typing into the last property row calls addPropertyLine(), which appends a row and
 * rebuilds the layout with check(false) then check(true). Every change of state also relays out
 * the StartApplicationPanel parent and toggles its config panel to refresh the enclosing layout.
 */
package ellatix.gui.applications;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

@SuppressWarnings("serial")
public class CheckedProducerPropertiesPanel extends JPanel{
	private final ButtonGroup group = new ButtonGroup();
	/**
	 * Text field that appends a new property line as soon as it is
	 * filled in while it belongs to the last line.
	 */
	class ExpandingPropertyField extends JTextField{
		
		/**
		 * The id is the row number, starting at 1; it adds a row only when it equals
		 * propertyCount, so only the last row makes the list grow.
		 */
		public ExpandingPropertyField(int id) {
			super();
			this.getDocument().addDocumentListener(new DocumentListener() {
				@Override public void changedUpdate(DocumentEvent e) {checkContent();}
				@Override public void removeUpdate(DocumentEvent e) {checkContent();}
				@Override public void insertUpdate(DocumentEvent e) {checkContent();}
				// Runs on every insertion, removal or attribute change; a field that becomes empty
				// adds nothing, and rows are never removed once added.
				public void checkContent() {
					if(!"".equals(ExpandingPropertyField.this.getText()))
						addPropertyLine(id);
					// Rebuilding the layout removes and re-adds this field, so focus is asked back
					// here to let typing continue in it.
					ExpandingPropertyField.this.requestFocus();
				}
			});
		}
		
	}
	
	private final SpringLayout layout = new SpringLayout();
	private final JCheckBox check;
	private boolean checked;
	private final StartApplicationPanel parent;
	private final ObjectNode template;
	private final JLabel contentLabel = new JLabel("Content");
	private final JLabel argumentsLabel = new JLabel("Arguments");
	private final JLabel propertiesLabel = new JLabel("Properties");
	private final StartApplicationPanel.AutoTextField contentField = new StartApplicationPanel.AutoTextField();
	private final StartApplicationPanel.AutoTextField argumentsField = new StartApplicationPanel.AutoTextField();
	/**
	 * Key and value fields form two parallel lists of equal length; the loops in check(), get()
	 * and getProperties() walk them in step, one value field for each key field.
	 */
	private final LinkedList<ExpandingPropertyField> propertyKeyFields = new LinkedList<>();
	private final LinkedList<ExpandingPropertyField> propertyValueFields = new LinkedList<>();
	/**
	 * Number of property rows, which is also the id of the last row; it starts at 1 for the row
	 * made in the constructor.
	 */
	int propertyCount = 1;
	
	public CheckedProducerPropertiesPanel(String caption, ObjectNode template, boolean checked, StartApplicationPanel parent) {
		super();
		this.parent = parent;
		// Starts unchecked, so the check(checked) at the end of the constructor is not skipped by
		// the early return in check().
		this.checked = false;
		this.setLayout(layout);
		check = new JCheckBox(caption);
		check.setFont(check.getFont().deriveFont(Font.BOLD, 14));
		this.add(check);
		check.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				check(CheckedProducerPropertiesPanel.this.check.isSelected());
			}
		});
		// Deep copy, so later changes to the caller's node do not reach this panel's template.
		this.template = template.deepCopy();
		layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, check);
		String contentToolTip =
				"<html>Descriptor of the provided data content.<br>"+
				"Multiple applications may provide the same content,<br>"+
				"allowing for redundancy.";
		contentLabel.setToolTipText(contentToolTip);
		contentField.setToolTipText(contentToolTip);
		String argumentsToolTip = "<html>Arguments to be passed to the UltraGrid.";
		argumentsLabel.setToolTipText(argumentsToolTip);
		argumentsField.setToolTipText(argumentsToolTip);
		// The first row gets id 1 to match propertyCount, so typing in it creates row 2.
		this.propertyKeyFields.add(new ExpandingPropertyField(1));
		this.propertyValueFields.add(new ExpandingPropertyField(1));
		// The content field defaults to the application name
		parent.nameField.getDocument().addDocumentListener(new DocumentListener() {
			@Override public void changedUpdate(DocumentEvent e) {checkContent();}
			@Override public void removeUpdate(DocumentEvent e) {checkContent();}
			@Override public void insertUpdate(DocumentEvent e) {checkContent();}
			public void checkContent() {
				// Runs on every edit of the name, so the content field's default text tracks the
				// name as it is typed.
				contentField.setDefaultText(parent.nameField.getText());
			}
		});
		check(checked);
	}
	
	private void check(boolean checked) {
		// Returning on an unchanged state keeps the components from being added to the panel
		// twice.
		if(this.checked == checked)
			return;
		// Built afresh on each call, so rows added by addPropertyLine() are included.
		LinkedList<JComponent> myComponents = new LinkedList<JComponent>() {{
			add(contentLabel);
			add(contentField);
			add(argumentsLabel);
			add(argumentsField);
			add(propertiesLabel);
			addAll(propertyKeyFields);
			addAll(propertyValueFields);
		}};
		if(checked) {
			layout.putConstraint(SpringLayout.NORTH, check, 0, SpringLayout.NORTH, this);
			layout.putConstraint(SpringLayout.WEST, check, 0, SpringLayout.WEST, this);
			for(JComponent c : myComponents)
				this.add(c);
			layout.putConstraint(SpringLayout.NORTH, contentLabel, 5, SpringLayout.SOUTH, check);
			layout.putConstraint(SpringLayout.WEST, contentLabel, 5, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.VERTICAL_CENTER, contentField, 0, SpringLayout.VERTICAL_CENTER, contentLabel);
			// The content field starts 30 pixels right of its label and ends 5 pixels from the
			// panel's right edge.
			layout.putConstraint(SpringLayout.WEST, contentField, 30, SpringLayout.EAST, contentLabel);
			layout.putConstraint(SpringLayout.EAST, contentField, -5, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.NORTH, argumentsLabel, 5, SpringLayout.SOUTH, contentField);
			layout.putConstraint(SpringLayout.WEST, argumentsLabel, 5, SpringLayout.WEST, this);
			layout.putConstraint(SpringLayout.VERTICAL_CENTER, argumentsField, 0, SpringLayout.VERTICAL_CENTER, argumentsLabel);
			// Aligned to the content field's left edge so both fields start at the same horizontal
			// position.
			layout.putConstraint(SpringLayout.WEST, argumentsField, 0, SpringLayout.WEST, contentField);
			layout.putConstraint(SpringLayout.EAST, argumentsField, -5, SpringLayout.EAST, this);
			layout.putConstraint(SpringLayout.NORTH, propertiesLabel, 5, SpringLayout.SOUTH, argumentsField);
			layout.putConstraint(SpringLayout.WEST, propertiesLabel, 5, SpringLayout.WEST, this);
			JComponent previous = propertiesLabel;
			Iterator<ExpandingPropertyField> keyIt = propertyKeyFields.iterator();
			Iterator<ExpandingPropertyField> valueIt = propertyValueFields.iterator();
			// Each key field is 80 pixels wide at the left; its value field starts 2 pixels to its
			// right and stretches to 5 pixels from the right edge. Both fields of a row hang 2
			// pixels below the previous row's key field, the first row below the Properties label.
			while(keyIt.hasNext()) {
				JTextField keyField = keyIt.next();
				JTextField valueField = valueIt.next();
				layout.putConstraint(SpringLayout.NORTH, keyField, 2, SpringLayout.SOUTH, previous);
				layout.putConstraint(SpringLayout.WEST, keyField, 10, SpringLayout.WEST, this);
				layout.putConstraint(SpringLayout.EAST, keyField, 80, SpringLayout.WEST, keyField);
				layout.putConstraint(SpringLayout.NORTH, valueField, 2, SpringLayout.SOUTH, previous);
				layout.putConstraint(SpringLayout.WEST, valueField, 2, SpringLayout.EAST, keyField);
				layout.putConstraint(SpringLayout.EAST, valueField, -5, SpringLayout.EAST, this);
				previous = keyField;
			}
			// The panel's bottom follows the last row, so each added row makes the panel taller.
			layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, previous);
		}
		else {
			for(JComponent c : myComponents) {
				this.remove(c);
				// Dropping the stored constraints lets the next check(true) lay the components out
				// from scratch.
				layout.removeLayoutComponent(c);
			}
			layout.putConstraint(SpringLayout.SOUTH, this, 0, SpringLayout.SOUTH, check);
		}
		this.checked = checked;
		// Keeps the box in step when check() is called from code rather than by a click.
		check.setSelected(checked);
		// While the config panel holding this panel is still being built, only this panel is
		// relaid out.
		if(parent != null && parent.getConfigPanel() != null) {
			((SpringLayout)parent.getLayout()).invalidateLayout(parent);
			parent.revalidate();
			parent.repaint();
			// Unticking and reticking the config panel rebuilds its layout so it takes up the new
			// height of this panel.
			parent.getConfigPanel().check(false);
			parent.getConfigPanel().check(true);
		}
		else {
			this.repaint();
			this.revalidate();
		}
	}
	
	/**
	 * Return a copy of the internal template. If the check box is
	 * checked, the copy also holds the entered content (removed when
	 * empty), the arguments and the properties with a non-empty key.
	 * @return The ObjectNode corresponding to the check box.
	 */
	public ObjectNode get() {
		if(!checked)
			return template.deepCopy();
		ObjectNode ret = template.deepCopy();
		// Content is trimmed before use: "  cam1 " is stored as "cam1", while blank text removes
		// any content key the template had.
		String content = contentField.getText().trim();
		if(!"".equals(content))
			ret.put("content", content);
		else
			ret.remove("content");
		ret.put("arguments", argumentsField.getText());
		ObjectNode properties = JsonNodeFactory.instance.objectNode();
		Iterator<ExpandingPropertyField> keyIt = propertyKeyFields.iterator();
		Iterator<ExpandingPropertyField> valueIt = propertyValueFields.iterator();
		while(keyIt.hasNext()) {
			JTextField keyField = keyIt.next();
			JTextField valueField = valueIt.next();
			// Blank keys are skipped by the trimmed test, but the key is stored untrimmed and a
			// repeated key overwrites the earlier one: rows (fps, 30), (blank, x), (fps, 25) give
			// {"fps":"25"}.
			if(!"".equals(keyField.getText().trim()))
				properties.put(keyField.getText(), valueField.getText());
		}
		ret.set("properties", properties);
		return ret;
	}

	private void addPropertyLine(int previousLine) {
		// Only the last row may grow the list: with two rows, typing again in row 1 passes 1,
		// which differs from propertyCount 2, so nothing happens, while typing in row 2 creates
		// row 3.
		if(previousLine != propertyCount)
			return;
		propertyCount++;
		propertyKeyFields.add(new ExpandingPropertyField(propertyCount));
		propertyValueFields.add(new ExpandingPropertyField(propertyCount));
		// Hiding and showing again re-adds every row with fresh constraints and relays out the
		// parent as well.
		this.check(false);
		this.check(true);
	}
	
	public ObjectNode getProperties() {
		// Same filter as get(), but applied whether or not the box is checked, and without the
		// template.
		ObjectNode properties = JsonNodeFactory.instance.objectNode();
		Iterator<ExpandingPropertyField> keyIt = propertyKeyFields.iterator();
		Iterator<ExpandingPropertyField> valueIt = propertyValueFields.iterator();
		while(keyIt.hasNext()) {
			JTextField keyField = keyIt.next();
			JTextField valueField = valueIt.next();
			if(!"".equals(keyField.getText().trim()))
				properties.put(keyField.getText(), valueField.getText());
		}
		return properties;
	}
	
	public String getContent() {
		// Returns the raw, untrimmed text, unlike get(), which trims it.
		return this.contentField.getText();
	}
	
	public String getArguments() {
		return this.argumentsField.getText();
	}
}
