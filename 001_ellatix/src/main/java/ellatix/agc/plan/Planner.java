package ellatix.agc.plan;

/**
 * A matchmaker that computes stream routes over a topology.
 */
public interface Planner {

    /**
     * Execute one matchmaking run.
     */
    void match();
}
