package ellatix.monitoring;

/**
 * Set of {@link Topology} extensions.
 */
@Deprecated
public enum TopologyExtension {

    /**
     * Of these, ensureExtension acts only on CONNECTIVITY; NODE_COMPONENTS is ignored there.
     */
    CONNECTIVITY,
    NODE_COMPONENTS,
}
