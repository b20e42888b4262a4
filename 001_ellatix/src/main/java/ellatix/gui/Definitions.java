/*
 * Shared GUI definitions: custom message types for asking a factory for its options, panel sizes,
 * factory names, capability keys and defaults, dialog colours, canned presets for producer and
 * consumer factories, and comparators with sorting helpers for nodes, applications and interfaces.
 * The presets are built once in the static block, and each request gets deep copies of the factory
 * template with a preset's fields laid over them. The sorting helpers fill TreeSets, so elements
 * that a comparator rates equal collapse into one.
 */
package ellatix.gui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.mediaApplications.ConsumerApplication;
import ellatix.core.mediaApplications.DistributorApplication;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.mediaApplications.ProducerApplication;
import ellatix.core.p2p.MessageType;
import ellatix.monitoring.Topology;
import ellatix.ultragrid.UltraGridApplication;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class Definitions {
    
    /**
     * Request for the options of a specific factory.
     * 
     * Field1: Factory name
     */
    public static final MessageType FACTORY_OPTIONS_REQUEST = 
            MessageType.createCustomMessageType("Factory options request", "Factory name");
    
    /**
     * Response carrying the options of a factory.
     * 
     * Field1: Factory options
     */
    public static final MessageType FACTORY_OPTIONS_RESPONSE =
            MessageType.createCustomMessageType("Factory optionsresponse", "Factory options");

    public static final int OBJECT_DETAILS_PANEL_WIDTH  = 300;
    public static final int OBJECT_DETAILS_PANEL_HEIGHT = 800;
    public static final Dimension OBJECT_DETAILS_PANEL_DIMENSION = new Dimension(OBJECT_DETAILS_PANEL_WIDTH, OBJECT_DETAILS_PANEL_HEIGHT);
    
    public static final String PRODUCER_FACTORY_NAME = "producer";
    public static final String CONSUMER_FACTORY_NAME = "consumer";
    public static final String DISTRIBUTOR_FACTORY_NAME = "distributor";
    
    public static final String PRODUCER_VIDEO_CAPABILITIES_KEY = "Capturers";
    public static final String PRODUCER_AUDIO_CAPABILITIES_KEY = "Audio capturers";
    public static final String CONSUMER_VIDEO_CAPABILITIES_KEY = "Displays";
    public static final String CONSUMER_AUDIO_CAPABILITIES_KEY = "Audio playback";

    public static final String PRODUCER_DEFAULT_VIDEO_VALUE = "testcard";
    public static final String PRODUCER_DEFAULT_AUDIO_VALUE = "testcard";
    public static final String CONSUMER_DEFAULT_VIDEO_VALUE = "gl";
    public static final String CONSUMER_DEFAULT_AUDIO_VALUE = "";

    /**
     * darker scales each colour component down, giving text colours that stay readable on the
     * lighter backgrounds below.
     */
    public static final Color DIALOG_OK_COLOR = Color.GREEN.darker();
    public static final Color DIALOG_PENDING_COLOR = Color.YELLOW.darker();
    public static final Color DIALOG_ERROR_COLOR = Color.RED.darker();
    public static final Color DIALOG_OK_BACKGROUND = new Color(0x90FFB0);
    public static final Color DIALOG_PENDING_BACKGROUND = new Color(0xE0FF80);
    public static final Color DIALOG_ERROR_BACKGROUND = new Color(0xFF8070);
    
    /**
     * Filled once in the static block and never handed out; callers only receive copies built by
     * getDummyProducerPresets.
     */
    private static final ObjectNode HACK_PRODUCER_PRESETS = JsonNodeFactory.instance.objectNode();
    private static final ObjectNode HACK_CONSUMER_PRESETS = JsonNodeFactory.instance.objectNode();
    static {
        {
            ArrayNode presets = JsonNodeFactory.instance.arrayNode();
            // One preset node is reused for both entries, so each add takes a deep copy; without
            // it both array slots would hold the same object and end up as the second preset.
            ObjectNode preset = JsonNodeFactory.instance.objectNode();
            preset.put("name", "tall");
            preset.put("video", "testcard:256:512:30:UYVY");
            presets.add(preset.deepCopy());
            preset.put("name", "wide");
            preset.put("video", "testcard:512:256:30:UYVY");
            presets.add(preset.deepCopy());
            HACK_PRODUCER_PRESETS.set("presets", presets);
        }
        
        {
            ArrayNode presets = JsonNodeFactory.instance.arrayNode();
            ObjectNode preset = JsonNodeFactory.instance.objectNode();
            preset.put("name", "GL");
            preset.put("video", "gl");
            presets.add(preset.deepCopy());
            preset.put("name", "SDL");
            preset.put("video", "sdl");
            presets.add(preset.deepCopy());
            HACK_CONSUMER_PRESETS.set("presets", presets);
        }
    }
    
    /**
     * Returns dummy producer presets.
     * @param factoryTemplate config template of producer factory
     */
    public static ObjectNode getDummyProducerPresets(ObjectNode factoryTemplate) {
        // Each preset becomes a deep copy of the template with "name" and "video" set on top,
        // overwriting clashing keys; the template itself stays unchanged. E.g. template
        // {"title":""} gives
        // {"presets":[{"title":"","name":"tall","video":...},{"title":"","name":"wide","video":...}]}.
        ObjectNode presets = JsonNodeFactory.instance.objectNode();
        presets.set("presets", JsonNodeFactory.instance.arrayNode());
        // setAll copies the preset's entries onto the fresh template copy, so neither the template
        // nor the static presets are changed.
        for (JsonNode node : ((ArrayNode) HACK_PRODUCER_PRESETS.get("presets"))) {
            ((ArrayNode) presets.get("presets")).add(factoryTemplate.deepCopy().setAll((ObjectNode) node));
        }
        return presets;
    }
    
    /**
     * Works like the producer variant: template {"title":""} gives two entries,
     * {"title":"","name":"GL","video":"gl"} and {"title":"","name":"SDL","video":"sdl"}.
     */
    public static ObjectNode getDummyConsumerPresets(ObjectNode factoryTemplate) {
        ObjectNode presets = JsonNodeFactory.instance.objectNode();
        presets.set("presets", JsonNodeFactory.instance.arrayNode());
        for (JsonNode node : ((ArrayNode) HACK_CONSUMER_PRESETS.get("presets"))) {
            ((ArrayNode) presets.get("presets")).add(factoryTemplate.deepCopy().setAll((ObjectNode) node));
        }
        return presets;
        
    }    
    
    public static final Comparator<NetworkNode> nodeComparator = new Comparator<NetworkNode>() {
        @Override
        public int compare(NetworkNode o1, NetworkNode o2) {
            // Nodes are ordered by name only, so two nodes with the same name compare as equal and
            // a TreeSet keeps only the first one added.
            return o1.getName().compareTo(o2.getName());
        }
    };
    
    /**
     * Comparator which groups apps in following categories: UltraGrid, producer, distributor, consumer, other.
     * Individual groups are sorted by name.
     */
    public static final Comparator<MediaApplication> appComparator = new Comparator<MediaApplication>() {
        @Override
        public int compare(MediaApplication o1, MediaApplication o2) {
            // Only the sign of the result matters to sorting, so MIN_VALUE and MAX_VALUE just mean
            // before and after. An UltraGrid application comes before any other, and when both are
            // UltraGrid the comparison falls through to the checks below.
            if (o1 instanceof UltraGridApplication && !(o2 instanceof UltraGridApplication))
                return Integer.MIN_VALUE;
            if (!(o1 instanceof UltraGridApplication) && o2 instanceof UltraGridApplication)
                return Integer.MAX_VALUE;
            // This is reached only when both or neither are UltraGrid: a producer comes before a
            // non-producer, and two producers are ordered by name.
            if (o1 instanceof ProducerApplication) {
               if (!(o2 instanceof ProducerApplication))
                  return Integer.MIN_VALUE;
               else
                  return o1.getName().compareTo(o2.getName());
            } else if (o2 instanceof ProducerApplication) {
                  return Integer.MAX_VALUE;
            }
            // Reached when neither is a producer, so distributors are placed next, then consumers.
            if (o1 instanceof DistributorApplication) {
               if (!(o2 instanceof DistributorApplication))
                  return Integer.MIN_VALUE;
               else
                  return o1.getName().compareTo(o2.getName());
            } else if (o2 instanceof DistributorApplication) {
                  return Integer.MAX_VALUE;
            }
            if (o1 instanceof ConsumerApplication) {
               if (!(o2 instanceof ConsumerApplication))
                  return Integer.MIN_VALUE;
               else
                  return o1.getName().compareTo(o2.getName());
            } else if (o2 instanceof ConsumerApplication) {
                  return Integer.MAX_VALUE;
            }
            // Applications in none of the groups are ordered by name; equal names within one group
            // give 0, so getSortedApps keeps only one of them.
            return o1.getName().compareTo(o2.getName());
        }
    };    
    
    public static final Comparator<NodeInterface> interfaceComparator = new Comparator<NodeInterface>() {
        @Override
        public int compare(NodeInterface o1, NodeInterface o2) {
            // This comparator only orders interfaces of a single node; multi-node sets go through
            // the two-argument getSortedInterfaces, which groups by node first.
            if (!o1.parentNodeUuid.equals(o2.parentNodeUuid))
                throw new IllegalArgumentException("Comparing interfaces from different nodes. Use getSortedInterfaces(ifaces, topology) to sort multi-node sets of interfaces");
            // Two interfaces of one node with the same subnet name compare as equal and collapse
            // in a TreeSet.
            return o1.subnetName.compareTo(o2.subnetName);
        }
    };

    public static SortedSet<NetworkNode> getSortedNodes(Set<NetworkNode> nodes) {
        TreeSet<NetworkNode> ret = new TreeSet<>(nodeComparator);
        ret.addAll(nodes);
        return ret;
    }
    
    public static <T extends MediaApplication> SortedSet<T> getSortedApps(Set<T> apps) {
        TreeSet<T> ret = new TreeSet<>(appComparator);
        ret.addAll(apps);
        return ret;
    }    
    
    public static Set<NodeInterface> getSortedInterfaces(Set<NodeInterface> ifaces, Topology topo) {
        // The TreeMap uses the node comparator, so node groups come out in node-name order.
        Map<NetworkNode, Set<NodeInterface>> nodeToIfacesMap = new TreeMap<>(nodeComparator);
        for (NodeInterface iface : ifaces) {
            NetworkNode node = (NetworkNode) topo.getCurrentView(iface.parentNodeUuid);
            // The first interface seen for a node creates that node's sorted set.
            if (!nodeToIfacesMap.containsKey(node)) {
                nodeToIfacesMap.put(node, new TreeSet<>(interfaceComparator));
            }
            nodeToIfacesMap.get(node).add(iface);
        }
        // A LinkedHashSet keeps insertion order: node "a" with subnets "x" and "w" and node "b"
        // with subnet "v" give a/w, a/x, b/v.
        Set<NodeInterface> ret = new LinkedHashSet<>();
            
        for (Map.Entry<NetworkNode, Set<NodeInterface>> set : nodeToIfacesMap.entrySet()) {
            ret.addAll(set.getValue());
        }
        
        return ret;
    }

    /**
     * Any set with interfaces from two nodes throws IllegalArgumentException, because the first
     * element from the second node is compared with one from the first.
     */
    public static Set<NodeInterface> getSortedInterfaces(Set<NodeInterface> ifaces) {
        TreeSet<NodeInterface> ret = new TreeSet<>(interfaceComparator);
        ret.addAll(ifaces);
        return ret;
    }
}
