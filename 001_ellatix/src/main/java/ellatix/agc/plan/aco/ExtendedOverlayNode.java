package ellatix.agc.plan.aco;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.DistributorApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.media.Format;
import ellatix.media.TranscodingResourceKind;
import ellatix.topology.NetworkSite;
import ellatix.topology.OverlayNetworkNode;
import ellatix.ultragrid.Constants;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Overlay node of the ACO planner. It stands for a {@link NetworkNode} (its applications and
 * interfaces are those of the latest snapshot given) and carries the load the planner puts on it.
 */
public class ExtendedOverlayNode extends OverlayNetworkNode {

    /**
     * Volatile so that a snapshot swapped in by updateOriginalNode is seen by threads reading
     * applications and interfaces.
     */
    private volatile NetworkNode original;
    private final EnumMap<TranscodingResourceKind, Double> load = new EnumMap<>(TranscodingResourceKind.class);
    private double overload = 1.0;

    public ExtendedOverlayNode(String name, NetworkSite site, EnumMap<TranscodingResourceKind, Double> resources, NetworkNode original) {
        super(name, site, resources);
        this.original = original;
        // Every resource kind gets a zero entry here. getLoad and addToLoad rely on that, since a
        // missing entry would unbox null and throw.
        resetLoad();
    }

    /**
     * Points this node at a newer snapshot of the same network node.
     */
    public void updateOriginalNode(NetworkNode node) {
        original = node;
    }

    public Collection<MediaApplication> getNodeApplications() {
        return original.getApplications();
    }

    public Set<NodeInterface> getInterfaces() {
        return original.getInterfaces();
    }

    public NetworkSite getSite() {
        return site;
    }

    /**
     * @return the producer of the given content on this node, or null
     */
    public ProducerApplication getProducer(String contentDescriptor) {
        // The first matching producer is returned if several offer the content; a null
        // contentDescriptor throws.
        for (MediaApplication app : getNodeApplications()) {
            if (app instanceof ProducerApplication
                    && contentDescriptor.equals(((ProducerApplication) app).getProvidedContentDescriptor())) {
                return (ProducerApplication) app;
            }
        }
        return null;
    }

    /**
     * @param blender true for the distributor designated as blender (its property "blending" is
     *     "true"), false for a plain one
     * @return such a distributor on this node, or null
     */
    public DistributorApplication getDistributor(boolean blender) {
        for (MediaApplication app : getNodeApplications()) {
            // A missing property or any value other than "true" counts as a plain distributor; the
            // first match is returned.
            if (app instanceof DistributorApplication
                    && blender == "true".equals(app.getProperty(Constants.BLENDER_DESIGNATION_PROPERTY_NAME))) {
                return (DistributorApplication) app;
            }
        }
        return null;
    }

    public Set<ConsumerApplication> getAllConsumers() {
        Set<ConsumerApplication> consumers = new HashSet<>();
        for (MediaApplication app : getNodeApplications()) {
            if (app instanceof ConsumerApplication) {
                consumers.add((ConsumerApplication) app);
            }
        }
        return consumers;
    }

    /**
     * Sets the load of every resource kind to zero; the overload stays.
     */
    public void resetLoad() {
        // Iterating all values keeps the map filled for every kind, so later lookups never see
        // null.
        for (TranscodingResourceKind kind : TranscodingResourceKind.values()) {
            load.put(kind, 0.0);
        }
    }

    public void addToLoad(EnumMap<TranscodingResourceKind, Double> added) {
        for (Map.Entry<TranscodingResourceKind, Double> e : added.entrySet()) {
            // Kinds absent from added keep their load; e.g. a load of 2.0 plus 0.5 for one kind
            // gives 2.5 for that kind only.
            load.put(e.getKey(), load.get(e.getKey()) + e.getValue());
        }
    }

    public double getLoad(TranscodingResourceKind kind) {
        return load.get(kind);
    }

    public double getOverload() {
        return overload;
    }

    public void setOverload(double overload) {
        this.overload = overload;
    }

    /**
     * A node passes a stream on unchanged, and turns it into another format only with a
     * distributor that lists that format among its compressions ("video-compress").
     */
    public boolean canTranscode(Format in, Format out) {
        // Equal formats always pass, even on a node without any distributor.
        if (out.equals(in)) {
            return true;
        }
        for (MediaApplication app : getNodeApplications()) {
            // The input format is not checked: any distributor listing the output format counts.
            if (app instanceof DistributorApplication && listsFormat(app, out)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if a consumer on this node lists the format among its compressions
     */
    public boolean canConsume(Format format) {
        for (ConsumerApplication consumer : getAllConsumers()) {
            if (listsFormat(consumer, format)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The "video-compress" property is a space separated list of {@code name[;quality;...]} entries.
     */
    private static boolean listsFormat(MediaApplication app, Format format) {
        String compressions = app.getProperty("video-compress");
        if (compressions != null) {
            // Entries are split on a single space, e.g. "vp8;80 h264" gives the names "vp8" and
            // "h264"; names compare case-sensitively.
            for (String entry : compressions.split(" ")) {
                if (entry.split(";")[0].equals(format.getName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
