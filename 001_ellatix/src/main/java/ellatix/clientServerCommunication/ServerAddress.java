/*
 * Holds the server's host name and port as final fields, both exposed to Jackson through
 * JsonProperty.
 */
package ellatix.clientServerCommunication;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ServerAddress {
    @JsonProperty
    public final String address;
    @JsonProperty
    public final int port;

    public ServerAddress(String address, int port) {
        this.address = address;
        this.port = port;
    }
}
