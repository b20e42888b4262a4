package ellatix.ultragrid.monitoring;

import ellatix.ultragrid.UltraGridApplication;
import ellatix.ultragrid.monitoring.events.UltraGridEvent;

/**
 * Notifies the actual process restart to the controller.
 *
 */
public class ProcessRestartEvent extends UltraGridEvent {

    /**
     * The description is handed to the UltraGridEvent constructor unchanged.
     */
    public ProcessRestartEvent(UltraGridApplication monitored, String description) {
        super(monitored, description);
    }
    
}
