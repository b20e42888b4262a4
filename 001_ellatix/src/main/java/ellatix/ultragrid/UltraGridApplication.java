/*
 * Holds a fixed snapshot of one media application run by an UltraGrid process: its identity, the
 * node it runs on, its name and a map of text properties. parseProperties turns the fields of a
 * JSON object into such a map, and the constructor then copies it. Equality, hashing and
 * hasChanged all rest on the UUID alone, so two snapshots of the same application compare equal
 * whatever their other fields hold.
 */
package ellatix.ultragrid;

import com.fasterxml.jackson.databind.JsonNode;

import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * An application run by an UltraGrid process. Applications are equal by UUID.
 */
public class UltraGridApplication implements MediaApplication {

    public final UUID uuid;
    public final String name;
    private final UUID parentNodeUuid;
    private final Map<String, String> properties;

    public UltraGridApplication(UUID uuid, UUID parentNodeUuid, String name, Map<String, String> properties) {
        this.uuid = uuid;
        this.parentNodeUuid = parentNodeUuid;
        this.name = name;
        // The caller's map is copied before it is wrapped, so later changes to that map do not
        // reach this object, and getProperties can return the view without copying it again.
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * Reads the fields of a JSON object as texts; a missing node gives an empty map.
     */
    static Map<String, String> parseProperties(JsonNode node) {
        Map<String, String> ret = new HashMap<>();
        if (node == null) {
            return ret;
        }
        Iterator<Map.Entry<String, JsonNode>> it = node.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> field = it.next();
            // asText flattens each value, so a nested object or array gives an empty text rather
            // than its contents.
            ret.put(field.getKey(), field.getValue().asText());
        }
        return ret;
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getParentNodeUuid() {
        return parentNodeUuid;
    }

    @Override
    public String getProperty(String name) {
        // Gives null for a key that is not present.
        return properties.get(name);
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * An application does not change while it runs.
     *
     * @throws IllegalArgumentException if the other object has another UUID
     */
    @Override
    public boolean hasChanged(TopologyObject older) throws IllegalArgumentException {
        // An older snapshot with the same UUID is never reported as changed, even if its name or
        // properties differ.
        if (!uuid.equals(older.getUuid())) {
            throw new IllegalArgumentException("Not a snapshot of the same object");
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also rejects null, and an instance of a subclass, such as a consumer, with
        // the same UUID counts as equal.
        return obj instanceof UltraGridApplication && uuid.equals(((UltraGridApplication) obj).uuid);
    }

    @Override
    public String toString() {
        return name;
    }
}
