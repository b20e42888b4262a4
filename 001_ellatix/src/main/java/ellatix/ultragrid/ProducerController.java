/*
 * Drives a producer process through text commands so that it sends to whatever target the latest
 * plan patch names. The config is copied with a start-paused flag before it reaches the
 * superclass, and the controller caches the last ip, port and codec it applied. applyPatchInternal
 * compares the patch's single target with that cache and sends only the commands for changed
 * values, wrapped in pause and play. An empty patch pauses and clears the cache, and any timeout
 * or interrupt stops the application and surfaces as an IOException.
 */
package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.controllers.AppEventListener;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ProducerController extends UltraGridController {
    private static final Logger logger = Logger.getLogger(ProducerController.class);

    /**
     * Works on a deep copy so the caller's config is left unchanged: "-t testcard:128:128:60:UYVY"
     * becomes "--start-paused -t testcard:128:128:60:UYVY", and a missing arguments field becomes
     * "--start-paused " with a trailing space.
     */
    private static ObjectNode appendPauseArgument(ObjectNode config) {
        final ObjectNode ret = config.deepCopy();
        final String args = ret.get("arguments") == null ? "" : ret.get("arguments").asText("");
        ret.put("arguments", "--start-paused " + args);
        return ret;
    }

    /**
     * Values last applied to the process; null means unknown, so any target counts as a change for
     * that field.
     */
    private volatile String targetIp = null;
    private volatile String targetPort = null;
    private volatile String videoCompression = null;
    private volatile UUID targetAppUuid = null;

    private final ProducerLineListener lineListener;

    ProducerController(UltraGridProducerApplication application, ObjectNode config, String name, ProducerLineListener lineListener) {
        super(application, appendPauseArgument(config), name, lineListener);
        this.lineListener = lineListener;
    }

    /**
     * Clearing the cache after the pause means the next non-empty patch resends receiver, port and
     * codec before play.
     */
    private void pause() throws IOException {
        try {
            sendCommandBlocking("pause");
            targetIp = null;
            targetPort = null;
            videoCompression = null;
            targetAppUuid = null;
            return;
        } catch (TimeoutException | InterruptedException e) {
            stopApplication();
            throw new IOException("Communication with the underlying process failed. Application stopped.", e);
        }
    }

    @Override
    public synchronized void runApplication(AppEventListener eventListener) throws IOException {
        super.runApplication(eventListener);
    }

    /**
     * Synchronized like runApplication on the same instance, so patches never interleave with each
     * other or with start-up. Only the first target of the single element is used; a null or empty
     * patch, a null element or a missing target pauses instead.
     */
    @Override
    public synchronized void applyPatchInternal(final List<PlanElement> patch) throws IOException {
        if (logger.isTraceEnabled())
            logger.trace("Applying patch " + patch + " to application " + name);

        if (patch == null)
            throw new NullPointerException("patch");
        if (patch.size() > 1)
            throw new IllegalArgumentException("patch size is " + patch.size());

        if (patch.isEmpty() || patch.get(0) == null) {
            logger.trace("The patch is empty, pausing");
            pause();
            return;
        }

        PlanElement pe = patch.get(0);
        Iterator<PlanElement.Target> it = pe.getTargets().iterator();
        if (!it.hasNext()) {
            logger.trace("The taget is not set, pausing");
            pause();
            return;
        }

        PlanElement.Target target = it.next();
        String newPort = "" + target.port;
        String newIp = target.ip;
        // A target without a video-compress property uses "none", which is also passed as the
        // compress argument.
        String newVideoCompression = target.properties.get("video-compress");
        if (newVideoCompression == null)
            newVideoCompression = "none";

        if (newIp == null || newIp.equals("") || target.port <= 0) {
            throw new IllegalArgumentException("Corrupted target! " + target);
        }

        // Worked case: cache localhost/5054/none and target localhost/5058/RTDXT:DXT1 give
        // ipChanged false and portChanged and codecChanged true, so changeCount is 2 and the
        // commands are pause, sender-port 5058, compress RTDXT:DXT1, play. When nothing changed,
        // no command is sent.
        boolean ipChanged = !newIp.equals(targetIp);
        boolean portChanged = !newPort.equals(targetPort);
        boolean codecChanged = !newVideoCompression.equals(videoCompression);

        int changeCount = (ipChanged ? 1 : 0) + (portChanged ? 1 : 0) + (codecChanged ? 1 : 0);

        try {
            // The uuid and the listener's next plan are updated even when nothing changed; each
            // cached field is updated only after its own command returns.
            targetAppUuid = target.uuid;
            lineListener.setNextPlan(LineListenerAggregate.Role.SEND, newIp, target.port);

            if (changeCount > 0) {
                logger.trace(name + ": pausing application");
                sendCommandBlocking("pause");
            }

            if (ipChanged) {
                logger.trace(name + ": changing target ip to " + newIp);
                sendCommandBlocking("receiver " + newIp);
                targetIp = newIp;
            }

            if (portChanged) {
                logger.trace(name + ": changing target port to " + newPort);
                sendCommandBlocking("sender-port " + newPort);
                targetPort = newPort;
            }

            if (codecChanged) {
                logger.trace(name + ": changing codec to " + newVideoCompression);
                sendCommandBlocking("compress " + newVideoCompression);
                videoCompression = newVideoCompression;
            }

            if (changeCount != 0) {
                logger.trace(name + ": starting send");
                sendCommandBlocking("play");
            }
        } catch (InterruptedException | TimeoutException e) {
            stopApplication();
            logger.debug(name + " caught " + e, e);
            throw new IOException("Failed to apply patch! Application stopped", e);
        }
    }

    @Override
    public String getControllerName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Demo loop: each round applies an empty patch, which pauses and clears the cache, so the
     * following random target always resends ip, port and codec before a five-second wait.
     */
    public static void main(String[] args) throws IOException, InterruptedException, TimeoutException {
        MyLogger.setup();
        final JsonNodeFactory factory = Tools.getObjectMapper().getNodeFactory();
        ObjectNode config = factory.objectNode();
        config.put("path", "uv");
        config.put("arguments", "-t testcard:128:128:60:UYVY");
        final Map<String, String> properties = new HashMap<>();
        properties.putAll(UltraGridApplication.parseProperties(config.get("properties")));
        // A failure to read capabilities is only logged, and the demo continues with the parsed
        // properties alone.
        try {
            Map<String, String> capabilities = UltraGridController.readCapabilities(config.get("path").asText(), config.get("arguments").asText());
            properties.putAll(capabilities);
        } catch (IOException | InterruptedException e) {
            logger.warn("Failed to load capabilities from UltraGrid: " + e, e);
        }
        final UltraGridProducerApplication app = new UltraGridProducerApplication(UUID.nameUUIDFromBytes("Producer test".getBytes()), UUID.randomUUID(), "Producer test", "TEST", properties);
        final ProducerController ctrl = new ProducerController(app,
                config,
                "Producer test",
                new ProducerLineListener(app.name, LineListener.newStreamForwardListener(System.out, "DEMO")));

        ctrl.runApplication(AppEventListener.VOID_LISTENER);

        final ArrayList<String> codecs = new ArrayList<String>() {{
            add("none");
            add("RTDXT:DXT1");
            add("RTDXT:DXT5");
        }};
        final ArrayList<Integer> ports = new ArrayList<Integer>() {{
            add(5054);
            add(5058);
        }};

        while (true) {
            String videoCompression = codecs.get(new Random().nextInt(codecs.size()));
            Integer port = ports.get(new Random().nextInt(ports.size()));
            final PlanElement.PlanElementBuilder builder = new PlanElement.PlanElementBuilder(
                    UUID.nameUUIDFromBytes("Producer test".getBytes()), "DEMO");
            builder.addTarget(new PlanElement.Target(UUID.nameUUIDFromBytes("Dummy target UUID".getBytes()),
                            "localhost",
                            port,
                            new HashMap<String, String>() {{
                                put("video-compress", videoCompression);
                            }}))
                    .setDescriptor("Local loop plan element to " + port + " using codec " + videoCompression);
            final LinkedList<PlanElement> patch = new LinkedList<PlanElement>() {{
                add(builder.buildPlanElement());
            }};
            ctrl.applyPatch(new LinkedList<PlanElement>());
            System.out.println("Applying patch " + patch);
            ctrl.applyPatch(patch);
            System.out.println("Patch applied");
            TimeUnit.SECONDS.sleep(5);
        }
    }
}
