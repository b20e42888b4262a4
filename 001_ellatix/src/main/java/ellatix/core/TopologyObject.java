package ellatix.core;

import java.util.UUID;

/**
 * An object of the universe topology, identified by its UUID. Snapshots of one
 * object share the UUID and are compared with {@link #hasChanged(TopologyObject)}.
 */
public interface TopologyObject {

    /**
     * This stays the same across snapshots. The equals and hashCode shown here use only it.
     */
    public UUID getUuid();

    /**
     * @param older an older snapshot of the same object
     * @return true if this snapshot differs from the older one
     * @throws IllegalArgumentException if the older object has another UUID
     */
    public boolean hasChanged(TopologyObject older) throws IllegalArgumentException;
}
