package ellatix.core.mediaApplications;

import ellatix.core.TopologyObject;

import java.io.Serializable;
import java.util.Map;
import java.util.UUID;

/**
 * An application running on a node.
 */
public interface MediaApplication extends TopologyObject, Serializable {

    /**
     * Shared by the application's snapshots, like every TopologyObject UUID.
     */
    @Override
    public UUID getUuid();

    public String getName();

    /**
     * @return UUID of the node the application runs on
     */
    public UUID getParentNodeUuid();

    public String getProperty(String name);

    public Map<String, String> getProperties();
}
