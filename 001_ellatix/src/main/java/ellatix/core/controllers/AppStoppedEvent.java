package ellatix.core.controllers;

/**
 * The application has stopped and left its node.
 */
public interface AppStoppedEvent extends AppEvent {
}
