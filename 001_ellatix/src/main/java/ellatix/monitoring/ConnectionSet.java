/*
 * Holds a node's connections with at most one holder per local and remote interface pair. add
 * replaces an existing holder for the same pair, so a newer snapshot with another state or latency
 * overwrites the old one instead of being ignored as a plain HashSet would do. Lookups that find
 * nothing return a new DOWN holder rather than null.
 */
package ellatix.monitoring;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ConnectionSet extends HashSet<ConnectionStateHolder> {
    
    /**
     * Reads the node's "connectivity" property. Any other value, including none, yields a new
     * empty set that is not stored on the node.
     */
    public static ConnectionSet getConnectivity(NetworkNode node) {
        Object o = node.getProperty("connectivity");
        if (o instanceof ConnectionSet) return (ConnectionSet) o;
        else return new ConnectionSet();
    }
    
    /**
     * Copies each connection as a DOWN holder with no latency, keeping its interface pair.
     */
    static ConnectionSet conectionDownClone(ConnectionSet set) {
        ConnectionSet ret = new ConnectionSet();
        for (ConnectionStateHolder c : set)
            ret.add(new ConnectionStateHolder(c.localInterface, c.remoteInterface));
        return ret;
    }
    
    private boolean match(ConnectionStateHolder c1, ConnectionStateHolder c2) {
        return c1.localInterface.equals(c2.localInterface) && c1.remoteInterface.equals(c2.remoteInterface);
    }
    
    public Set<ConnectionStateHolder> getOutConnections(NodeInterface fromInterface) {
        Set<ConnectionStateHolder> ret = new HashSet<>();
        for (ConnectionStateHolder c : this)
            if (c.localInterface.equals(fromInterface))
                ret.add(c);
        return ret;
    }
    
    public ConnectionStateHolder getState(ConnectionStateHolder previous) {
        return getConnection(previous.localInterface, previous.remoteInterface);
    }
    
    public ConnectionStateHolder getConnection(NodeInterface sourceInterface,
            NodeInterface destinationInterface) {
        // Interfaces on different subnets never form a connection, so this case throws
        // IllegalArgumentException.
        if (!sourceInterface.subnetName.equals(destinationInterface.subnetName))
            throw new IllegalArgumentException("Interfaces do not belong to the same subnet");
        for (ConnectionStateHolder c : this) {
            if (c.localInterface.equals(sourceInterface) && c.remoteInterface.equals(destinationInterface))
                return c;
        }
        // The fallback holder is DOWN and is not added to this set.
        return new ConnectionStateHolder(sourceInterface, destinationInterface);
    }
  
    public boolean containsLink(Object c) {
        if (contains(c)) return true;
        return false;
    }
        
    /**
     * Removes by interface pair rather than by the passed instance. Any argument that is not a
     * ConnectionStateHolder throws ClassCastException.
     */
    @Override
    public boolean remove(Object o) {
        if (!(o instanceof ConnectionStateHolder))
            throw new ClassCastException("Unknown object " + o);
        for (ConnectionStateHolder c : this)
            if (match((ConnectionStateHolder) o, c))
                return super.remove(c);
        return false;
    }
    
    @Override
    public boolean add(ConnectionStateHolder c) {
        // Removing first is what lets the new holder replace an equal one. The result is true only
        // when the pair was not present before.
        boolean ret = remove(c);
        super.add(c);
        return !ret;
    }
    
    @Override
    public boolean addAll(Collection<? extends ConnectionStateHolder> that) {
        boolean ret = false;
        // The add call comes before ||, so it runs for every element even after ret has become
        // true.
        for (ConnectionStateHolder c : that)
            ret = this.add(c) || ret;
        return ret;
    }
}
