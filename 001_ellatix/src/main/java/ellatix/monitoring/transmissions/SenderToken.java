/*
 * Identifies the sending end of a transmission by the sending application's UUID and the target
 * address and port it sends to. SenderTokenImpl keeps the three in final fields, and equals and
 * hashCode both use all three. One application sending to two ports therefore gives two distinct
 * tokens.
 */
package ellatix.monitoring.transmissions;

import java.util.Objects;
import java.util.UUID;

/**
 * The sending end of a transmission: the application and the address and port it sends to.
 */
public interface SenderToken extends TransmissionToken {

    /**
     * Equal when application, address and port are equal.
     */
    public static class SenderTokenImpl implements SenderToken {

        private final UUID applicationUuid;
        private final String targetAddress;
        private final int targetPort;

        public SenderTokenImpl(UUID applicationUuid, String targetAddress, int targetPort) {
            this.applicationUuid = applicationUuid;
            this.targetAddress = targetAddress;
            this.targetPort = targetPort;
        }

        @Override
        public UUID getApplicationUuid() {
            return applicationUuid;
        }

        @Override
        public int hashCode() {
            // Uses the same three fields as equals, so equal tokens hash alike; a null UUID or
            // address is accepted by Objects.hash.
            return Objects.hash(applicationUuid, targetAddress, targetPort);
        }

        @Override
        public boolean equals(Object obj) {
            // instanceof rejects null as well as any other SenderToken implementation.
            if (!(obj instanceof SenderTokenImpl)) {
                return false;
            }
            SenderTokenImpl other = (SenderTokenImpl) obj;
            // The address is compared as a plain string, so two spellings of one host count as
            // different targets.
            return Objects.equals(applicationUuid, other.applicationUuid)
                    && Objects.equals(targetAddress, other.targetAddress) && targetPort == other.targetPort;
        }

        @Override
        public String toString() {
            return "SenderToken{" + applicationUuid + " -> " + targetAddress + ":" + targetPort + "}";
        }
    }
}
