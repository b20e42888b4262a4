/*
 * Describes one network interface of a node: its address, subnet, bandwidth and properties, all
 * fixed at construction. Identity rests only on a UUID computed from the parent node's UUID and
 * the interface name, so equals and hashCode match across snapshots, while hasChanged compares the
 * remaining values.
 */
package ellatix.core;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * A network interface of a node. Its UUID is derived from the node's UUID and
 * the interface name, so it stays the same in every snapshot of the node.
 */
public class NodeInterface implements TopologyObject, Serializable {

    public final UUID uuid;
    public final UUID parentNodeUuid;
    public final String name;
    public final String address;
    public final String subnetName;
    /** Mbit/s */
    public final double bandwidth;
    public final Map<String, ?> properties;

    public NodeInterface(String name, String address, String subnetName, double bandwidth, Map<String, ?> properties, UUID parentNodeUuid) {
        this.name = name;
        this.address = address;
        this.subnetName = subnetName;
        this.bandwidth = bandwidth;
        // A null map becomes an empty one; otherwise the entries are copied into an unmodifiable
        // map, so later changes to the caller's map do not show here.
        this.properties = properties == null ? Collections.<String, Object>emptyMap() : Collections.unmodifiableMap(new HashMap<>(properties));
        this.parentNodeUuid = parentNodeUuid;
        // Name-based UUID (version 3) of text such as "<node uuid>/eth0": the same node and name
        // always give the same UUID, so two interfaces of one node with one name are equal.
        this.uuid = UUID.nameUUIDFromBytes((parentNodeUuid + "/" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getSubnetName() {
        return subnetName;
    }

    public double getBandwidth() {
        return bandwidth;
    }

    @Override
    public boolean hasChanged(TopologyObject older) throws IllegalArgumentException {
        if (!uuid.equals(older.getUuid())) {
            throw new IllegalArgumentException("Not a snapshot of the same interface: " + this + ", " + older);
        }
        NodeInterface that = (NodeInterface) older;
        // The name is not compared, as a different name would give a different UUID and fail the
        // check above.
        return !(Objects.equals(address, that.address) && Objects.equals(subnetName, that.subnetName)
                && bandwidth == that.bandwidth && Objects.equals(properties, that.properties));
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NodeInterface && uuid.equals(((NodeInterface) obj).uuid);
    }

    @Override
    public String toString() {
        return name + "(" + address + " in " + subnetName + ", " + bandwidth + " Mbit/s)";
    }
}
