/*
 * Represents a directed link between two node interfaces with a capacity. Its identity is a UUID
 * derived from the interface addresses and the source subnet name, so equals, hashCode and
 * hasChanged all depend on that UUID. Capacity takes part only in hasChanged.
 */
package ellatix.monitoring;

import ellatix.core.NodeInterface;
import ellatix.core.TopologyObject;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public class LogicalLink implements TopologyObject {
    public final UUID uuid;
    public final NodeInterface sourceInterface;
    public final NodeInterface targetInterface;
    public final long capacity;

    LogicalLink(NodeInterface sourceInterface, NodeInterface targetInterface, long capacity) {
        this.sourceInterface = sourceInterface;
        this.targetInterface = targetInterface;
        this.capacity = capacity;
        // nameUUIDFromBytes gives a name-based UUID, so the same source address, target address
        // and source subnet name always give the same UUID. Swapping source and target gives a
        // different one. getBytes uses the platform default charset.
        this.uuid = UUID.nameUUIDFromBytes(("" + sourceInterface.address + targetInterface.address + sourceInterface.subnetName).getBytes());
    }
    
    @Override
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Compares two snapshots of one link. A different UUID throws IllegalArgumentException, and a
     * non-LogicalLink with the same UUID fails the cast with ClassCastException. Only capacity is
     * compared.
     */
    @Override
    public boolean hasChanged(TopologyObject that) throws IllegalArgumentException {
        if (!this.uuid.equals(that.getUuid())) {
            throw new IllegalArgumentException("Not snapshot of the same object");
        }
        return this.capacity != ((LogicalLink) that).capacity;
    }

    /**
     * Always returns the shared immutable empty set.
     */
    public Set<PhysicalLink> getPhysicalLinks() {
        return Collections.EMPTY_SET;
    }

    /**
     * The hash depends only on uuid, which keeps it consistent with equals. Two links with the
     * same endpoints but different capacities count as the same set element.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 23 * hash + Objects.hashCode(this.uuid);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // The exact class must match, so a subclass instance is never equal to a LogicalLink even
        // with the same UUID.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final LogicalLink other = (LogicalLink) obj;
        if (!Objects.equals(this.uuid, other.uuid)) {
            return false;
        }
        return true;
    }
}
