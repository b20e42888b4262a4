/*
 * Runs a periodic planning loop on its own thread. Subclasses supply an initial plan from warmUp
 * and each later plan from doMatch, and the loop broadcasts every plan to all nodes as a
 * NEW_PLAN_MESSAGE. Between iterations the thread sleeps up to PLAN_CHECK_TIMEOUT, and an
 * interrupt cuts that sleep short so planning starts at once. After each deployment it pauses for
 * STABILIZATION_TIME, and interrupts do not end that pause early. terminate sets a flag and
 * interrupts, which ends both kinds of wait and then the loop.
 */
package ellatix.agc;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.NetworkConnector;
import ellatix.core.plan.Plan;
import ellatix.monitoring.TopologyAggregator;

import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public abstract class AgcLoopThread extends Thread implements Serializable {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(AgcLoopThread.class);

    /**
     * Longest wait between planning iterations, in milliseconds; an interrupt shortens it.
     */
    public static final long PLAN_CHECK_TIMEOUT = 5000;
    /**
     * Pause after each deployment, in milliseconds, during which an interrupt is held back until
     * the pause ends.
     */
    public static final long STABILIZATION_TIME = 1000;

    protected volatile Map<NetworkNode, PortManager> portMapping = new HashMap<>();

    private volatile String name;
    protected final Core core;
    protected final NetworkConnector connector;
    /**
     * Volatile because getCurrentPlan reads it from other threads while the loop thread writes it.
     */
    protected volatile Plan currentPlan = null;
    private volatile boolean terminated = false;

    @Deprecated
    private final PrintStream planLogStream;
    private Plan lastDeployedPlan = Plan.EMPTY_PLAN;

    public AgcLoopThread(Core core) {
        super("AGC loop thread");
        this.connector = core.getConnector();
        this.core = core;
        logger.trace("Thread created");

        PrintStream os;
        try {
            // The path is relative to the working directory; if the file cannot be opened the
            // stream stays null and plan logging is skipped.
            os = new PrintStream("logs/plans.txt");
        } catch (FileNotFoundException ex) {
            os = null;
        }
        planLogStream = os;
    }

    /**
     * Implements {@code Runnable}.
     */
    @Override
    public void run() {
        logger.trace("Thread started");

        currentPlan = warmUp();
        logger.debug("Initial plan: " + currentPlan);
        deployPlan(currentPlan);
        waitUninterruptibly(STABILIZATION_TIME);
        // Interrupts itself so the first waitForInterrupt returns at once and the first doMatch
        // runs without a full PLAN_CHECK_TIMEOUT delay.
        interrupt();

        while (!terminated) {
            logger.trace("Starting iteration");
            waitForInterrupt(PLAN_CHECK_TIMEOUT);
            logger.trace("Planning");
            Plan plan = null;
            try {
                plan = doMatch();
                // A plan that fails validation is only logged as a warning and is still deployed.
                if (plan != null && !PlanValidator.validate(plan, TopologyAggregator.getInstance(core).getPresentNodes())) {
                    logger.warn("Failed to validate plan; Publishing it anyway");
                }
            } catch (Exception ex) {
                // A failing matchmaker only skips this iteration; the loop keeps running.
                logger.warn("MatchMaker failed: " + ex, ex);
                continue;
            }
            if (plan == null) continue;
            // A terminate call made while doMatch was running discards the new plan instead of
            // deploying it.
            if (terminated) {
                break;
            }
            logger.debug("New plan created: " + (plan == null ? "null " : plan.elements.size() + " plan elements"));
            if (logger.isTraceEnabled()) logger.trace("  " + plan);
            if (plan == null) {
                logger.trace("Plan is null");
                continue;
            }
            logger.trace("Deploying plan");
            deployPlan(plan);
            logger.trace("Plan deployed, suspending");
            waitUninterruptibly(STABILIZATION_TIME);
            logger.trace("Woke up");
        }
        logger.debug("Exiting planning loop");
        if (planLogStream != null) {
            planLogStream.close();
        }
    }

    /**
     * Returns on timeout or on interrupt; the caught exception clears the interrupt flag, so each
     * interrupt triggers a single early wake-up.
     */
    protected void waitForInterrupt(long timeoutMillis) {
        try {
            TimeUnit.MILLISECONDS.sleep(timeoutMillis);
        } catch (InterruptedException ex) {
            //OK
        }
    }

    /**
     * Sleeps the full time even if interrupted, by sleeping again for the remainder. For example,
     * with 1000 ms and an interrupt at 300 ms it sleeps another 700 ms and then restores the flag,
     * so the next waitForInterrupt returns immediately. It stops early only on terminate.
     */
    protected void waitUninterruptibly(long timeoutMillis) {
        long wakeTime = System.currentTimeMillis() + timeoutMillis;
        boolean wasInterrupted = false;
        while (System.currentTimeMillis() < wakeTime && !terminated) {
            try {
                long tts = wakeTime - System.currentTimeMillis();
                if (tts > 0) TimeUnit.MILLISECONDS.sleep(tts);
            } catch (InterruptedException ex) {
                wasInterrupted = true;
            }
        }
        if (wasInterrupted) Thread.currentThread().interrupt();
    }

    protected void deployPlan(Plan plan) {
        // Only plans that differ from the last logged one are written to the log, but every plan
        // is broadcast below.
        if (plan.hasChanged(lastDeployedPlan)) {
            if (planLogStream != null) {
                planLogStream.println(new Date());
                Plan.printPlan(planLogStream, plan, "    ");
            }
            lastDeployedPlan = plan;
        }
        connector.sendMessageToGroup(new EllaTixMessage(MessageType.NEW_PLAN_MESSAGE, new Serializable[]{plan}),
                                     GroupConnectorID.ALL_NODES);
        currentPlan = plan;
    }

    /**
     * Returns the last deployed plan.
     */
    public Plan getCurrentPlan() {
        return currentPlan;
    }

    @Override
    public void interrupt() {
        logger.debug("Interrupting AGC from thread " + Thread.currentThread().getName());
        super.interrupt();
    }

    public void terminate() {
        logger.debug("Terminating the planning loop thread");
        terminated = true;
        interrupt();
    }

    protected abstract Plan warmUp();

    protected abstract Plan doMatch();

    public abstract void setDescriptorMap(Map<String, String> consumerToProducerDescriptorMap);
}
