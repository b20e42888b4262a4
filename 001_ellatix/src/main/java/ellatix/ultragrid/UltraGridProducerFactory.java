/*
 * Builds UltraGrid producer applications from JSON configs. The constructor fills a shared
 * template with a placeholder content, empty properties and help text for each key;
 * setConfiguration mirrors factory-level video and audio settings into it, and newTemplate hands
 * out deep copies for callers to fill in. startApplication turns a filled config into command-line
 * arguments, merges user properties with capabilities probed from the UltraGrid binary, and wraps
 * the new application in a ProducerController whose output lines pass through a chain of listeners
 * that report transmissions, log and publish stats. readCapabilities builds the same kind of
 * command only to probe capabilities.
 */
package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.Core;
import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;
import ellatix.ultragrid.minitoringRevisited.ReportingLineListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * UltraGrid application factory
 */
public class UltraGridProducerFactory extends UltraGridApplicationFactory {

    private static final Logger logger = Logger.getLogger(UltraGridProducerFactory.class);

    /**
     * Base config that newTemplate copies; setConfiguration edits it in place, so every template
     * handed out afterwards carries the new video/audio defaults.
     */
    private final ObjectNode template = Tools.getObjectMapper().getNodeFactory().objectNode();

    /**
     * Counter used in generated names; it advances on every startApplication call, because the
     * default name passed to asText is built even when a name is given.
     */
    private int nextApplicationId = 1;

    private final String nodeName;
    
    private final UUID parentNodeUuid;
    
    private final Core core;

    /**
     * core must supply a local node: its name is appended to generated application names and its
     * uuid becomes the parent of every application started here.
     */
    public UltraGridProducerFactory(String name, Core core) {
        super(name);
        template.put("content", "<any>");
        template.set("properties", JsonNodeFactory.instance.objectNode());
        // Help text only documents the keys for whoever fills the template; startApplication never
        // reads it.
        ObjectNode help = JsonNodeFactory.instance.objectNode();
        help.put("content", "mandatory string identifier of the content provided by this producer");
        help.put("name", "name of this application");
        help.put("quality", "if multiple sources provide the same content, this parameter allows adjusting their "
                        + "relative quality (in percents). The best quality source has quality 100 (default value), others have the same or less");
        help.put("arguments", "additional arguments to be appended to process builder command. E.g., source of the data (default is set to testcard)");
        help.put("audio", "arguments set for the audio producer. The string will be copy-pasted to UltraGrid starting command as "
                        + "\"-s >audio arguments<\". If left null or empty, audio will not be started for this producer");
        help.put("video", "arguments set for the video producer. The string will be copy-pasted to UltraGrid starting command as "
                        + "\"-t >video arguments<\". If left null or empty, video will not be started for this producer. At least "
                        + "one of audio/video arguments must be non-empty.");
        help.put("properties", "Map<String, String> of properties the application will have.");
        template.set("help", help);
        nodeName = core.getLocalNode().getName();
        parentNodeUuid = core.getLocalNode().uuid;
        this.core = core;
    }

    @Override
    public void setConfiguration(ObjectNode config) {
        // Keys absent from the new config are removed rather than kept, so a default from an
        // earlier configuration does not leak into later templates; deepCopy keeps the template
        // independent of the caller's node.
        super.setConfiguration(config);
        if (config.get("video") != null)
            template.set("video", config.get("video").deepCopy());
        else
            template.remove("video");
        if (config.get("audio") != null)
            template.set("audio", config.get("audio").deepCopy());
        else
            template.remove("audio");
    }

    @Override
    public ObjectNode newTemplate() {
        // Copying under the template's monitor gives each caller a private tree it may modify
        // freely.
        synchronized (template) {
            return template.deepCopy();
        }
    }

    @Override
    public ProducerController startApplication(UUID uuid, ObjectNode config) {
        logger.debug("Starting new producer " + uuid + ": " + config);
        // Generated name example: factory name "UG", counter at 1, node "n1" gives "UG #1@n1".
        String applicationName = config.get("name") == null
                ? name + " #" + nextApplicationId++ + "@" + nodeName
                : config.get("name").asText(name + " #" + nextApplicationId++ + "@" + nodeName);
        String content = config.get("content") == null ? applicationName : config.get("content").asText(applicationName);
        // Content defaults to the application name, so only an explicit empty string reaches this
        // check.
        if (content == null || content.equals(""))
            throw new IllegalArgumentException("Config key \"content\" cannot be empty");
        String arguments = config.get("arguments") == null ? "" : config.get("arguments").asText("");
        // Audio and video values become "-s ..." and "-t ..." options; a missing key leaves the
        // option out entirely.
        String video = config.get("video") == null ? "" : "-t " + config.get("video").asText();
        String audio = config.get("audio") == null ? "" : "-s " + config.get("audio").asText();
        if (video.equals("") && audio.equals(""))
            throw new IllegalArgumentException("Cannot start producer with neither audio and video configured");
        // Example: arguments "-x", no audio, video "testcard" gives "-x  -t testcard"; the extra
        // spaces are harmless on a command line.
        arguments += " " + audio + " " + video;
        ObjectNode controllerConfig = config.deepCopy();
        controllerConfig.put("path", path);
        // The controller receives the factory-wide args followed by the per-application arguments,
        // while the capability probe below uses only the per-application part.
        controllerConfig.put("arguments", args + " " + arguments);
        Map<String, String> properties = new HashMap<>();
        properties.putAll(UltraGridApplication.parseProperties(config.get("properties")));
        try {
            // Capabilities are added after the user properties, so a probed key overwrites a user
            // property of the same name.
            properties.putAll(UltraGridController.readCapabilities(path, arguments));
        } catch (IOException | InterruptedException ex) {
            // A failed probe is only logged; the application still starts with the user properties
            // alone.
            logger.warn("Failed to load capabilities from UltraGrid: " + ex, ex);
        }
        UltraGridProducerApplication app = new UltraGridProducerApplication(uuid, parentNodeUuid, applicationName, content, properties);
        // Output lines are handled by nested listeners: transmission reporting wraps logging,
        // which wraps the stats publisher bound to core and this application.
        LineListener lineListener = new ReportingLineListener(app, new LoggingLineListener(applicationName, StatsRecord.newPublishingListener(core, app)));
        return new ProducerController(app, controllerConfig, applicationName, new ProducerLineListener(app.name, lineListener));
    }

    @Deprecated
    public static void main(String[] args) throws IOException, InterruptedException {
        MyLogger.setup();
        JsonNodeFactory nodeFactory = Tools.getObjectMapper().getNodeFactory();
        UltraGridProducerFactory factory = new UltraGridProducerFactory("demo consumer", null);
        ObjectNode factoryConfig = nodeFactory.objectNode();
        factoryConfig.put("path", "d:/ultragrid/uv.exe");
        factoryConfig.put("arguments", "-t testcard:128:128:30:UYVY");
        factory.setConfiguration(factoryConfig);
        ObjectNode template = factory.newTemplate();
        template.put("name", "MY PRODUCER");
        template.put("content", "dummy");
        Controller ctrl = factory.startApplication(UUID.randomUUID(), template);
        MediaApplication app = ctrl.getMediaApplication();
        System.out.println("Created new application " + app);
        ctrl.runApplication(AppEventListener.VOID_LISTENER);
        TimeUnit.SECONDS.sleep(5);
        ctrl.applyPatch(Collections.singletonList(new PlanElement(app.getUuid(), null, null, -1, "DEMO",
                        Collections.singleton(new PlanElement.Target(UUID.randomUUID(), "localhost", 5050,
                                        Collections.singletonMap("video-compress", "none"))),
                        "Dummy producer sending to 5050")));
        TimeUnit.SECONDS.sleep(10);
        ctrl.stopApplication();
    }

    @Override
    public Capabilities readCapabilities(ObjectNode config) {
        // Builds the full command as path, factory args, per-application arguments, audio and
        // video options, then delegates to the string-based overload for the probe.
        StringBuilder command = new StringBuilder(path);
        command.append(" ").append(args);
        String arguments = config.get("arguments") == null ? "" : config.get("arguments").asText("");
        String video = config.get("video") == null ? "" : "-t " + config.get("video").asText();
        String audio = config.get("audio") == null ? "" : "-s " + config.get("audio").asText();
        command.append(" ").append(arguments).append(" ").append(audio).append(" ").append(video);
        return readCapabilities(command.toString());
    }
}
