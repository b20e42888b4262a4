package ellatix.agc.plan;

import ellatix.core.plan.Plan;

import java.util.Map;

/**
 * Turns the results of a {@link Planner} into AGC plans.
 */
public interface PlanManager {

    /**
     * @return the plan for the current topology and content mapping; may be null before the
     *     first plan was made
     */
    Plan getPlan();

    /**
     * Sets the consumer content descriptor to producer content descriptor mapping.
     */
    void setContentMapping(Map<String, String> contentMapping);
}
