/*
 * Jackson ObjectNode that can pass through Java serialization. It copies another node's fields,
 * and writeReplace substitutes a proxy that stores the node as JSON text.
 */
package ellatix.core.utils;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ObjectStreamException;
import java.io.Serializable;

public class SerializableObjectNode extends ObjectNode implements Serializable {

  public SerializableObjectNode(ObjectNode node) {
    super(JsonNodeFactory.instance);
    setAll(node);
  }

  private Object writeReplace() throws ObjectStreamException {
    return new SerializableObjectNodeProxy(this);
  }
}
