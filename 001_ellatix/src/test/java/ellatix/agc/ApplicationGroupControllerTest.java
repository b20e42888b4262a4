/*
 * Starts a real core configured with the "dummy" AGC and follows its state through the "agc"
 * property of the local node. The expected sequence is IDLE right after attaching, then RUNNING
 * once no other AGC is seen, then IDLE again when another node's update announces a RUNNING AGC.
 * The remote disable and enable calls then move it to DISABLED and back to IDLE. Transitions
 * happen on other threads, so every check polls with a deadline instead of reading the state once.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ellatix.clientServerCommunication.ClientConnector;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageType;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class ApplicationGroupControllerTest {

    /**
     * Reads the state every 50 ms until it equals expected or millis have passed, and returns the
     * last state read. A timeout therefore fails the caller's assertEquals, which shows the state
     * actually reached instead of throwing.
     */
    static AgcState.State awaitState(Core core, AgcState.State expected, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        AgcState.State state = ((AgcState) core.getLocalNode().getProperty("agc")).state;
        while (state != expected && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            state = ((AgcState) core.getLocalNode().getProperty("agc")).state;
        }
        return state;
    }

    @Test
    void loneNodeStartsPlanningAndStepsDownForAnotherRunningAgc() throws Exception {
        // Registered before the core starts, so the "agc" entry of the config can be parsed into
        // the AgcState that awaitState casts to.
        NetworkNode.addPropertyParser("agc", new AgcPropertyParser());
        Core core = Core.startCore(Universe.config("agc-node", true, Universe.freePort(), "dummy"), ClientConnector.getConnectorFactory());
        try {
            ApplicationGroupController.attachAgc(core);
            assertEquals(AgcState.State.IDLE, ((AgcState) core.getLocalNode().getProperty("agc")).state);
            // with no other AGC seen for 2 to 7 s, the node's own updates start it
            assertEquals(AgcState.State.RUNNING, awaitState(core, AgcState.State.RUNNING, 10000));

            // another node of the universe announces a running AGC
            Universe.FakeNode other = new Universe.FakeNode("other", "127.0.0.2");
            // The update is sent through the core's own connector to ALL_NODES, the path real node
            // announcements take, so the local AGC learns of a RUNNING AGC on another node.
            other.properties.put("agc", new AgcState(DummyAgcLoopThread.class, "dummy", AgcState.State.RUNNING, UUID.randomUUID()));
            core.getConnector().sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NODE_UPDATE_MESSAGE, other.node()),
                    GroupConnectorID.ALL_NODES);
            assertEquals(AgcState.State.IDLE, awaitState(core, AgcState.State.IDLE, 3000));

            // The remote calls are addressed to the local node's own uuid, so the message path is
            // exercised even though the target is this core.
            ApplicationGroupController.disableRemoteAgc(core, core.getLocalNode().uuid);
            assertEquals(AgcState.State.DISABLED, awaitState(core, AgcState.State.DISABLED, 3000));
            ApplicationGroupController.enableRemoteAgc(core, core.getLocalNode().uuid);
            assertEquals(AgcState.State.IDLE, awaitState(core, AgcState.State.IDLE, 3000));
        } finally {
            core.stop();
        }
    }
}
