/*
 * Pairs a receiving port with a consumer UUID; both fields are public and mutable.
 */
package ellatix.agc;

import java.util.UUID;

public class ReceivingTuple {
	public int receivingPort;
	public UUID consumerUUID;
	public ReceivingTuple(final int incomingPort, final UUID consumerUUID) {
		this.receivingPort = incomingPort;
		this.consumerUUID = consumerUUID;
	}
}
