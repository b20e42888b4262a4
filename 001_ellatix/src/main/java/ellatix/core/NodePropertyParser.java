package ellatix.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.BooleanNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.IOException;
import java.io.Serializable;

/**
 * Turns a node property of the configuration into its value, and back.
 * A null value means the property is absent.
 */
public abstract class NodePropertyParser {

    /** A JSON boolean; anything else is absent. */
    public static final NodePropertyParser BOOLEAN_PARSER = new NodePropertyParser() {
        @Override
        public JsonNode saveProperty(Serializable property) {
            // Throws on a non-Boolean property. A null one fails on unboxing.
            return BooleanNode.valueOf((Boolean) property);
        }

        @Override
        public Serializable loadProperty(JsonNode node) {
            // Text such as "true" and numbers also count as absent.
            return node.isBoolean() ? node.booleanValue() : null;
        }
    };

    /** The text of a JSON value. */
    public static final NodePropertyParser STRING_PARSER = new NodePropertyParser() {
        @Override
        public JsonNode saveProperty(Serializable property) {
            return TextNode.valueOf((String) property);
        }

        @Override
        public Serializable loadProperty(JsonNode node) {
            // Any non-null value is kept as its text, so numbers become strings.
            return node.isNull() ? null : node.asText();
        }
    };

    public abstract JsonNode saveProperty(Serializable property);

    /**
     * Returning null leaves the property out of the node.
     */
    public abstract Serializable loadProperty(JsonNode node) throws IOException;
}
