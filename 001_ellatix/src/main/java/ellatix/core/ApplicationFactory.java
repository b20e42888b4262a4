package ellatix.core;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.controllers.Controller;

import java.util.UUID;

/**
 * Creates the controllers of one kind of application, registered at the {@link Core} under its name.
 */
public interface ApplicationFactory {

    /**
     * @param config the factory's section of the node configuration
     */
    public void setConfiguration(ObjectNode config);

    public String getName();

    /**
     * @return the configuration of a new application, to be filled in and passed to {@link #startApplication}
     */
    public ObjectNode newTemplate();

    /**
     * Core passes a fresh random uuid, but keys the controller by the UUID its media application
     * reports.
     */
    public Controller startApplication(UUID uuid, ObjectNode config);
}
