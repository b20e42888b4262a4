package ellatix.core.controllers;

import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.PlanElement;

import java.io.IOException;
import java.util.List;

/**
 * Runs one media application and applies to it its elements of the plan.
 */
public interface Controller {

    public enum Status {
        IDLE, RUNNING, TERMINATED
    }

    /**
     * In ControllerSkelet a null listener means events are ignored.
     */
    public void runApplication(AppEventListener listener) throws IOException;

    /**
     * In ControllerSkelet only the first call has effect.
     */
    public void stopApplication();

    /**
     * @param patch the plan elements of this controller's application
     */
    public void applyPatch(List<PlanElement> patch) throws IOException;

    public Status getStatus();

    public String getControllerName();

    public ControllerHandle getControllerHandle();

    public MediaApplication getMediaApplication();
}
