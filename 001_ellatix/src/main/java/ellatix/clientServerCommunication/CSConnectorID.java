package ellatix.clientServerCommunication;

import ellatix.core.p2p.ConnectorID;

import java.util.Objects;
import java.util.UUID;

/**
 * Address of a single client (or of the server) in the client-server universe.
 */
public class CSConnectorID extends ConnectorID {

    public final UUID uuid;

    public CSConnectorID(UUID uuid) {
        this.uuid = uuid;
    }

    @Override
    public int hashCode() {
        // Equality and hash rest on the UUID only, so an ID received over the wire finds the map
        // entry keyed by an equal one.
        return Objects.hashCode(uuid);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CSConnectorID && Objects.equals(uuid, ((CSConnectorID) obj).uuid);
    }

    @Override
    public String toString() {
        return "CS node " + uuid;
    }
}
