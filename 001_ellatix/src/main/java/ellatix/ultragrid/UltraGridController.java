/*
 * Runs one UltraGrid process per application through a ProcessHandler and restarts it when it
 * dies. runApplication starts the first handler. After each handler start, the process is paused
 * and stats are enabled, and then the subclass's applyPatchInternal receives the placeholder plan
 * followed by the latest patch. When a handler reports that it stopped, receiveHandlerStopped
 * restarts it unless the application was stopped or the crashes come too quickly. Process output
 * passes through NullFilteringLineListener, which holds back end-of-stream markers until the
 * controller is terminated and every reader of a channel has finished.
 */
package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.controllers.ControllerSkelet;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.MyLogger;
import ellatix.core.utils.Tools;
import ellatix.ultragrid.monitoring.ProcessRestartEvent;
import ellatix.ultragrid.monitoring.events.UltraGridStartEvent;
import ellatix.ultragrid.monitoring.events.UltraGridStopEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

abstract class UltraGridController extends ControllerSkelet {

	private static final Logger logger = Logger.getLogger(UltraGridController.class);

	public static final int SOCKET_ACCEPT_TIMEOUT = 10000;

	public static final int RESPONSE_TIMEOUT = 50;

	public static final String DUMMY_IP = "0.0.0.0";
	public static String APPLICATION_STOP_EVENT_STRING = "event application stopped";

	private ProcessHandler handler;
	protected final ObjectNode config;
	protected final String name;

	/**
	 * Sits between the process readers and the downstream listener. Readers announce themselves
	 * with "READER START" and "READER STOP" lines, counted per channel. A null line means end of
	 * stream and is forwarded at most once per channel, only after the terminated flag is set and
	 * no reader of that channel is still live. Before the COM channel's null it injects
	 * APPLICATION_STOP_EVENT_STRING. Every line, markers included, passes through one lock, so
	 * counts and forwarding stay ordered across reader threads.
	 */
	static class NullFilteringLineListener extends LineListenerAggregate {

		private final Map<LineType, Integer> liveCounts = new HashMap<>();

		private final AtomicBoolean terminatedFlag;

		private final LineListenerAggregate forwardTo;
		private final Map<LineType, Boolean> sentNull = new HashMap<>();
		private final Object lock = new Object();

		NullFilteringLineListener(LineListenerAggregate forwardTo, AtomicBoolean terminatedFlag) {
			// Each channel must be seeded here, because receiveLine unboxes these map values and
			// would throw for a type not seeded.
			liveCounts.put(LineType.COM, 0);
			liveCounts.put(LineType.OUT, 0);
			liveCounts.put(LineType.ERR, 0);
			sentNull.put(LineType.COM, false);
			sentNull.put(LineType.OUT, false);
			sentNull.put(LineType.ERR, false);
			this.forwardTo = forwardTo;
			this.terminatedFlag = terminatedFlag;
		}

		@Override
		public void receiveLine(LineType type, String line) {
			synchronized (lock) {
				if ("READER START".equals(line)) {
					liveCounts.put(type, liveCounts.get(type) + 1);
				}
				if ("READER STOP".equals(line)) {
					liveCounts.put(type, liveCounts.get(type) - 1);
				}
				if (line == null) {
					// Nulls that arrive before termination, or while a reader is live, or after
					// one was already sent are dropped for good, not queued; only a null that
					// passes all three checks is forwarded.
					if (!terminatedFlag.get()) {
						return;
					}
					if (liveCounts.get(type) > 0) {
						return;
					}
					if (sentNull.get(type)) {
						return;
					}

					sentNull.put(type, true);
					if (type == LineType.COM) {
						forwardTo.receiveLine(type, APPLICATION_STOP_EVENT_STRING);
					}
				} else {
					if (sentNull.get(type)) {
						logger.error("Already passed a null message to channel, but a new line was received. Forwarding the line: " + line);
					}
				}

				forwardTo.receiveLine(type, line);
			}
		}

	}

	/**
	 * Splits a command string into arguments. A token is either a run starting with any non-quote
	 * character, or a double-quoted span matched up to the next quote, and the surrounding quotes
	 * are then stripped. For -t "a b" -d sdl the result is -t, a b, -d, sdl. Leading whitespace
	 * can match as a lone-space token, which trims to blank and is skipped.
	 */
	static List<String> parseArgs(String args) {
		List<String> list = new ArrayList<>();
		Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(args);
		while (m.find()) {
			list.add(m.group(1).trim());
		}

		List<String> ret = new LinkedList<>();
		for (String arg : list) {
			if (arg == null || "".equals(arg)) {
				continue;
			}

			// Add double-quoted string without the quotes
			if (arg.startsWith("\"") && arg.endsWith("\"")) {
				ret.add(arg.substring(1, arg.length() - 1));
			} else {
				ret.add(arg);
			}
		}

		return ret;
	}

	@Deprecated
	static Map<String, String> readCapabilities(String path, String arguments) throws IOException, InterruptedException {
		Map<String, String> ret = new HashMap<>();

		List<String> command = new LinkedList<>();
		command.add(path);
		command.add("--capabilities");
		command.addAll(parseArgs(arguments));

		logger.debug("Loading formats: " + command);

		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true);
		StringBuilder videoFormats = new StringBuilder();

		Process p = pb.start();
		// The output, error output included, is read to its end before the exit is awaited, so a
		// process that fills its output pipe cannot block.
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = in.readLine();

		boolean readingVideoFormats = false;
		while (line != null) {
			if (line.startsWith("[cap] ")) {
				if (!line.startsWith("[cap] (")) {
					readingVideoFormats = "[cap] Compressions:".equals(line);
				} else if (readingVideoFormats) {
					line = line.substring(7, line.length() - 1);
					videoFormats.append(line + " ");
				}
			}

			line = in.readLine();
		}
		in.close();

		p.waitFor();
		int exit = p.exitValue();
		if (exit != 0) {
			throw new IOException("Loading formats exited with return core " + exit + "(" + pb.command() + ")");
		}

		ret.put("video-compress", videoFormats.toString().trim());

		return ret;
	}

	/**
	 * isStarted lets only the first runApplication go ahead; isTerminated, shared with the line
	 * filter, releases end-of-stream markers once set.
	 */
	private final AtomicBoolean isStarted = new AtomicBoolean(false);
	private final AtomicBoolean isTerminated = new AtomicBoolean(false);
	private final NullFilteringLineListener lineListener;
	/**
	 * Holds the latest patch from applyPatch. It is volatile because applyPatch is not
	 * synchronized, while restarts read it under the lock. It starts as the placeholder so that a
	 * first start has something to apply.
	 */
	private volatile List<PlanElement> currentPlanElement = new LinkedList<>();
	/**
	 * A single plan element built for this application with an empty string, applied before the
	 * current plan on every handler start.
	 */
	private final List<PlanElement> dummyPlanElement;
	/**
	 * resetCount and lastResetTime track crash restarts against the 60-second cooldown below.
	 */
	private int resetCount = 0;
	private long lastResetTime = -1;
	private static final long RESET_COOLDOWN_TIMEOUT = 60 * 1000L;

	private final Thread shutdownHook;

	protected UltraGridController(UltraGridApplication application, ObjectNode config, String name, LineListenerAggregate lineListener) {
		super(application);
		logger.debug("Creating new UltraGrid controller " + name + ": " + config);
		// Fails early if the mandatory keys are missing
		String path = config.get("path").asText();
		String args = config.get("arguments").asText();
		this.config = config.deepCopy();
		this.name = name;
		dummyPlanElement = Collections.singletonList(
				new PlanElement.PlanElementBuilder(application.uuid, "")
						.buildPlanElement()
		);
		currentPlanElement = dummyPlanElement;
		// The hook stops the process when the JVM exits; it is registered in runApplication, not
		// here.
		shutdownHook = new Thread("Shutdown hook for process controller " + name) {
			@Override
			public void run() {
				logger.debug("Shutdown hook fired for " + name);
				stopApplication();
			}
		};

		this.lineListener = new NullFilteringLineListener(lineListener, isTerminated);
	}

	@Override
	public synchronized void runApplication(AppEventListener eventListener) throws IOException {
		super.runApplication(eventListener);
		if (isStarted.getAndSet(true)) {
			logger.warn("Attempting to start a running application " + name + ": call ignored");
			return;
		}
		// The started line and event go out before the process is launched, the line passing
		// through the filter on the COM channel.
		lineListener.receiveLine(LineListenerAggregate.LineType.COM, "event application started");
		fireEvent(new UltraGridStartEvent((UltraGridApplication) application));

		try {
			logger.trace("Starting application " + name);
			Runtime.getRuntime().addShutdownHook(shutdownHook);
			startNewHandler();
		} catch (IOException | RuntimeException ex) {
			logger.warn("Failed to start " + this, ex);
			stopApplicationInternal();
			throw ex;
		}
	}

	@Override
	protected synchronized void stopApplicationInternal() {
		// The flag is set before the handler is stopped, so the filter passes the end-of-stream
		// markers that the dying readers emit.
		isTerminated.set(true);
		stopCurrentHandler();
		//Only fire stop events , if started
		if (isStarted.get()) {
			fireEvent(new UltraGridStopEvent((UltraGridApplication) application, resetCount));
		}
	}

	private synchronized void startNewHandler() throws IOException {
		// Each guard returns silently and leaves handler unchanged: a live handler, a controller
		// not yet started, or one stopped through the inherited isStopped flag.
		if (handler != null) {
			logger.debug(name + ": Cannot start new process handler, another one already running");
			return;
		}

		if (!isStarted.get()) {
			logger.warn(name + ": Application was not started yet! Cannot start process handler yet");
			return;
		}

		if (isStopped.get()) {
			logger.debug(name + ": Application was stopped externally! Cannot start anymore");
			return;
		}

		String path = config.get("path").asText();
		String args = config.get("arguments").asText();

		// The binary path and the parsed user arguments are passed to ProcessHandler as separate
		// lists, path first.
		List<String> commandBeforeControl = new LinkedList<>();
		List<String> commandAfterControl = new LinkedList<>();

		commandBeforeControl.add(path);
		commandAfterControl.addAll(parseArgs(args));

		handler = new ProcessHandler(new ProcessBuilder(), commandBeforeControl, commandAfterControl, name, new Runnable() {
			@Override
			public void run() {
				receiveHandlerStopped();
			}

		}, lineListener);

		handler.start();
		try {
			// The process is paused and stats are enabled before any plan is applied. A timeout
			// stops the whole application and skips onProcessHandlerStart. An interrupt restores
			// the interrupt flag and carries on without stats.
			handler.sendCommandBlocking("pause");
			handler.sendCommandBlocking("stats on");
		} catch (InterruptedException ex) {
			logger.warn("Interrupted while enabling stats for " + name + "; The stats form this application may be missing!");
			Thread.currentThread().interrupt();
		} catch (TimeoutException ex) {
			logger.warn("Enabling stats timed out for " + name + "; Stopping application");
			stopApplication();
			return;
		}
		onProcessHandlerStart();
	}

	private synchronized boolean stopCurrentHandler() {
		if (handler == null) {
			logger.debug(name + ": No handler to stop. Ignoring call");
			return false;
		}
		// The field is cleared before stopProcess, so the stop callback's own call here finds no
		// handler and returns false instead of stopping it twice.
		ProcessHandler myHandler = handler;
		handler = null;
		myHandler.stopProcess();
		onProcessHandlerStopped();
		return true;
	}

	private synchronized void receiveHandlerStopped() {
		logger.debug(name + ": Handler stopped working!");
		stopCurrentHandler();

		// The count grows on each crash but resets to 0 when more than 60 s have passed since the
		// last restart. Because lastResetTime starts at -1, the first crash always resets it.
		// Crashes two, three and four, each within 60 s of the previous restart, give counts 1, 2
		// and 3, and the fourth stops the application.
		resetCount++;
		if (System.currentTimeMillis() > lastResetTime + RESET_COOLDOWN_TIMEOUT) {
			resetCount = 0;
		}

		// A stop requested elsewhere ends here, after the old handler has been cleaned up.
		if (isStopped.get()) {
			return;
		}

		if (resetCount > 2) {
			logger.debug("UltraGrid crashed repeatedly, stopping application");
			stopApplication();
			return;
		}

		try {
			logger.debug(name + ": Starting new instance");

			lastResetTime = System.currentTimeMillis();
			startNewHandler();
		} catch (IOException ex) {
			logger.debug(name + ": Starting new instance failed. Stopping application", ex);
			stopApplication();
		}

		lineListener.receiveLine(LineListenerAggregate.LineType.COM, "event process restart");
		fireEvent(new ProcessRestartEvent((UltraGridApplication) application, "Application " + application.getName() + " restarted"));
	}

	/**
	 * The placeholder is applied first, then the latest patch, so a restarted process regains the
	 * plan it had before the crash.
	 */
	protected void onProcessHandlerStart() throws IOException {
		applyPatchInternal(dummyPlanElement);
		applyPatchInternal(currentPlanElement);
	}

	/**
	 * Subclass hook, called after each handler is stopped, including during restarts.
	 */
	protected void onProcessHandlerStopped() {
	}

	@Override
	public final void applyPatch(List<PlanElement> patch) throws IOException {
		logger.debug(name + ": Updating current plan element to " + patch);
		// The patch is stored before it is applied, so a later restart replays it even if applying
		// it now throws.
		currentPlanElement = patch;
		applyPatchInternal(patch);
	}

	/**
	 * Sends the command to the current handler without further checks.
	 *
	 * @return the handler's response, or null if no handler is running
	 */
	synchronized String sendCommandBlocking(String command) throws InterruptedException, TimeoutException {
		if (handler != null) {
			return handler.sendCommandBlocking(command);
		}
		return null;
	}

	public abstract void applyPatchInternal(List<PlanElement> patch) throws IOException;

	@Override
	public Controller.Status getStatus() {
		// With no handler (before the start, after the stop, between a crash and the restart) the
		// application is idle, or terminated once stopped.
		ProcessHandler myHandler = handler;
		return myHandler != null ? myHandler.getStatus() : isTerminated.get() ? Controller.Status.TERMINATED : Controller.Status.IDLE;
	}

	/**
	 * Demo: runs a testcard process with patches ignored and points it at 127.0.0.1. For ten
	 * seconds it resends the sender port and play every five seconds, then stops.
	 */
	static class Main {

		public static void main(String[] args) throws IOException, InterruptedException, TimeoutException {
			MyLogger.setup();
			JsonNodeFactory factory = Tools.getObjectMapper().getNodeFactory();
			ObjectNode config = factory.objectNode();
			config.put("path", "uv");
			config.put("arguments", "-t testcard:128:128:30:UYVY");
			UltraGridApplication app = new UltraGridApplication(UUID.nameUUIDFromBytes("Consumer demo".getBytes()),
					UUID.randomUUID(), "Consumer demo", Collections.EMPTY_MAP);

			UltraGridController ctrl = new UltraGridController(app, config, "Testcard demo", LineListenerAggregate.NOOP_LISTENER) {
				@Override
				public void applyPatchInternal(List<PlanElement> patch) throws IOException {
					logger.info("Attempting to apply patch to a dummy controller! Ignoring");
				}

				@Override
				public String getControllerName() {
					return "Testcard demo";
				}
			};

			ctrl.runApplication(AppEventListener.VOID_LISTENER);
			ctrl.handler.sendCommandBlocking("pause");
			ctrl.handler.sendCommandBlocking("receiver 127.0.0.1");

			long deadline = System.currentTimeMillis() + 10000;
			while (deadline > System.currentTimeMillis()) {
				if (!new Random().nextBoolean()) {
				}
				if (!new Random().nextBoolean()) {
				}
				ctrl.handler.sendCommandBlocking("sender-port 5054");
				ctrl.handler.sendCommandBlocking("play");
				TimeUnit.MILLISECONDS.sleep(5000);
			}

			ctrl.stopApplication();
		}

	}

	@Override
	public abstract String getControllerName();

	@Override
	public UltraGridControllerHandle getControllerHandle() {
		return new UltraGridControllerHandle(this);
	}

}
