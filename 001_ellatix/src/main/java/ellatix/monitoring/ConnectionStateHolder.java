/*
 * Immutable snapshot of one directed link between a local and a remote interface, with its state
 * and latency. Its UUID is derived from the two interface UUIDs, so every snapshot of the same
 * link shares one identity, and equals and hashCode use only that UUID. hasChanged compares two
 * snapshots of the same link by state and latency, which is how link changes are detected.
 */
package ellatix.monitoring;

import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

public class ConnectionStateHolder implements Serializable, TopologyObject {

    public final NodeInterface localInterface, remoteInterface;
    public final ConnectionState state;
    /**
     * May be null for DOWN and FLAPPY; an UP connection always has a non-negative value.
     */
    public final Integer latency;
    public final UUID uuid;

    /**
     * Builds a DOWN holder with no latency.
     */
    public ConnectionStateHolder(NodeInterface sourceInterface, NodeInterface remoteIntraface) {
        this(sourceInterface, remoteIntraface, ConnectionState.DOWN, null);
    }

    public ConnectionStateHolder(NodeInterface localInterface,
            NodeInterface remoteIntraface, ConnectionState state,
            Integer latency) {
        if (localInterface == null || remoteIntraface == null || state == null) {
            throw new NullPointerException("Cannot init ConnectionStateHolder from "
                    + localInterface + " to " + remoteIntraface + " at state " + state + " with latency " + latency + " ms");
        }
        // Example: UP with a latency of null or -1 throws, while FLAPPY with null is accepted.
        if (state == ConnectionState.UP && (latency == null || latency < 0))
            throw new IllegalArgumentException("Cannot initialize UP connection with latency " + latency + "!");
        this.localInterface = localInterface;
        this.remoteInterface = remoteIntraface;
        this.state = state;
        this.latency = latency;
        // Reads remoteInterface, so this line must stay after that field is assigned.
        // Concatenating local before remote makes A-to-B and B-to-A distinct links with distinct
        // UUIDs.
        this.uuid = UUID.nameUUIDFromBytes((localInterface.uuid + "" + remoteInterface.uuid).getBytes());
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    /**
     * Two snapshots of the same link with different state or latency are equal here; use
     * hasChanged to compare their content.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) 
            return false;
        if (getClass() != obj.getClass()) 
            return false;
        final ConnectionStateHolder other = (ConnectionStateHolder) obj;
        return this.uuid.equals(other.uuid);
    }
    
    @Override
    public String toString() {
        switch (state) {
            case DOWN:
                return "Connection " + localInterface.address + "-->"
                        + remoteInterface.address + " is down";
            case FLAPPY:
                return "Connection " + localInterface.address + "-->"
                        + remoteInterface.address + " is flappy at estimated latency " + latency + " ms";
            case UP:
                return "Connection " + localInterface.address + "-->"
                        + remoteInterface.address + " at " + latency + " ms";
            default:
                throw new IllegalStateException();
        }
    }

    @Override
    public UUID getUuid() { return uuid; }

    @Override
    public boolean hasChanged(TopologyObject that) throws IllegalArgumentException {
        if (!(this.uuid.equals(that.getUuid())))
            throw new IllegalArgumentException("Not snapshot of the same object: this=" + this + ", that=" + that);
        ConnectionStateHolder holder = (ConnectionStateHolder) that;
        // Objects.equals treats two null latencies as equal, and a null against a number as a
        // change.
        return this.state != holder.state || !(Objects.equals(this.latency, holder.latency));
    }

    public static enum ConnectionState {

        UP, FLAPPY, DOWN
    }
}
