/*
 * Delivers topology events to one TopologyListener on its own thread, so a slow listener does not
 * block the code that produces the events. Producers call addPill, which adds to an unbounded
 * queue. run takes pills in order and calls the callback matching the pill's subclass. terminate
 * ends the loop, and pills still queued at that point are never delivered.
 */
package ellatix.monitoring;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

class ListenerThread extends Thread {
    private static final Logger logger = Logger.getLogger(ListenerThread.class);
    
    /**
     * Unbounded, so addPill never blocks. A backlog above 200 pills is only logged by run.
     */
    private final BlockingQueue<ListenerPill> queue = new LinkedBlockingQueue<>();
    private final TopologyListener listener;
    private final AtomicBoolean terminated = new AtomicBoolean(false);

    public ListenerThread(TopologyListener listener) {
        super("Topology listener thread for " + listener);
        this.listener = listener;
    }
    
    @Override
    public void run() {
        logger.debug("Starting " + getName());
        // The flag is checked between pills, so a terminate call during a callback ends the loop
        // after that callback returns.
        while (!terminated.get()) {
            try {
                ListenerPill pill = queue.take();
                logger.trace("" + getName() + " processing pill "+pill);
                //queue size test
                if (queue.size() > 200) {
                    logger.warn("Queue size of "+getName()+" is "+queue.size()+". The listener thread may be congested!");
                }
                //expose the pill - update is always present, some pills have other attributes set
                if (pill instanceof ListenerPill.InitListenerPill) {
                    listener.init(((ListenerPill.InitListenerPill) pill).topology);
                } else if (pill instanceof ListenerPill.NewNodePill) {
                    listener.onNewNodeAppeared(((ListenerPill.NewNodePill) pill).newNode, pill.update);
                } else if (pill instanceof ListenerPill.NodeUpdatePill) {
                    listener.onNodeChanged(((ListenerPill.NodeUpdatePill) pill).node, pill.update);
                } else if (pill instanceof ListenerPill.NodeLeftPill) {
                    listener.onNodeLeft(((ListenerPill.NodeLeftPill) pill).node, pill.update);
                } else /*common pill*/{
                    listener.update(pill.update);
                }
                //check for interrupts always as the last step of processing!
                if (isInterrupted()) {
                    throw new InterruptedException();
                }
            } catch (InterruptedException ex) {
                //terminate the listener if not yet terminated
                if (terminated.getAndSet(true)) {
                    logger.debug("Terminating " + this);
                } else {
                    logger.error("Listener thread for " + getName() + " interrupted unexpectedly! Terminating listener", ex);
                }
                break;
            }
        }
        logger.debug("" + getName() + " terminqated");
    }
    
    /**
     * A null pill throws even after termination. Pills added after terminate are logged and
     * dropped.
     */
    public void addPill(ListenerPill pill) {
        if (pill == null) {
            throw new NullPointerException("Cannot insert null pill to listener queue!");
        }
        if (!terminated.get()) {
            queue.add(pill);
        } else {
            logger.warn("Attempting to commit listener pill to a terminated listener " + getName() + "! Ignored. Pill=" + pill);
        }
    }
    
    /**
     * The flag is set before interrupt so that the catch block in run sees a requested shutdown,
     * not an unexpected one.
     */
    public void terminate() {
        logger.debug("Issuing terminate command to " + getName());
        terminated.set(true);
        interrupt();
    }
}
