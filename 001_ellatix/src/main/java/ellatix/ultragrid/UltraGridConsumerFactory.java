/*
 * Builds UltraGrid consumer applications and their controllers from JSON configs. The constructor
 * fills a template with a default content and a help object. setConfiguration copies the
 * factory-level video and audio settings into that template, and newTemplate hands out deep copies
 * of it for callers to fill in. startApplication turns a filled config into three things: an
 * UltraGridConsumerApplication, a controller config carrying the inherited path and args plus
 * per-application options, and a ConsumerController whose output lines feed a reporting, logging
 * and stats chain. readCapabilities builds the same command line as a single string.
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
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class UltraGridConsumerFactory extends UltraGridApplicationFactory {
	
	private static final Logger logger = Logger.getLogger(UltraGridConsumerFactory.class);
	private final ObjectNode template = Tools.getObjectMapper().createObjectNode();
	private int nextApplicationId = 1;
	private final UUID parentNodeUuid;
	private final Core core;
	
	public UltraGridConsumerFactory(String name, Core core) {
		super(name);
		parentNodeUuid = core.getLocalNode().uuid;
		this.core = core;
		template.put("content", "<any>");
		template.set("properties", JsonNodeFactory.instance.objectNode());
		ObjectNode help = JsonNodeFactory.instance.objectNode();
		help.put("content", "mandatory parameter denoting name of the content to be received by this consumer");
		help.put("name", "name of this application");
		help.put("priority", "Integer within <1 - 100>. Higher priority will hint the planning algorithm to provide higher quality stream to this application.");
		help.put("arguments", "additional arguments to be appended to process builder command");
		help.put("audio", "arguments set for the audio consumer. The string will be copy-pasted to UltraGrid starting command as \"-s >audio arguments<\". "
				+ "If left null or empty, audio receiver will not be started");
		help.put("video", "arguments set for the video consumer. The string will be copy-pasted to UltraGrid starting command as \"-t >video arguments<\". "
				+ "If left null or empty, video receiver will not be started. At least one of audio/video arguments must be non-empty.");
		help.put("properties", "Map<String, String> of properties the application will have.");
		
		template.set("help", help);
	}

	@Override
	public void setConfiguration(ObjectNode config) {
		super.setConfiguration(config);
		
		// The template is shared by every later newTemplate call, so a key absent from the new
		// configuration is removed rather than left over from an earlier one.
		if (config.get("video") != null) {
			template.set("video", config.get("video").deepCopy());
		} else {
			template.remove("video");
		}
		
		if (config.get("audio") != null) {
			template.set("audio", config.get("audio").deepCopy());
		} else {
			template.remove("audio");
		}
	}

	@Override
	public ObjectNode newTemplate() {
		return template.deepCopy();
	}

	private String processConfig(ObjectNode config) {
		return "";
	}

	@Override
	public ConsumerController startApplication(UUID uuid, ObjectNode config) {
		logger.debug("Starting application " + uuid + ": " + config);
		
		// The counter advances on every call, even when a name is given, because asText evaluates
		// its default argument eagerly. A factory named "demo consumer" called twice with no name
		// yields "demo consumer #1", then "demo consumer #2".
		String applicationName = config.get("name") == null ? name + " #" + (nextApplicationId++) : config.get("name").asText(name + " #" + (nextApplicationId++));
		
		// A "source" key overrides "content", so callers may use either key name, as the demo in
		// main does.
		if (config.has("source")) {
			config.set("content", config.get("source"));
		}
		String source = config.get("content").asText();
		String arguments = config.get("arguments") == null ? "" : config.get("arguments").asText("");
		
		// The template default "<any>" passes this check; only an empty value is rejected.
		if (source == null || source.equals("")) {
			throw new IllegalArgumentException("Config key \"source\" cannot be empty");
		}
		// Audio and video become -r and -d options appended after any extra arguments. With
		// neither set, arguments still gains two separating spaces, which the controller's
		// argument parser drops as blank tokens.
		String video = config.get("video") == null ? "" : "-d " + config.get("video").asText();
		String audio = config.get("audio") == null ? "" : "-r " + config.get("audio").asText();
		arguments += " " + audio + " " + video;
		
		
		// The controller receives a deep copy, so overriding path and arguments does not alter the
		// caller's config object.
		ObjectNode controllerConfig = config.deepCopy();
		controllerConfig.put("path", path);
		controllerConfig.put("arguments", args + ("".equals(arguments)? "" : " " + arguments));
		
		// A missing or non-numeric priority makes parseInt throw NumberFormatException, and the
		// value falls back to 10. A parsed value outside 0 to 100, such as 150, is also replaced
		// by 10.
		String priorityString = config.get("priority") == null ? null : config.get("priority").asText();
		int priority = 0;
		try {
			priority = Integer.parseInt(priorityString);
		} catch (NumberFormatException ex) {
			logger.debug("Failed to parse priority number: " + priorityString + "; Setting default value 10");
			priority = 10;
		}
		
		if (priority < 0 || priority > 100) {
			logger.warn("Priority value out of range: " + priority + "; Setting default value 10");
			priority = 10;
		}
		
		// Later puts win: capabilities read from UltraGrid overwrite user properties of the same
		// key, and the normalized priority overwrites both. A failed capability probe only logs,
		// so the application is still created, just without the video-compress entry.
		Map<String, String> properties = new HashMap<>();
		properties.putAll(UltraGridApplication.parseProperties(config.get("properties")));
		try {
			properties.putAll(UltraGridController.readCapabilities(path, args));
		} catch (IOException | InterruptedException ex) {
			logger.warn("Failed to load capabilities from UltraGrid: " + ex, ex);
		}
		
		properties.put("priority", "" + priority);
		
		
		logger.trace("Creating MediaApplication " + uuid);
		// The application is always built with Priority.MEDIUM; the parsed priority reaches it
		// only through the "priority" property.
		UltraGridConsumerApplication app = new UltraGridConsumerApplication(uuid, parentNodeUuid, applicationName, source, UltraGridConsumerApplication.Priority.MEDIUM, properties);
		
		logger.trace("Creating controller " + uuid);
		// Lines pass through reporting, then logging, then the stats publisher.
		LineListener lineListener = new ReportingLineListener(app, new LoggingLineListener(applicationName, StatsRecord.newPublishingListener(core, app)));
		ConsumerController ctrl = new ConsumerController(app, controllerConfig, applicationName, new ConsumerLineListener(lineListener));
		
		logger.debug("Application ready " + uuid);
		return ctrl;
	}

	@Override
	public Capabilities readCapabilities(ObjectNode config) {
		// Uses the same option layout as startApplication, but joined into one space-separated
		// string for the inherited string-based readCapabilities.
		StringBuilder command = new StringBuilder(path);
		command.append(" ").append(args);
		String arguments = config.get("arguments") == null ? "" : config.get("arguments").asText("");
		String video = config.get("video") == null ? "" : "-d " + config.get("video").asText();
		String audio = config.get("audio") == null ? "" : "-r " + config.get("audio").asText();
		command
				.append(" ").append(arguments)
				.append(" ").append(audio)
				.append(" ").append(video);
		
		return readCapabilities(command.toString());
	}
	
	
	/**
	 * Demo: configures a factory, starts one consumer, points it at localhost port 5050 and then
	 * 5054 at ten-second intervals, and stops it.
	 */
	@Deprecated
	public static void main(String[] args) throws IOException, InterruptedException {
		MyLogger.setup();
		
		JsonNodeFactory nodeFactory = Tools.getObjectMapper().getNodeFactory();
		
		UltraGridConsumerFactory factory = new UltraGridConsumerFactory("demo consumer", null);
		
		ObjectNode factoryConfig = nodeFactory.objectNode();
		factoryConfig.put("path", "uv");
		factoryConfig.put("arguments", "-d sdl");
		factory.setConfiguration(factoryConfig);
		
		ObjectNode template = factory.newTemplate();
		template.put("name", "MY CONSUMER");
		template.put("source", "dummy");
		
		Controller ctrl = factory.startApplication(UUID.randomUUID(), template);
		MediaApplication app = ctrl.getMediaApplication();
		
		System.out.println("Created new application " + app);
		ctrl.runApplication(AppEventListener.VOID_LISTENER);
		
		TimeUnit.SECONDS.sleep(10);
		ctrl.applyPatch(Collections.singletonList(
				new PlanElement(app.getUuid(), null, "localhost", 5050, "DEMO", new HashSet<>(), "Dummy consumer at 5050")
		));
		TimeUnit.SECONDS.sleep(10);
		ctrl.applyPatch(Collections.singletonList(
				new PlanElement(app.getUuid(), null, "localhost", 5054, "DEMO", new HashSet<>(), "Dummy consumer at 5054")
		));
		TimeUnit.SECONDS.sleep(10);
		ctrl.stopApplication();
	}
}
