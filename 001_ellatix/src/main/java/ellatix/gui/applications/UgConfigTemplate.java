package ellatix.gui.applications;

import java.util.Map;

/**
 * A ready-made choice of the earlier producer dialog (applications/ProducerPanel,
 * universeDisplay/Factory): a labelled capture setting of one content type.
 */
public class UgConfigTemplate {

    /** Where the template comes from. */
    public enum Origin {
        /**
         * Each enum has a single constant, so origin and contentType can only take that one value.
         */
        CONFIG
    }

    public enum ContentType {
        VIDEO
    }

    public final Origin origin;
    public final String label;
    public final ContentType contentType;
    /** The capture argument, e.g. "testcard:256:256:30:UYVY". */
    public final String value;
    /** Extra arguments, or null. */
    public final String arguments;
    public final Map<String, String> properties;
    /** The callers only pass false; what it marks is not shown by them. */
    public final boolean flag;

    public UgConfigTemplate(Origin origin, String label, ContentType contentType, String value, String arguments, Map<String, String> properties, boolean flag) {
        this.origin = origin;
        this.label = label;
        this.contentType = contentType;
        this.value = value;
        this.arguments = arguments;
        // The map is kept as passed, not copied, so later changes by the caller show here.
        this.properties = properties;
        this.flag = flag;
    }
}
