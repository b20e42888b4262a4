/*
 * Message listener whose only handler throws UnsupportedOperationException for every arriving
 * message.
 */
package ellatix.gui;

import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;

public class PlanUpdater implements MessageListener {
	
	@Override
	public void onMessageArrived(EllaTixMessage message){
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
