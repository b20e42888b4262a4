package ellatix.core.controllers;

/**
 * Direct control of a running application, beyond what its plan sets.
 */
public interface ControllerHandle {

    /**
     * The status of the controlled application.
     */
    public Controller.Status getStatus();
}
