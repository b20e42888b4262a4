package ellatix.core.controllers;

import ellatix.core.mediaApplications.MediaApplication;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of the controllers: keeps the application and the event listener, and stops the
 * application once.
 */
public abstract class ControllerSkelet implements Controller {

    protected final MediaApplication application;
    /**
     * Starts as the void listener, so events fired before runApplication are dropped rather than
     * failing.
     */
    protected final AtomicReference<AppEventListener> eventListener = new AtomicReference<>(AppEventListener.VOID_LISTENER);
    protected final AtomicBoolean isStopped = new AtomicBoolean(false);

    public ControllerSkelet(MediaApplication application) {
        this.application = application;
    }

    /**
     * Stores the listener; subclasses call it first.
     */
    @Override
    public void runApplication(AppEventListener listener) throws IOException {
        // The listener is replaced on every run, so events go to the latest one.
        eventListener.set(listener == null ? AppEventListener.VOID_LISTENER : listener);
    }

    /**
     * Marks the controller stopped, then stops the application; later calls do nothing.
     */
    @Override
    public final void stopApplication() {
        // getAndSet lets only one of several concurrent callers stop the application.
        if (!isStopped.getAndSet(true)) {
            stopApplicationInternal();
        }
    }

    /**
     * Called at most once, from the first stopApplication.
     */
    protected abstract void stopApplicationInternal();

    protected void fireEvent(AppEvent event) {
        eventListener.get().onApplicationEvent(event);
    }

    @Override
    public MediaApplication getMediaApplication() {
        return application;
    }
}
