package ellatix.core;

import com.fasterxml.jackson.databind.JsonNode;

import ellatix.core.p2p.NetworkConnector;

import java.util.UUID;

/**
 * Creates the {@link NetworkConnector} of a node from the connector section of its configuration.
 */
public interface ConnectorFactory {

    /**
     * config is the connector section; it is null when the configuration has none.
     */
    public NetworkConnector newConnector(UUID nodeUuid, JsonNode config);
}
