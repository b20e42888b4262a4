/*
 * Carries an EllaTixMessage as pre-serialized bytes next to copies of its sender and receiver ids,
 * so those ids can be read without rebuilding the message.
 */
package ellatix.clientServerCommunication;

import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.ConnectorID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Additional neccessary wrapper indirection to have the senser's and the receiver's
 * id pre-parsed on the server side before sending the message to the group.
 */
public class CSMessageWrapper implements Serializable {
    final ConnectorID sender;
    final ConnectorID receiver;
    private final byte[] messageBytes;

    public CSMessageWrapper(EllaTixMessage message) throws IOException {
        this.sender = message.sender;
        this.receiver = message.receiver;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(message);
        // The bytes are fixed at construction, so later changes to the message object do not alter
        // what this wrapper carries.
        messageBytes = bos.toByteArray();
    }

    public EllaTixMessage getMessage() throws IOException, ClassNotFoundException {
        ByteArrayInputStream bis = new ByteArrayInputStream(messageBytes);
        ObjectInputStream ois = new ObjectInputStream(bis);
        // Applies the same class filter as the connection streams before the rebuilt message is
        // read.
        ois.setObjectInputFilter(CSCommunicator.FILTER);
        return (EllaTixMessage) ois.readObject();
    }
}
