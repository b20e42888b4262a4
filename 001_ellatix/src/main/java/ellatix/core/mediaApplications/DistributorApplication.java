package ellatix.core.mediaApplications;

/**
 * An application forwarding received streams to other applications.
 */
public interface DistributorApplication extends MediaApplication {
}
