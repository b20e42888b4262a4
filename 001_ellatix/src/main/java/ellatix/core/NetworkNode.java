package ellatix.core;

import com.fasterxml.jackson.databind.JsonNode;

import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An immutable snapshot of a node: its interfaces (in configuration order, the
 * first one being the node's address), applications and properties.
 * Snapshots of one node are equal, as they share the UUID.
 */
public class NetworkNode implements TopologyObject, Serializable {

    /**
     * Shared by every node in the JVM. A parser applies only to configurations read after it is
     * registered.
     */
    private static final Map<String, NodePropertyParser> propertyParsers = new ConcurrentHashMap<>();

    public final UUID uuid;
    private final String name;
    private final String description;
    private final Set<NodeInterface> interfaces;
    private final Set<MediaApplication> applications;
    private final Map<String, Serializable> properties;

    public NetworkNode(UUID uuid, String name, String description, Collection<NodeInterface> interfaces,
            Collection<MediaApplication> applications, Map<String, Serializable> properties) {
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        // The LinkedHashSet keeps configuration order, so the first interface stays first. Two
        // interfaces with the same name get the same UUID, and only the first is kept.
        this.interfaces = Collections.unmodifiableSet(new LinkedHashSet<>(interfaces));
        this.applications = Collections.unmodifiableSet(new LinkedHashSet<>(applications));
        // The map is copied, so later changes to the caller's map do not reach this snapshot.
        this.properties = Collections.unmodifiableMap(new HashMap<>(properties));
    }

    /**
     * Registers the parser of a node property; properties without a parser are
     * read as plain JSON values (numbers, text, booleans, objects and arrays).
     */
    public static void addPropertyParser(String propertyName, NodePropertyParser parser) {
        // A later parser for the same property name replaces the earlier one.
        propertyParsers.put(propertyName, parser);
    }

    /**
     * Builds a node from its configuration: {@code name}, {@code description},
     * optional {@code uuid}, {@code interfaces} ({@code name, address, subnet,
     * bandwidth, properties}) and {@code properties}.
     */
    public static NetworkNode fromConfig(JsonNode config) throws IOException {
        // Without a "uuid" each read of the same config gives a new identity, so the results are
        // never equal snapshots.
        UUID uuid = config.hasNonNull("uuid") ? UUID.fromString(config.get("uuid").asText()) : UUID.randomUUID();
        LinkedHashSet<NodeInterface> interfaces = new LinkedHashSet<>();
        for (JsonNode iface : config.path("interfaces")) {
            // Absent properties stay null, and NodeInterface turns them into an empty map.
            Map<String, ?> ifaceProperties = iface.has("properties") ? Tools.getObjectMapper().convertValue(iface.get("properties"), Map.class) : null;
            // "name", "address" and "subnet" are required: a missing one makes get() return null
            // and throws. Bandwidth defaults to 0. The node UUID passed here fixes each
            // interface's UUID.
            interfaces.add(new NodeInterface(iface.get("name").asText(), iface.get("address").asText(),
                    iface.get("subnet").asText(), iface.path("bandwidth").asDouble(0), ifaceProperties, uuid));
        }
        HashMap<String, Serializable> properties = new HashMap<>();
        Iterator<Map.Entry<String, JsonNode>> it = config.path("properties").fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            NodePropertyParser parser = propertyParsers.get(e.getKey());
            // A JSON null without a parser reads as null and is dropped like a parser's null.
            // Objects become maps, arrays lists.
            Serializable value = parser != null ? parser.loadProperty(e.getValue())
                    : (Serializable) Tools.getObjectMapper().treeToValue(e.getValue(), Object.class);
            if (value != null) {
                properties.put(e.getKey(), value);
            }
        }
        // Description defaults to "". A node read from config never has applications.
        return new NetworkNode(uuid, config.get("name").asText(), config.path("description").asText(""),
                interfaces, Collections.<MediaApplication>emptySet(), properties);
    }

    /**
     * A node with the given name and one interface on subnet "world" at "localhost".
     */
    public static NetworkNode newDummyNode(String name) {
        UUID uuid = UUID.randomUUID();
        // 1000 Mbit/s.
        NodeInterface iface = new NodeInterface("eth0", "localhost", "world", 1000, null, uuid);
        return new NetworkNode(uuid, name, "Dummy node " + name, Collections.singleton(iface),
                Collections.<MediaApplication>emptySet(), Collections.<String, Serializable>emptyMap());
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Set<NodeInterface> getInterfaces() {
        return interfaces;
    }

    /**
     * @return the interface on the given subnet, or null
     */
    public NodeInterface getInterface(String subnetName) {
        // The first interface in configuration order on that subnet wins.
        for (NodeInterface iface : interfaces) {
            if (iface.subnetName.equals(subnetName)) {
                return iface;
            }
        }
        return null;
    }

    public Set<MediaApplication> getApplications() {
        return applications;
    }

    /**
     * @return the application with the given UUID, or null
     */
    public MediaApplication getApplication(UUID appUuid) {
        for (MediaApplication app : applications) {
            if (app.getUuid().equals(appUuid)) {
                return app;
            }
        }
        return null;
    }

    /**
     * @return the property value, or null if the node has no such property
     */
    public Serializable getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Map<String, Serializable> getProperties() {
        return properties;
    }

    @Override
    public boolean hasChanged(TopologyObject older) throws IllegalArgumentException {
        if (!uuid.equals(older.getUuid())) {
            throw new IllegalArgumentException("Not a snapshot of the same node: " + this + ", " + older);
        }
        // A different TopologyObject type with the same UUID fails here with ClassCastException.
        NetworkNode that = (NetworkNode) older;
        // Set-valued properties hold topology objects that compare by UUID, so equals misses
        // changes inside them. The extra walk catches those.
        return !(Objects.equals(name, that.name) && Objects.equals(description, that.description)
                && Objects.equals(properties, that.properties) && applications.equals(that.applications))
                || propertyObjectsChanged(that);
    }

    /**
     * Property values that are sets of topology objects (the connectivity) are equal whatever the
     * state of their objects; tells whether one of those objects has changed.
     */
    private boolean propertyObjectsChanged(NetworkNode older) {
        for (Map.Entry<String, Serializable> e : properties.entrySet()) {
            // Only properties that are sets in both snapshots are walked.
            if (!(e.getValue() instanceof Set) || !(older.properties.get(e.getKey()) instanceof Set)) {
                continue;
            }
            // An element maps to itself so lookup by an equal (same UUID) new element returns the
            // older instance, which a Set cannot hand back.
            Map<Object, Object> olderObjects = new HashMap<>();
            for (Object o : (Set<?>) older.properties.get(e.getKey())) {
                olderObjects.put(o, o);
            }
            for (Object o : (Set<?>) e.getValue()) {
                Object old = olderObjects.get(o);
                // Elements with no older counterpart are skipped here; the set equality above
                // already reports them.
                if (o instanceof TopologyObject && old instanceof TopologyObject && ((TopologyObject) o).hasChanged((TopologyObject) old)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Identity only, matching equals: snapshots of one node land in the same bucket.
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NetworkNode && uuid.equals(((NetworkNode) obj).uuid);
    }

    @Override
    public String toString() {
        return "Node " + name + " {uuid=" + uuid + ", interfaces=" + interfaces + ", applications=" + applications + ", properties=" + properties + "}";
    }
}
