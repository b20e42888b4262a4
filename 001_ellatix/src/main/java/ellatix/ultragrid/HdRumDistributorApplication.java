package ellatix.ultragrid;

import ellatix.core.mediaApplications.DistributorApplication;

import java.util.Map;
import java.util.UUID;

/**
 * The distributor forwarding streams received on its ports, run by hd-rum-transcode processes.
 */
public class HdRumDistributorApplication extends UltraGridApplication implements DistributorApplication {

    public HdRumDistributorApplication(UUID uuid, UUID parentNodeUuid, String name, Map<String, String> properties) {
        // Adds no state or behaviour beyond implementing DistributorApplication.
        super(uuid, parentNodeUuid, name, properties);
    }
}
