package ellatix.core.mediaApplications;

/**
 * An application consuming a content.
 */
public interface ConsumerApplication extends MediaApplication {

    /**
     * Descriptor of the content the application asks for.
     */
    public String getRequestedContentDescriptor();
}
