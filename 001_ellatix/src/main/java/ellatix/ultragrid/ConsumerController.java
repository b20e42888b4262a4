/*
 * Drives a receiving UltraGrid process through the inherited controller: the constructor adds a
 * window title to the configured arguments, and each patch of at most one plan element becomes
 * blocking text commands. The element last played is kept in currentPlanElement, which decides
 * whether a new patch changes anything and is cleared on pause. A timeout or interruption while
 * sending stops the application and surfaces as IOException. A demo main starts a consumer, then
 * switches it between playing and paused.
 */
package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.controllers.AppEventListener;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ConsumerController
        extends UltraGridController {

    private static final Logger logger = Logger.getLogger(ConsumerController.class);

    /**
     * Volatile so getCurrentPlanElement can read it without the lock held by applyPatchInternal;
     * null means nothing is playing.
     */
    private volatile PlanElement currentPlanElement;
    private final LineListenerAggregate lineListener;

    public ConsumerController(UltraGridConsumerApplication application, ObjectNode config, String name, ConsumerLineListener lineListener) {
        super(application, config, name, lineListener);
        logger.trace("Creating controller " + name);
        String arguments = this.config.get("arguments").asText();
        // An existing --window-title in the arguments is left as is; otherwise the controller name
        // is appended in quotes.
        if (!arguments.contains("--window-title")) {
            arguments += " --window-title \"" + name + "\"";
        }
        this.config.put("arguments", arguments);
        this.lineListener = lineListener;
    }

    /**
     * Clearing currentPlanElement after pausing makes the next patch with any port, even the same
     * one, send receiver-port and play again.
     */
    private void pause() throws IOException {
        try {
            sendCommandBlocking("pause");
            currentPlanElement = null;
        } catch (TimeoutException | InterruptedException ex) {
            stopApplication();
            throw new IOException("Communication with the underlying process failed. Application stopped.", ex);
        }
    }

    @Override
    public synchronized void runApplication(AppEventListener eventListener) throws IOException {
        super.runApplication(eventListener);
    }

    @Override
    public synchronized void applyPatchInternal(List<PlanElement> patch) throws IOException {
        if (logger.isTraceEnabled()) {
            logger.trace("Applying patch " + patch + " to application " + name);
        }
        // A patch holds at most one element: null throws, two or more throw, and an empty list or
        // a null element is ignored.
        if (patch == null) {
            throw new NullPointerException("patch");
        } else if (patch.size() > 1) {
            throw new IllegalArgumentException("patch size is " + patch.size());
        } else if (patch.isEmpty() || patch.get(0) == null) {
            logger.debug(name + ": The patch is empty, ignoring patch");
            return;
        }
        PlanElement pe = patch.get(0);
        // An element without a receiving port means stop receiving.
        if (pe.receivingPort == null) {
            logger.debug(name + ": The receiving port is null, pausing");
            pause();
            return;
        }
        int newPort = pe.receivingPort;

        // -1 never equals a real port, so when nothing is playing any new port counts as a change;
        // the stored element always has a non-null port, since only elements past the null check
        // are stored.
        int currentPort = currentPlanElement == null ? -1 : currentPlanElement.receivingPort;
        try {
            // Example: while playing 5008, a patch for 5008 sends nothing; a patch for 5010 sends
            // "receiver-port 5010" and then "play".
            if (newPort != currentPort) {
                logger.trace(name + ": setting receiver port to " + newPort);
                sendCommandBlocking("receiver-port " + newPort);
                logger.trace(name + ": playing");
                sendCommandBlocking("play");
                currentPlanElement = pe;
            } else {
                logger.trace(name + ": no change");
            }
        } catch (InterruptedException | TimeoutException ex) {
            stopApplication();
            throw new IOException("Failed to apply patch! Application stopped", ex);
        }
    }

    @Override
    public String getControllerName() {
        return name;
    }

    public PlanElement getCurrentPlanElement() {
        return currentPlanElement;
    }
    
    /**
     * Demo: builds a config running "uv -d sdl", merges capabilities read from that command when
     * available, then applies a port-5008 patch, a patch built without a predecessor, and the
     * first patch again, five seconds apart, before stopping.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        MyLogger.setup();
        JsonNodeFactory factory = Tools.getObjectMapper().getNodeFactory();
        ObjectNode config = factory.objectNode();
        config.put("path", "uv");
        config.put("arguments", "-d sdl");
        Map<String,String> properties = new HashMap<>();
        properties.putAll(UltraGridApplication.parseProperties(config.get("properties")));
        try {
            Map<String,String> capabilities = readCapabilities(config.get("path").asText(), config.get("arguments").asText());
            properties.putAll(capabilities);
        } catch (IOException | InterruptedException ex) {
            logger.warn("Failed to load capabilities from UltraGrid: " + ex, ex);
        }
        System.out.println("Starting application");
        UltraGridConsumerApplication app = new UltraGridConsumerApplication(     UUID.nameUUIDFromBytes("Consumer demo".getBytes())
        , UUID.randomUUID(), "Consumer test", "DEMO"
        , UltraGridConsumerApplication.Priority.MEDIUM,
        properties);

        ConsumerController ctrl = new ConsumerController(app, config, "Consumer test",
                         new ConsumerLineListener(LineListener.newLoggingListener("DEMO")));
        
        ctrl.runApplication(AppEventListener.VOID_LISTENER);
        PlanElement.PlanElementBuilder builder = new PlanElement.PlanElementBuilder(
                UUID.nameUUIDFromBytes("Consumer test".getBytes()), "")
                .setDescriptor("Receive at 5008")
                .setPredecessor(UUID.nameUUIDFromBytes("Dummy producer".getBytes())
                ,"localhost", 5008);
        List<PlanElement> patch1 = new LinkedList<PlanElement>(){{
            add(builder.buildPlanElement());
        }};
        System.out.println("Applying patch " + patch1);
        ctrl.applyPatch(patch1);

        System.out.println("Patch applied");
        TimeUnit.MILLISECONDS.sleep(5000);
        List<PlanElement> patch2 = new LinkedList<PlanElement>(){{
            add(new PlanElement.PlanElementBuilder(
                UUID.nameUUIDFromBytes("Consumer test".getBytes()), "DEMO")
                .setDescriptor("Null predecessor plan element")
                .buildPlanElement());
        }};
        System.out.println("Applying patch " + patch2);
        ctrl.applyPatch(patch2);

        System.out.println("Patch applied");

        TimeUnit.MILLISECONDS.sleep(5000);

        System.out.println("Applying patch " + patch1);
        ctrl.applyPatch(patch1);
        System.out.println("Patch applied");


        ctrl.stopApplication();
    }

}
