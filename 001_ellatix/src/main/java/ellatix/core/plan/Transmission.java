/*
 * Immutable message record holding sender and receiver UUIDs, the receiver's address and port, and
 * the content. It can be built from a PlanElement, with the predecessor as sender and the element
 * as receiver, or built from the fields directly with checks.
 */
package ellatix.core.plan;

import java.util.UUID;

public class Transmission {

  public final UUID senderUuid;
  public final UUID receiverUuid;
  public final String receiverAddress;
  public final int receiverPort;
  public final String content;

  /**
   * Makes no checks. receivingPort is unboxed, so an element that has no predecessor fails here
   * with NullPointerException.
   */
  public Transmission(PlanElement pe) {
    this.senderUuid = pe.predecessorUuid;
    this.receiverUuid = pe.uuid;
    this.receiverAddress = pe.receivingAddress;
    this.receiverPort = pe.receivingPort;
    this.content = pe.content;
  }

  public Transmission(UUID senderUuid, UUID receiverUuid, String receiverAddress, int receiverPort, String content) {
    if (senderUuid == null || receiverUuid == null || receiverAddress == null || content == null || "".equals(content)) {
      throw new NullPointerException("sender: " + senderUuid + ", receiver " + receiverUuid + ", " + receiverAddress + ":" + receiverPort + ", content " + content);
    }

    this.senderUuid = senderUuid;
    this.receiverUuid = receiverUuid;
    this.receiverAddress = receiverAddress;
    this.receiverPort = receiverPort;
    this.content = content;
  }
}
