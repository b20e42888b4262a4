/*
 * Wraps an AgcState, together with the UUID of the node it belongs to, as a topology entry whose
 * identity is the state's UUID.
 */
package ellatix.monitoring;

import ellatix.agc.AgcState;
import ellatix.core.TopologyObject;

import java.util.UUID;

public class AgcObject implements TopologyObject {    
    public final AgcState state;
    public final UUID nodeUuid;

    AgcObject(AgcState state, UUID parentNodeUuid) {
        this.state = state;
        this.nodeUuid = parentNodeUuid;
    }
    
    @Override
    public UUID getUuid() { return state.getUuid(); }

    /**
     * Throws when the UUIDs differ; otherwise it reports a change only when the inner state values
     * differ, compared with ==.
     */
    @Override
    public boolean hasChanged(TopologyObject o) throws IllegalArgumentException {
        if (!(this.state.uuid.equals(o.getUuid())))
            throw new IllegalArgumentException("Not the same object: this=" + this + ", that=" + o);
        AgcObject that = (AgcObject) o;
        return !(this.state.state == that.state.state);
    }
}
