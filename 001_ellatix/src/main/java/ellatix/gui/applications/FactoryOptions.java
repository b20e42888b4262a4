package ellatix.gui.applications;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.utils.Tools;
import ellatix.ultragrid.Capabilities;

import java.io.Serializable;

/**
 * What a node offers for starting an application of one of its factories: the factory's template,
 * presets and capabilities. A node sends it in answer to {@code Definitions.FACTORY_OPTIONS_REQUEST};
 * the start dialogs build their choices from it.
 */
public class FactoryOptions implements Serializable {

    /** The JSON nodes travel as text. */
    private final String template;
    private final String presets;
    private final Capabilities capabilities;

    public FactoryOptions(ObjectNode template, ObjectNode presets, Capabilities capabilities) {
        // Each getter parses a fresh tree, so callers may modify what they get.
        this.template = Tools.asString(template);
        this.presets = Tools.asString(presets);
        this.capabilities = capabilities;
    }

    /**
     * @return a new copy of {"presets": [...], "history": [...]} ("history" optional), each entry
     *         an application config with its label under "name"
     */
    public ObjectNode getPresets() {
        // Parsed again on each call.
        return Tools.fromString(presets);
    }

    /**
     * @return a new copy of the factory's application template
     */
    public ObjectNode getTemplate() {
        return Tools.fromString(template);
    }

    public Capabilities getCapabilities() {
        return capabilities;
    }
}
