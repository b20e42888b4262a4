/*
 * Identifies the receiving end of a transmission by the port it receives on and the UUID of the
 * receiving application. ReceiverTokenImpl keeps both in final fields and builds equals, hashCode
 * and toString from them, so two tokens for the same application and port act as one key in a map
 * or set.
 */
package ellatix.monitoring.transmissions;

import java.util.Objects;
import java.util.UUID;

/**
 * The receiving end of a transmission: the application and the port it receives on.
 */
public interface ReceiverToken extends TransmissionToken {

    /**
     * Equal when port and application are equal.
     */
    public static class ReceiverTokenImpl implements ReceiverToken {

        private final int receivingPort;
        private final UUID applicationUuid;

        public ReceiverTokenImpl(int receivingPort, UUID applicationUuid) {
            this.receivingPort = receivingPort;
            this.applicationUuid = applicationUuid;
        }

        @Override
        public UUID getApplicationUuid() {
            return applicationUuid;
        }

        @Override
        public int hashCode() {
            // Hashes exactly the two fields equals compares, so equal tokens share a hash code; a
            // null UUID is accepted by Objects.hash.
            return Objects.hash(receivingPort, applicationUuid);
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof also rejects null, so only another ReceiverTokenImpl can be equal.
            if (!(obj instanceof ReceiverTokenImpl)) {
                return false;
            }
            ReceiverTokenImpl other = (ReceiverTokenImpl) obj;
            return receivingPort == other.receivingPort && Objects.equals(applicationUuid, other.applicationUuid);
        }

        @Override
        public String toString() {
            return "ReceiverToken{" + applicationUuid + " @" + receivingPort + "}";
        }
    }
}
