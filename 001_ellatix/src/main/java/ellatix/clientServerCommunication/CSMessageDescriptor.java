/*
 * Message kinds placed in the first slot of each Serializable[] frame; toString returns the short
 * wire text, not the constant name.
 */
package ellatix.clientServerCommunication;

enum CSMessageDescriptor {
    HANDSHAKE("HELLO"),
    CLOSE_CONNECTION("CLOSE"),
    ELLATIX_MESSAGE("ELLATIX_MESSAGE"),
    GROUP_SUBSCRIBE("SUBSCRIBE"),
    GROUP_UNSUBSCRIBE("UNSUBSCRIBE");


    public final String text;

    private CSMessageDescriptor(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
