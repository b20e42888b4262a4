package ellatix.core.controllers;

/**
 * Something happened while the application runs.
 */
public interface RuntimeEvent extends AppEvent {
}
