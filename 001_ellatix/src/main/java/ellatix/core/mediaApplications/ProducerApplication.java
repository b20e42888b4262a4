/*
 * Application that provides a content, named by its descriptor, in a collection of media formats.
 */
package ellatix.core.mediaApplications;

import ellatix.media.Format;

import java.util.Collection;

/**
 * An application producing a content.
 */
public interface ProducerApplication extends MediaApplication {

    public String getProvidedContentDescriptor();

    public Collection<Format> getFormats();
}
