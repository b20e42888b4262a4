package ellatix.agc;

import ellatix.agc.plan.aco.AcoPlanManager;
import ellatix.core.Core;
import ellatix.core.plan.Plan;

import java.util.Map;

/**
 * AGC loop that delegates matchmaking to AcoPlanManager.
 */
public class AcoAgcLoopThread extends AgcLoopThread {
    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(AcoAgcLoopThread.class);

    private final AcoPlanManager planManager;

    public AcoAgcLoopThread(Core core) {
        super(core);
        
        // Built after super(core), so core and connector are already set; the thread is not
        // started yet.
        planManager = new AcoPlanManager(core, this);
    }

    /**
     * Gives the controller a chance to gather required info before running
     * matchmaking.
     */
    @Override
    protected Plan warmUp() {
        logger.trace("Warm up started");
        // Waits the full 5 s even if interrupted, then returns an empty plan to be deployed as the
        // initial plan.
        waitUninterruptibly(5000);
        return new Plan.PlanBuilder().getPlan();
    }

    /**
     * Run the matchmaker and return the plan. Called immediately after {@link
     * #warmUp()}.
     */
    @Override
    protected Plan doMatch() {
        return planManager.getPlan();
    }

    @Override
    public void terminate() {
        super.terminate();
    }

    @Override
    public void setDescriptorMap(Map<String, String> consumerToProducerDescriptorMap) {
        planManager.setContentMapping(consumerToProducerDescriptorMap);
    }
}
