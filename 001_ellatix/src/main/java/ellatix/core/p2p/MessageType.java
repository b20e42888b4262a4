package ellatix.core.p2p;

import java.io.Serializable;

/**
 * Type of an {@link EllaTixMessage}. Each JVM builds its own instances, so
 * types are equal by name.
 */
public final class MessageType implements Serializable {

    /** Content: [NetworkNode] - the current snapshot of the sending node. */
    public static final MessageType NODE_UPDATE_MESSAGE = createCustomMessageType("NODE_UPDATE", "Node");
    /** Content: [NetworkNode] - the last snapshot of the node leaving the universe. */
    public static final MessageType NODE_LEAVING_MESSAGE = createCustomMessageType("NODE_LEAVING", "Node");
    /** Content: [Plan] - the plan the nodes apply. */
    public static final MessageType NEW_PLAN_MESSAGE = createCustomMessageType("NEW_PLAN", "Plan");

    public final String name;

    private MessageType(String name) {
        // The name is the type's whole identity, so it cannot be null.
        if (name == null) {
            throw new NullPointerException("Message type needs a name");
        }
        this.name = name;
    }

    /**
     * @param name name of the type; types with one name are equal
     * @param fieldDescriptions descriptions of the message content fields, for the reader
     */
    public static MessageType createCustomMessageType(String name, String... fieldDescriptions) {
        // Field descriptions are not stored.
        return new MessageType(name);
    }

    @Override
    public int hashCode() {
        // By name only, so types that arrive from another JVM match the local constants.
        return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof MessageType && name.equals(((MessageType) obj).name);
    }

    @Override
    public String toString() {
        return name;
    }
}
