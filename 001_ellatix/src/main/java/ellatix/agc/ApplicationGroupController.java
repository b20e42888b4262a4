/*
 * Decides which node with an "agc" property runs the planning loop. Each such node starts IDLE and
 * listens for node updates. Seeing another node RUNNING pushes back a random deadline and makes a
 * running local AGC step down to IDLE. Once the deadline passes without such a sighting, the node
 * switches itself to RUNNING and starts the loop thread named by its AgcState. Remote control
 * messages addressed by node UUID enable or disable it. The current state is published through a
 * node property updater and fireNodeUpdated.
 */
package ellatix.agc;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;

import java.io.Serializable;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Top-level AGC-related class. Allows for starting, stopping and monitoring AGC
 * state.
 */
public class ApplicationGroupController {

    private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(ApplicationGroupController.class);
    
    /**
     * Content is the target node UUID at index 0 and the Boolean enabled flag at index 1, read
     * back in the listener below.
     */
    public static MessageType REMOTE_CONTROL_MESSAGE_TYPE = MessageType
	    .createCustomMessageType("AGC remote control message", "Target " +
		    "node UUID", "Enabled flag");

    /**
     * Starts listening to AGC status messages and control AGC state according
     * to message content.
     */
    public static ApplicationGroupController attachAgc(Core core) {
        //Parse property and check for invalid values.
        AgcState state = (AgcState) core.getLocalNode().getProperty("agc");
        // Null when the node has no "agc" property or the parser returned null for an unknown
        // descriptor; no controller or listener is then created.
        if (state == null) {
            return null;
        }
        
        logger.debug("Starting AGC control: " + state);
        ApplicationGroupController agc = new ApplicationGroupController(core);
        // init registers the listener, property updater and shutdown hook; the constructor alone
        // does not.
        agc.init();
        return agc;
    }
    
    /**
     * Broadcast to all nodes; only the node whose own UUID matches acts on it.
     */
    public static void enableRemoteAgc(Core core, UUID remoteNodeUuid) {
	EllaTixMessage message = EllaTixMessage
		.newInstance(REMOTE_CONTROL_MESSAGE_TYPE, remoteNodeUuid, true);
	
	core.getConnector().sendMessageToGroup(message, GroupConnectorID.ALL_NODES);
    }
    
    public static void disableRemoteAgc(Core core, UUID remoteNodeUuid) {
	EllaTixMessage message = EllaTixMessage
		.newInstance(REMOTE_CONTROL_MESSAGE_TYPE, remoteNodeUuid, false);
	
	core.getConnector().sendMessageToGroup(message, GroupConnectorID.ALL_NODES);
    }

    /**
     * Answers the core's property refresh with the current volatile state.
     */
    private final Callable<Serializable> nodePropertyUpdater = new Callable<Serializable>() {

        @Override
        public AgcState call() {
            logger.trace("Reporting node property: " + state);
            return state;
        }
    };
    private final MessageListener nodeListener;

    private final Core core;
    private final UUID localNodeUuid;
    private volatile AgcState state;
    /**
     * Deadline of 2000 ms plus a random 0 to 4999 ms, for example 2000 + 3000 = 5000 ms from now,
     * so nodes reach their deadlines at different times.
     */
    private long startAgcIfUnseenUntil = System.currentTimeMillis() + 2000 + new Random().nextInt(5000);
    /**
     * Reference to the AGC loop thread if local AGC state is
     * {@code RUNNING}.
     */
    private AgcLoopThread matchMaker = null;
    /**
     * Guards matchMaker and every state transition; setState, enable, disable and the shutdown
     * hook all take it.
     */
    private final Object matchMakerLock = new Object();

    private ApplicationGroupController(Core core) {
        // The "agc" property must already hold an AgcState, as attachAgc checks first.
        if (!(core.getLocalNode().getProperty("agc") instanceof AgcState)) {
            throw new IllegalStateException("Unknown AGC configuration: " + core.getLocalNode().getProperty("agc"));
	}
        this.core = core;
        localNodeUuid = core.getLocalNode().uuid;
        state = (AgcState) core.getLocalNode().getProperty("agc");

        //Register message listener.
        nodeListener = new MessageListener() {

            @Override
            public void onMessageArrived(EllaTixMessage message) {
                if (message.type.equals(MessageType.NODE_UPDATE_MESSAGE)) {
                    NetworkNode node = (NetworkNode) message.content[0];
                    logger.trace("Checking remote AGC presence ...");
                    // DISABLED nodes ignore node updates; a RUNNING node steps down on seeing
                    // another RUNNING AGC.
                    if (state.state == AgcState.State.DISABLED) return;
                    // Updates from nodes without an AgcState return before the deadline check, so
                    // they never trigger promotion.
                    if (!(node.getProperty("agc") instanceof AgcState)) {
                        //Node does not have an AgcProperty.
                        return;
                    }
                    //Negotiate with other AGCs.
                    if (localNodeUuid.equals(node.uuid)) {
                        //We're being compared with ourselves.
                    } else {
                        AgcState remoteState = (AgcState) node.getProperty("agc");
                        // Only a remote RUNNING AGC resets the deadline; IDLE or DISABLED remotes
                        // leave it as it is.
                        if (remoteState.state == AgcState.State.RUNNING) {
                            //We saw a remote AGC.
                            startAgcIfUnseenUntil = System.currentTimeMillis() + 2000 + new Random().nextInt(5000);
                            if (state.state.equals(AgcState.State.RUNNING)) {
                                setState(AgcState.State.IDLE);
                            }
                        }
                    }
                    // Also reached on updates about the local node itself, so those can promote it
                    // too.
                    if (System.currentTimeMillis() > startAgcIfUnseenUntil) {
                        setState(AgcState.State.RUNNING);
                    }

		    return;
		}
		
		if (message.type.equals(REMOTE_CONTROL_MESSAGE_TYPE)) {
		    // Messages addressed to other node UUIDs are ignored.
		    if (!localNodeUuid.equals(message.content[0])) return;
	
		    Boolean enabled = (Boolean) message.content[1];
		    
		    if (enabled) {
			enable();
		    } else {
			disable();
		    }
		}
	    }
        };

	// Called directly rather than through setState, so no lock is taken and no node update is
	// fired during construction.
	setStateIdle();
    }

    private ApplicationGroupController init() {
        // On core shutdown the AGC is disabled, which terminates any running loop thread.
        core.addCoreShutdownHook(new Runnable() {

            @Override
            public void run() {
                synchronized (matchMakerLock) {
                    setStateDisabled();
                }
            }
        });
	
	MessageType[] messageTypes = { MessageType.NODE_UPDATE_MESSAGE,
	    REMOTE_CONTROL_MESSAGE_TYPE };
	
	core.getConnector().attachMessageListener(nodeListener, messageTypes);
        core.addNodePropertyUpdater("agc", nodePropertyUpdater, true);
        return this;
    }

    /**
     * Maybe called more than once when already in IDLE state.
     */
    private void setStateIdle() {
        logger.debug("Setting state IDLE");
        if (matchMaker != null) {
            matchMaker.terminate();
            matchMaker = null;
        }
        state = state.derive(AgcState.State.IDLE);
    }

    /**
     * Called when switching to RUNNING state from IDLE or DISABLED state. If
     * the AGC class is unknown, throws NPE.
     */
    private void setStateRunning() {
        logger.debug("Setting state RUNNING");
        // A new loop thread is created only when none exists or the previous one has died.
        if (matchMaker == null || !matchMaker.isAlive()) {
            matchMaker = null;
            // Chooses the thread type by comparing the class stored in the AgcState with each
            // known class.
            if (state.clazz == DummyAgcLoopThread.class) {
                matchMaker = new DummyAgcLoopThread(core);
            }
            if (state.clazz == AcoAgcLoopThread.class) {
                matchMaker = new AcoAgcLoopThread(core);
            }
            if (state.clazz == SimpleAgcLoopThread.class) {
                matchMaker = new SimpleAgcLoopThread(core);
            }
            if (matchMaker == null) {
                // Thrown for any class other than the three handled above.
                throw new NullPointerException("Unknown MatchMaker class: " + state.clazz);
            }
            matchMaker.start();
            // The state becomes RUNNING only after the thread has started.
            state = state.derive(AgcState.State.RUNNING);
        }
    }

    /**
     * Maybe called more than once when already in DISABLED state.
     */
    private void setStateDisabled() {
        logger.debug("Setting state DISABLED");
        if (matchMaker != null) {
            matchMaker.terminate();
            matchMaker = null;
        }
        state = state.derive(AgcState.State.DISABLED);
    }

    private void setState(AgcState.State state) {
        synchronized (matchMakerLock) {
            // Requesting the current state does nothing and fires no node update.
            if (this.state.state.equals(state)) {
                return;
            }
            switch (state) {
                case IDLE:
                    setStateIdle();
                    break;
                case RUNNING:
                    setStateRunning();
                    break;
                case DISABLED:
                    setStateDisabled();
                    break;
                default:
                    throw new IllegalArgumentException("Requested state not recognized: " + state);
            }
            // Publishes the new state to other nodes after each real transition.
            core.fireNodeUpdated();
        }
    }

    /**
     * Only DISABLED moves, and only to IDLE; RUNNING is reached later through the deadline in the
     * listener.
     */
    public void enable() {
        synchronized (matchMakerLock) {
            if (state.state == AgcState.State.DISABLED) {
                setState(AgcState.State.IDLE);
            }
        }
    }

    /**
     * Works from IDLE or RUNNING; a RUNNING node also terminates its loop thread.
     */
    public void disable() {
        synchronized (matchMakerLock) {
            if (state.state != AgcState.State.DISABLED) {
                setState(AgcState.State.DISABLED);
            }
        }
    }
}
