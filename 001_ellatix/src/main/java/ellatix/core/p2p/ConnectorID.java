package ellatix.core.p2p;

import java.io.Serializable;

/**
 * Address of a message receiver: a single node or a group of nodes.
 * Subclasses compare by value.
 */
public abstract class ConnectorID implements Serializable {
}
