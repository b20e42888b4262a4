/*
 * Builds HdRumController instances for the HD-RUM distributor from a per-application JSON config
 * merged with the factory's own path and arguments. newTemplate hands out deep copies of a shared
 * empty template. startApplication derives a name, copies the config with path and combined
 * arguments, gathers properties plus capabilities read from the UltraGrid binary, wraps them in an
 * HdRumDistributorApplication, picks a line listener and returns a controller that is not yet
 * running. A counter kept across calls numbers instances and triggers a warning after the first.
 * main is a demo that rewires one source to one or two targets through successive patches.
 */
package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.Core;
import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.plan.PlanElement;
import ellatix.core.plan.PlanElement.Target;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This factory is responsible for starting instances of {@link HdRumController} class
 * 
 * @see HdRumController
 */
public class HdRumFactory extends UltraGridApplicationFactory {
	private static final Logger logger = Logger.getLogger(HdRumFactory.class);
	
	private static final ObjectNode template = Tools.getObjectMapper()
		.getNodeFactory()
		.objectNode();

	/**
	 * Incremented once per startApplication call whichever name branch runs, so it counts started
	 * instances, not only unnamed ones.
	 */
	private int nextApplicationId = 0;	
	private final UUID parentNodeUuid;

	private final Core core;
	
	public HdRumFactory(String name, Core core) {		
		super(name);
		// Read once at construction; core must be non-null or this dereference throws.
		this.parentNodeUuid = core.getLocalNode().uuid;		
		this.core = core;
	}
	
	@Override
	public ObjectNode newTemplate() {
		// The deep copy keeps callers' edits off the shared static template.
		return template.deepCopy();
	}
	
	@Override
	public HdRumController startApplication(UUID uuid, ObjectNode config) {
		logger.trace("Creating new HdRum Transcode application:" + config);
		
		// The default passed to asText is evaluated eagerly, so the counter rises in both
		// branches; e.g. a first call with name "X" yields "X" and leaves the counter at 1, and a
		// second call without a name yields the factory name plus " #2".
		String applicationName = config.get("name") == null
				? name + " #" + ++nextApplicationId
				: config.get("name").asText(name + " #" + (++nextApplicationId));
		
		// Fires from the second call on, once the counter reaches 2.
		if (nextApplicationId > 1) {
			logger.warn("Starting " + nextApplicationId 
					+ "th instance of HdRumDistributor: The application is designed to run in one instance");
		}
		
		// Setup UltraGrid controller configuration (usually this ObjectNode is not very different)
		ObjectNode controllerConfig = config.deepCopy();
		String configArguments = config.get("arguments") == null ? "" : config.get("arguments").asText("");
		controllerConfig.put("path", path);
		// Config arguments come first, then a space and the factory args: "-x" with args "8M"
		// gives "-x 8M", and a missing value gives " 8M".
		controllerConfig.put("arguments", configArguments + " " + args);

        // Copied into a mutable HashMap so capabilities can be merged in below.
        Map<String,String> properties = new HashMap<>(UltraGridApplication.parseProperties(config.get("properties")));

        // Load capabilities from UltraGrid
        try {            
			// Capability entries overwrite configured properties with the same key; on failure
			// startup continues with the configured properties only.
			properties.putAll(UltraGridController.readCapabilities(path, args));
        } catch (IOException |  InterruptedException ex) {
            logger.warn("Failed to load capabilities from UltraGrid: " + ex, ex);
        }

		// Setup Application of this application
		HdRumDistributorApplication app = new HdRumDistributorApplication(uuid, parentNodeUuid, applicationName, properties);
		
		// Setup line listener
		LineListener lineListener;
		try {			
			// File logging is chained behind trace logging; if the log file cannot be opened,
			// including a name resolving outside the logs folder, only trace logging remains.
			lineListener = LineListener.newLoggingListener(app.getName(), LineListener.newFileLoggingListener(app.getName()));
		} catch (FileNotFoundException ex) {
			lineListener = LineListener.newLoggingListener(app.getName());
		}
		
		// Create controller of this application (does not start it)
		try {
			// The controller is only built here; running it is a separate runApplication call, as
			// main shows.
			return new HdRumController(app, controllerConfig, lineListener);
		} catch (IOException ex) {
			logger.error("Failed to start new application");
			logger.debug("", ex);
			// Callers receive a NullPointerException instead of the IOException, whose detail is
			// logged only at debug level.
			throw new NullPointerException("Failed to start application");
		}
	}
	
	@Deprecated
	public static void main(String[] args) throws IOException, InterruptedException {		
		MyLogger.setup();
		
		System.out.println("To run this demo, start UltraGrid applications:");
		System.out.println("  * producer sendimng to port 5050");
		System.out.println("  * consumer listening at port 5054");
		System.out.println("  * consumer listening at port 5058");
		System.out.println("Press ENTER to continue ...");
		System.in.read();
		
		JsonNodeFactory nodeFactory = Tools.getObjectMapper().getNodeFactory();
				
		HdRumFactory factory = new HdRumFactory("demo distributor", null);
		ObjectNode factoryConfig = nodeFactory.objectNode();
				factoryConfig.put("path", "d:/ultragrid/hd-rum-transcode");
				factoryConfig.put("arguments", "8M");
		factory.setConfiguration(factoryConfig);
		
		ObjectNode template = factory.newTemplate();
				template.put("name", "MY DISTRIBUTOR");
				
		Controller ctrl = factory.startApplication(UUID.randomUUID(), template);
		
		MediaApplication app = ctrl.getMediaApplication();
		
		System.out.println("Created new application " + app);
				
		ctrl.runApplication(AppEventListener.VOID_LISTENER);
		
		TimeUnit.SECONDS.sleep(5);
		
		// Make 1->2					
		ctrl.applyPatch(Collections.singletonList(
				new PlanElement(
						app.getUuid(),
						null,
						"localhost",
						5050,
						"DEMO",
						new HashSet<Target>() {{
							// Each patch replaces the target set for source port 5050: both
							// consumers, then 5054 only, then 5058 only, then both again.
							add(new Target(UUID.randomUUID(), "localhost", 5054, Collections.singletonMap("video-compress", "none")));
							add(new Target(UUID.randomUUID(), "localhost", 5058, Collections.singletonMap("video-compress", "none")));
						}},
						"Dummy distributor rec:5050, send:5054, send:5058"
				)
			)
		);
		
		TimeUnit.SECONDS.sleep(3);
		// Leave 1->1
		ctrl.applyPatch(Collections.singletonList(
			new PlanElement(
				app.getUuid(),
				null,
				"localhost",
				5050,
				"DEMO",
				new HashSet<Target>() {{
					add(new Target(UUID.randomUUID(), "localhost", 5054, Collections.singletonMap("video-compress", "none")));
				}},
				"Dummy distributor rec:5050, send:5054, send:5058"
			)
		));
		
		TimeUnit.SECONDS.sleep(3);
		// Switch 1->1 to the other consumer
		ctrl.applyPatch(Collections.singletonList(
			new PlanElement(
				app.getUuid(), 
				null,
				"localhost",
				5050,
				"DEMO", 
				new HashSet<Target>() {{
					add(new Target(UUID.randomUUID(), "localhost", 5058, Collections.singletonMap("video-compress", "none")));
				}},
				"Dummy distributor rec:5050, send:5054, send:5058"
			)
		));
				
		TimeUnit.SECONDS.sleep(3);
		// Join 1->2		
		ctrl.applyPatch(Collections.singletonList(
			new PlanElement(
				app.getUuid(),
				null, 
				"localhost",
				5050,
				"DEMO", 
				new HashSet<Target>() {{
					add(new Target(UUID.randomUUID(), "localhost", 5054, Collections.singletonMap("video-compress", "none")));
					add(new Target(UUID.randomUUID(), "localhost", 5058, Collections.singletonMap("video-compress", "none")));
				}},
				"Dummy distributor rec:5050, send:5054, send:5058"
			)
		));
		TimeUnit.SECONDS.sleep(5);
		
		// Stop application
		ctrl.stopApplication();
	}

    @Override
    public Capabilities readCapabilities(ObjectNode config) {
        return new Capabilities("Not supported yet");
        //TODO2 Implement HD-RUM version
    }
}
