/*
 * Builds and launches media producer and consumer applications through a Core. Each start method
 * checks its inputs and fetches a JSON template from the core under the producer or consumer
 * factory name. It fills the template with audio, video, arguments, name and properties, asks the
 * core to start it, and requires the result to be of the expected UltraGrid type. The only state
 * is the core and the two factory names fixed at construction. A main method boots the whole
 * system and starts one producer and one consumer as a demonstration.
 */
package ellatix.gui.universeDisplay;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.Debug;
import ellatix.Main;
import ellatix.core.Core;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.MessageType;
import ellatix.gui.applications.UgConfigTemplate;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Holds ultragrid producers/consumers. These producers can be dynamically
 * generated as well as preconfigured.
 */
public class Factory {

    private static final Logger logger = Logger.getLogger(Factory.class);

    private final Core core;
    /**
     * Name handed to core.newApplicationTemplate to obtain the producer configuration; the
     * one-argument constructor sets it to "producer".
     */
    private final String producerFactoryName;
    /**
     * Name handed to core.newApplicationTemplate to obtain the consumer configuration; the
     * one-argument constructor sets it to "consumer".
     */
    private final String consumerFactoryName;

    public Factory(Core core) {
        this(core, "producer", "consumer");
    }

    public Factory(Core core, String producerFactoryName, String consumerFactoryName) {
        /* Core holds the application (and their templates factories) */
        this.core = core;
        this.producerFactoryName = producerFactoryName;
        this.consumerFactoryName = consumerFactoryName;
    }

    /**
     * Returns a new set on each call, holding two video test-card templates marked as coming from
     * configuration, so callers can change it without affecting later calls. The two templates
     * differ only in name and in the first number of the device string.
     */
    Set<UgConfigTemplate> getProducerTemplates() {

        Set<UgConfigTemplate> ret = new HashSet<>();
        ret.add(new UgConfigTemplate(
                UgConfigTemplate.Origin.CONFIG, "Testcard:square",
                UgConfigTemplate.ContentType.VIDEO, "testcard:256:256:30:UYVY",
                null, Collections.EMPTY_MAP, false));
        ret.add(new UgConfigTemplate(
                UgConfigTemplate.Origin.CONFIG, "Testcard:wide",
                UgConfigTemplate.ContentType.VIDEO, "testcard:512:256:30:UYVY",
                null, Collections.EMPTY_MAP, false));
        return ret;
    }

    Set<UgConfigTemplate> getConsumerTemplates() {
        throw new UnsupportedOperationException("Not supported yet");
    }

    /**
     * Content must be non-null and non-empty, and an empty string also raises
     * NullPointerException. At least one of audio and video must be non-empty, otherwise
     * IllegalArgumentException is thrown. Null properties become an empty map and null arguments
     * an empty string, so the template always receives both keys.
     */
    UltraGridProducerApplication startProducer(String name, String content, String video, String audio, String arguments, Map<String, String> properties) throws IOException {
        if (content == null || "".equals(content)) {
            throw new NullPointerException("Cannot start producer with content " + content);
        }
        if ((audio == null || "".equals(audio)) && (video == null || "".equals(video))) {
            throw new IllegalArgumentException("Cannot start application without neither audio or video set: audio=" + audio + ", video=" + video);
        }

        if (properties == null) {
            properties = Collections.EMPTY_MAP;
        }
        if (arguments == null) {
            arguments = "";
        }

        /* Retrieve the factory for producers and configure it */
        ObjectNode config = core.newApplicationTemplate(producerFactoryName);
        // Null or empty audio and video are left out of the template rather than written as empty
        // values. With video "testcard:256:256:30:UYVY" and audio null, only a "video" key is
        // added.
        if (audio != null && !"".equals(audio)) {
            config.put("audio", audio);
        }
        if (video != null && !"".equals(video)) {
            config.put("video", video);
        }
        config.put("arguments", arguments);
        config.put("name", name);
        // Converts the string map into a JSON object node, so {size=wiiiide} becomes
        // {"size":"wiiiide"}.
        config.set("properties", new ObjectMapper().valueToTree(properties));

        MediaApplication app = core.startApplication(config);
        // The core chooses the application type from the template. A mismatch is logged and
        // rethrown as ClassCastException instead of the method returning an object of the wrong
        // type.
        if (!(app instanceof UltraGridProducerApplication)) {
            logger.error("Factory missmatch: Returned object not instance of UltraGridProducerr: " + app.getClass());
            throw new ClassCastException("Factory missmatch: Returned object not instance of UltraGridProducer: " + app.getClass());
        }
        return (UltraGridProducerApplication) app;
    }

    /**
     * Same checks, defaults and template filling as startProducer, but uses the consumer factory
     * name and requires an UltraGridConsumerApplication back.
     */
    UltraGridConsumerApplication startConsumer(String name, String content, String video, String audio, String arguments, Map<String, String> properties) throws IOException {
        if (content == null || "".equals(content)) {
            throw new NullPointerException("Cannot start consumer with content " + content);
        }
        if ((audio == null || "".equals(audio)) && (video == null || "".equals(video))) {
            throw new IllegalArgumentException("Cannot start application without neither audio or video set: audio=" + audio + ", video=" + video);
        }

        if (properties == null) {
            properties = Collections.EMPTY_MAP;
        }
        if (arguments == null) {
            arguments = "";
        }

        /* Retrieve the factory for consumers and configure it */
        ObjectNode config = core.newApplicationTemplate(consumerFactoryName);
        if (audio != null && !"".equals(audio)) {
            config.put("audio", audio);
        }
        if (video != null && !"".equals(video)) {
            config.put("video", video);
        }
        config.put("arguments", arguments);
        config.put("name", name);
        config.set("properties", new ObjectMapper().valueToTree(properties));

        MediaApplication app = core.startApplication(config);
        if (!(app instanceof UltraGridConsumerApplication)) {
            logger.error("Factory missmatch: Returned object not instance of UltraGridConsumer: " + app.getClass());
            throw new ClassCastException("Factory missmatch: Returned object not instance of UltraGridConsumer: " + app.getClass());
        }
        return (UltraGridConsumerApplication) app;
    }

    /**
     * Demo: boots the core with remote application control, the universe panel and a plan-message
     * listener, then starts producer P1 and consumer C1 with one property each. Null audio passes
     * the checks because video is set, and C1's null arguments become "".
     */
    public static void main(String args[]) throws IOException, InterruptedException {
        Core core = Main.startEllaTix();
        Main.enableRemoteApplicationControl(core);
        Main.startUniverseControlPanel(core);
        Debug.newMessageListenerFrame(core, "Plans", MessageType.NEW_PLAN_MESSAGE);

        Factory factory = new Factory(core);
        factory.startProducer("P1", "<any>", "testcard:256:256:30:UYVY", null, "", Collections.singletonMap("size", "wiiiide"));

        factory.startConsumer("C1", "<any>", "gl", null, null, Collections.singletonMap("size", "Biiiig"));
    }
}
