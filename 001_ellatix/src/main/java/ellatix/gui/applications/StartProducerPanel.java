package ellatix.gui.applications;

import ellatix.core.NetworkNode;
import ellatix.gui.Definitions;
import ellatix.gui.MainFrame;

/**
 * Starts a producer on a node, with the presets and capabilities of the node's producer factory.
 */
public class StartProducerPanel extends StartApplicationPanel {

    public StartProducerPanel(MainFrame main, NetworkNode node) {
        super(main, node, Definitions.PRODUCER_FACTORY_NAME, "Start producer");
    }

    /**
     * Starts loading the options from the node.
     */
    public StartProducerPanel init() {
        // Unlike the consumer panel, nothing is listed first, so init cannot fail and only starts
        // loading options.
        loadOptions();
        return this;
    }

    @Override
    ApplicationConfigPanel newConfigPanel() {
        return new ProducerConfigPanel(this).init();
    }
}
