package ellatix.core.p2p;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A message sent between nodes: its type and content, and the sender and receiver that the
 * {@link NetworkConnector} sets on sending.
 */
public class EllaTixMessage implements Serializable {

    public final MessageType type;
    public final Serializable[] content;
    public final ConnectorID sender;
    public final ConnectorID receiver;

    public EllaTixMessage(MessageType type, Serializable[] content) {
        // Sender and receiver stay null until the connector addresses the message.
        this(type, content, null, null);
    }

    private EllaTixMessage(MessageType type, Serializable[] content, ConnectorID sender, ConnectorID receiver) {
        if (type == null) {
            throw new NullPointerException("Message type is null");
        }
        this.type = type;
        // Content is never null. The caller's array is not copied, so later changes to it show in
        // the message.
        this.content = content == null ? new Serializable[0] : content;
        this.sender = sender;
        this.receiver = receiver;
    }

    public static EllaTixMessage newInstance(MessageType type, Serializable... content) {
        return new EllaTixMessage(type, content);
    }

    /**
     * @return a copy of this message with the given sender and receiver
     */
    EllaTixMessage addressed(ConnectorID sender, ConnectorID receiver) {
        // The copy shares the content array with this message.
        return new EllaTixMessage(type, content, sender, receiver);
    }

    @Override
    public String toString() {
        return type + ":" + Arrays.toString(content) + " (" + sender + " -> " + receiver + ")";
    }
}
