package ellatix.core.controllers;

import ellatix.core.mediaApplications.MediaApplication;

/**
 * An event of a running application, passed to the {@link AppEventListener} of its controller.
 */
public interface AppEvent {

    public String getDescription();

    /**
     * The application that produced the event.
     */
    public MediaApplication getApplication();
}
