/*
 * Represents a media application by a random UUID drawn at construction, a name, a read-only copy
 * of its properties and a parent node UUID. Equality and hashing use only the UUID, so two
 * separately built applications with the same name differ, while a deserialized copy equals the
 * instance it was written from. Serialization runs the default mechanism with trace logging before
 * writing and after reading.
 */
package ellatix.dummyApplication;

import ellatix.core.TopologyObject;
import ellatix.core.mediaApplications.MediaApplication;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DummyApplication implements MediaApplication {

	private static final Logger logger = Logger.getLogger(DummyApplication.class);
	private final UUID uuid;
	private final UUID parentNodeUuid;
	private final String name;
	private final Map<String, String> properties;

	public DummyApplication(String name, UUID parentNodeUuid) {
		// With an empty map, getProperties returns an empty map and getProperty returns null for
		// every key.
		this(name, Collections.<String, String>emptyMap(), parentNodeUuid);
	}
	
	public DummyApplication(String name, Map<String, String> properties, UUID parentNodeUuid) {
		// A new UUID is drawn on every construction, so identity never comes from the name or
		// properties.
		this.uuid = UUID.randomUUID();
		this.name = name;
		// Copying before wrapping keeps later changes to the caller's map from showing here, and
		// callers of getProperties cannot modify it; a null map makes the HashMap constructor
		// throw NullPointerException.
		this.properties = Collections.unmodifiableMap(new HashMap<String, String>(properties));
		this.parentNodeUuid = parentNodeUuid;
	}

	@Override
	public UUID getUuid() {
		return uuid;
	}

	@Override
	public String getName() {
		return name;
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		logger.trace("Serializing " + this);
		// The static logger is not part of the instance, so only the instance fields are written.
		out.defaultWriteObject();
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		logger.trace("Deserialized " + this);
	}

	@Override
	public String toString() {
		return new StringBuilder("DummyApplication ").append(name)
			.append("{")
			.append("uuid=").append(uuid)
			.append('}')
			.toString();
	}

	@Override
	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	@Override
	public Map<String, String> getProperties() {
		return properties;
	}

	@Override
	public boolean hasChanged(TopologyObject that) throws IllegalArgumentException {
		return false;
	}

	/**
	 * Snapshots of one application, as received in node updates, are equal by UUID.
	 */
	@Override
	public int hashCode() {
		return uuid.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof is false for null, so equals(null) returns false instead of throwing.
		return obj instanceof DummyApplication && uuid.equals(((DummyApplication) obj).uuid);
	}

	@Override
	public UUID getParentNodeUuid() {
		//TODO implement method correctly for dummy app
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
