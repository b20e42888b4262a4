/*
 * Callback a NetworkConnector invokes for each delivered message.
 */
package ellatix.core.p2p;

public interface MessageListener {

    public void onMessageArrived(EllaTixMessage message);
}
