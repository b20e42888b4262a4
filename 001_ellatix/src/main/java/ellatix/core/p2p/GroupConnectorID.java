package ellatix.core.p2p;

import java.util.Objects;

/**
 * Address of a group of nodes; equal by name.
 */
public class GroupConnectorID extends ConnectorID {

    /** Every node of the universe. */
    public static final GroupConnectorID ALL_NODES = new GroupConnectorID("ALL_NODES");
    /** Nodes taking part in the network monitoring. */
    public static final GroupConnectorID NETWORK_MONITOR_NODES = new GroupConnectorID("NETWORK_MONITOR_NODES");

    public final String name;

    public GroupConnectorID(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        // A null name is allowed; it hashes to 0 and equals only another null-named group.
        return Objects.hashCode(name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GroupConnectorID && Objects.equals(name, ((GroupConnectorID) obj).name);
    }

    @Override
    public String toString() {
        return "Group " + name;
    }
}
