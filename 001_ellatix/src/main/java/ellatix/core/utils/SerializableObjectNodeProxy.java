/*
 * Serialization proxy. writeObject stores the node as JSON text through Tools.asString, readObject
 * parses it back with Tools.fromString, and readResolve turns the proxy back into a
 * SerializableObjectNode.
 */
package ellatix.core.utils;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

class SerializableObjectNodeProxy implements Serializable {

  /**
   * Transient because the node is written by hand as a string, not by default serialization.
   */
  private transient ObjectNode node;

  SerializableObjectNodeProxy(ObjectNode node) {
    this.node = node;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.defaultWriteObject();
    out.writeObject(Tools.asString(node));
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    node = Tools.fromString((String) in.readObject());
  }

  private Object readResolve() {
    return new SerializableObjectNode(node);
  }
}
