package ellatix.ultragrid;

import ellatix.core.mediaApplications.ConsumerApplication;

import java.util.Map;
import java.util.UUID;

/**
 * An UltraGrid process receiving and displaying a content.
 */
public class UltraGridConsumerApplication extends UltraGridApplication implements ConsumerApplication {

    /**
     * The factories always pass MEDIUM; the consumer's priority number travels as property
     * "priority".
     */
    public enum Priority {
        MEDIUM
    }

    private final String requestedContent;

    /**
     * The priority argument is not stored. Only the content descriptor and the properties are
     * kept.
     */
    public UltraGridConsumerApplication(UUID uuid, UUID parentNodeUuid, String name, String requestedContent, Priority priority, Map<String, String> properties) {
        super(uuid, parentNodeUuid, name, properties);
        this.requestedContent = requestedContent;
    }

    @Override
    public String getRequestedContentDescriptor() {
        return requestedContent;
    }
}
