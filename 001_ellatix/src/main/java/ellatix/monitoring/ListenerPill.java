/*
 * Work items for a ListenerThread. Every pill carries a TopologyUpdate, and each subclass picks
 * which TopologyListener callback the thread calls and adds the node or topology that callback
 * needs.
 */
package ellatix.monitoring;

import ellatix.core.NetworkNode;

import java.util.HashSet;

/**
 * Pill delivered to listener by the wrapping listener thread.
 */
class ListenerPill {
    public final TopologyUpdate update;
    
    public ListenerPill(TopologyUpdate update) {
        this.update = update;
    }
    
    /**
     * Carries a full Topology for listener.init. Its update is three empty sets, so the update
     * field is never null.
     */
    static final class InitListenerPill extends ListenerPill {
        public final Topology topology;

        public InitListenerPill(Topology topology) {
            super(new TopologyUpdate(new HashSet(), new HashSet(), new HashSet()));
            this.topology = topology;
        }
    }
    
    static final class NewNodePill extends ListenerPill {
        public final NetworkNode newNode;
        public NewNodePill(NetworkNode newNode, TopologyUpdate update) {
            super(update);
            this.newNode = newNode;
        }
    }
    
    static final class NodeUpdatePill extends ListenerPill {
        public final NetworkNode node;
        public NodeUpdatePill(NetworkNode node, TopologyUpdate update) {
            super(update);
            this.node = node;
        }
    }
    
    static final class NodeLeftPill extends ListenerPill {
        public final NetworkNode node;
        public NodeLeftPill(NetworkNode node, TopologyUpdate update) {
            super(update);
            this.node = node;
        }
    }
}
