/*
 * Mutable holder for a single producer UUID, set by the constructor.
 */
package ellatix.agc;

import java.util.UUID;

public class SendingTuple {
	public UUID producerUUID;
	public SendingTuple(UUID producerUUID) {
		this.producerUUID = producerUUID;
	}
}
