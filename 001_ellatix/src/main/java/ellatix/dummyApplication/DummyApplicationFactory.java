/*
 * Builds dummy applications from JSON configuration. setConfiguration fixes a name prefix shared
 * by every application the factory later starts, newTemplate hands out a config with an empty
 * title for the caller to fill, and startApplication turns a filled template into a
 * DummyApplication wrapped in a DummyController. setConfiguration has to run before
 * startApplication so the prefix is set. main walks through that order once.
 */
package ellatix.dummyApplication;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.ApplicationFactory;
import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DummyApplicationFactory implements ApplicationFactory {
	private static final Logger logger = Logger.getLogger(DummyApplicationFactory.class);

	private final String factoryName;
	private String prefix;

	public DummyApplicationFactory(String factoryName) {
		this.factoryName = factoryName;
	}
	
	@Override
	public void setConfiguration(ObjectNode config) {
		logger.info("Configuring DummyApplicationFactory named " + factoryName + " to " + config);
		
		// get returns null when the key is absent, which selects the default and logs a warning.
		JsonNode prefixConfig = config.get("prefix");
		if (prefixConfig == null) {
			prefix = "PREFIX";
			logger.warn("Could not load prefix from config for factory " + factoryName + "! Default value used.");
		} else {
			// Jackson's asText with a default gives the default for a JSON null value, so a prefix
			// set to null also ends up as PREFIX.
			prefix = prefixConfig.asText("PREFIX");
		}
	}

	@Override
	public String getName() {
		return factoryName;
	}

	@Override
	public ObjectNode newTemplate() {
		JsonNodeFactory factory = Tools.getObjectMapper().getNodeFactory();
		
		ObjectNode root = factory.objectNode();
		root.set("title", factory.textNode(""));
		
		return root;
	}

	@Override
	public Controller startApplication(UUID uuid, ObjectNode config) {
		// A missing title key makes get return null and the asText call throw
		// NullPointerException; an empty title reaches the explicit throw below.
		String title = config.get("title").asText();
		if (title == null || title.equals("")) {
			throw new NullPointerException("Failed to read title from config: " + config);
		}
		// The name is prefix, dash and title: prefix DUMMY with title MyTitle gives "DUMMY -
		// MyTitle".
		DummyApplication app = new DummyApplication(prefix + " - " + title, UUID.randomUUID());
		return new DummyController(app);
	}

	public static void main(String[] args) throws InterruptedException, IOException {
		MyLogger.setup();
		
		//configure factory
		DummyApplicationFactory factory = new DummyApplicationFactory("dummy");
		JsonNodeFactory nf = Tools.getObjectMapper().getNodeFactory();
		ObjectNode root = nf.objectNode();
		root.set("prefix", nf.textNode("DUMMY"));
		factory.setConfiguration(root);
		
		//start application
		ObjectNode template = factory.newTemplate();
		template.put("title", "MyTitle");
		Controller ctrl = factory.startApplication(UUID.randomUUID(), template);
		ctrl.runApplication(AppEventListener.VOID_LISTENER);
		// The first numbered event is sent as soon as the thread starts and the next only after 3
		// seconds, so this 2-second wait sees the start event and event 0 before stopping.
		Thread.sleep(2000);
		ctrl.stopApplication();
	}
}
