/*
 * Callback for events of a running application; VOID_LISTENER is the do-nothing default.
 */
package ellatix.core.controllers;

public interface AppEventListener {

    /** Ignores every event. */
    public static final AppEventListener VOID_LISTENER = new AppEventListener() {
        @Override
        public void onApplicationEvent(AppEvent event) {
        }
    };

    public void onApplicationEvent(AppEvent event);
}
