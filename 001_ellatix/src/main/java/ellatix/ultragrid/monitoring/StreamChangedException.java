package ellatix.ultragrid.monitoring;

import ellatix.core.controllers.AppEvent;

/**
 * Used by parsers to signal a state change, e.g., when the stream changes
 * bitrate and resets the statistics numbers. This exception must contain the
 * {@see ellatix.core.controllers.AppEvent} that should be thrown when
 * the new state is stable.
 *
 */
class StreamChangedException  extends Exception {
    
    public final AppEvent event;

    public StreamChangedException(AppEvent event) {
        // A null event is rejected here, so the event field is never null for the code that
        // catches this exception.
        if (event == null) {
            throw new NullPointerException("Cannot create a StreamChangedException with null event");
        }
        this.event = event;
    }
    
}
