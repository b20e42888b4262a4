package ellatix.core.controllers;

/**
 * The application has started.
 */
public interface AppStartedEvent extends AppEvent {
}
