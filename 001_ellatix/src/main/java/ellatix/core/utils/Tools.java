/*
 * Static JSON helpers around one shared Jackson ObjectMapper. They convert ObjectNodes to and from
 * strings and check a JSON value against a pattern node by type. The static block configures the
 * mapper once, when the class is initialized.
 */
package ellatix.core.utils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class Tools {

  private static final Logger logger = Logger.getLogger(Tools.class);

  private Tools() {
  }

  private static final ObjectMapper mapper = new ObjectMapper();

  static {
    // With this off, the generator does not close the stream or writer it writes to, so callers
    // keep ownership of their outputs.
    mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
  }

  public static ObjectMapper getObjectMapper() {
    return mapper;
  }

  public static String asString(ObjectNode node) {
    return node.toString();
  }

  /**
   * Returns null instead of throwing when the text cannot be read as a JSON object, so callers
   * must check for null.
   */
  public static ObjectNode fromString(String stringNode) {
    try {
      return getObjectMapper().readValue(stringNode, ObjectNode.class);
    } catch (IOException ex) {
      logger.warn("Failed to read objectNode " + stringNode);
      return null;
    }
  }

  /**
   * Leaf patterns match by JSON type alone: a null pattern accepts anything, and any number
   * pattern accepts any number. An object pattern with fields works as a whitelist. Every field of
   * the property must be named in the pattern and match it recursively, while pattern fields that
   * are absent from the property are allowed. For example, {"a":0} accepts {} and {"a":5} but
   * rejects {"a":"x"} and {"a":1,"b":true}. An empty object pattern accepts any object, array
   * elements are not checked, and any other pattern kind returns false.
   */
  public static boolean validate(JsonNode property, JsonNode pattern) {
    if (pattern.isNull()) {
      return true;
    }
    if (pattern.isBoolean()) {
      return property.isBoolean();
    }
    if (pattern.isNumber()) {
      return property.isNumber();
    }
    if (pattern.isTextual()) {
      return property.isTextual();
    }
    if (pattern.isArray()) {
      return property.isArray();
    }
    if (pattern.isObject()) {
      if (!property.isObject()) {
        return false;
      }
      if (pattern.size() == 0) {
        return true;
      }
      Iterator<Map.Entry<String, JsonNode>> it = property.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> entry = it.next();
        String propertyName = entry.getKey();
        JsonNode patternSubNode = pattern.get(propertyName);
        if (patternSubNode == null || patternSubNode.isMissingNode()) {
          return false;
        }
        if (!validate(entry.getValue(), patternSubNode)) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
}
