/*
 * Drives a DummyApplication through a simple lifecycle and echoes each step to a Swing log window.
 * The constructor queues the window's creation on the event dispatch thread. runApplication moves
 * the status from IDLE to RUNNING, sends a start event and launches a thread that emits a numbered
 * event every 3 seconds while the status stays RUNNING. stopApplicationInternal sets TERMINATED,
 * interrupts that thread and queues the window's disposal. The status, window and thread fields
 * are volatile because the producer thread, the event dispatch thread and callers all read them,
 * and the methods that change state synchronize on the controller.
 */
package ellatix.dummyApplication;

import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.Controller;
import ellatix.core.controllers.ControllerHandle;
import ellatix.core.controllers.ControllerSkelet;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.MyLogger;

import java.awt.EventQueue;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

public class DummyController extends ControllerSkelet {
	private static final Logger logger = Logger.getLogger(DummyController.class);

	private final long startTime;
	private final DummyApplication app;
	private volatile Controller.Status status = Controller.Status.IDLE;
	private volatile LoggerWindow loggerWindow;
	private volatile Thread eventProducingThread;
	
	public DummyController(final DummyApplication app)  {
		super(app);
		this.app = app;
		
		// Base for the relative timestamps that logMessage prints.
		startTime = System.currentTimeMillis();
		// Swing components are built on the event dispatch thread, and because tasks queued there
		// run in order, messages queued later find the window already set.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				loggerWindow = new LoggerWindow(app.getName());
				loggerWindow.setVisible(true);
			}
		});
	}
	
	private void logMessage(final String message) {
		// Elapsed time is taken when the message is logged, not when the window shows it: a call
		// made 2500 ms after construction prints "[2500]: ..." however late the event thread runs.
		final long timeStamp = System.currentTimeMillis() - startTime;
		logger.info(message);
		
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (loggerWindow != null) {
					loggerWindow.addMessage("[" + timeStamp + "]: " + message);
				}
			}
		});
	}

	@Override
	public synchronized void runApplication(AppEventListener listenerArg) throws IOException {
		super.runApplication(listenerArg);
		// Only IDLE can start. A second call, or a call after stopping, throws, so a controller
		// runs at most once.
		if (status != Controller.Status.IDLE) {
			logMessage("Attempt to start application failed; status=" + status);
			throw new UnsupportedOperationException("Cannot start application in state " + status + " (app=" + getMediaApplication() + ")");
		}
		status = Controller.Status.RUNNING;
		logMessage("Application started");
		eventListener.get().onApplicationEvent(new DummyEvent("" + app.getName() + " started"));
		eventProducingThread = new Thread("Event producing thread for dummy application " + getMediaApplication().getName()) {
			// The counter belongs to this thread object, so events are named "name:0", "name:1"
			// and so on.
			private int i=0;
			
			@Override
			public void run() {
				try {
					// The status is checked before each event, so setting TERMINATED ends the loop
					// at the next check even without the interrupt.
					while (status == Controller.Status.RUNNING) {
						eventListener.get().onApplicationEvent(new DummyEvent("" + app.getName() + ":" + i++));
						// An interrupt during the sleep throws InterruptedException, which ends
						// the thread at once instead of after up to 3 seconds.
						Thread.sleep(3000);
					}
				} catch (InterruptedException ex) {
					//Interrupted on stop, ending thread
				} finally {
					logger.info("Dummy application " + app.getName() + " event producing thread terminated");
				}
			}
		};
		eventProducingThread.start();
	}

	@Override
	public synchronized void stopApplicationInternal() {
		// Set before the interrupt so that the producer loop, once woken, does not start another
		// round.
		status = Controller.Status.TERMINATED;
		// Null when runApplication was never called.
		if (eventProducingThread != null) {
			eventProducingThread.interrupt();
		}
		logMessage("Application stopped");
		// Queued after the window's creation, and skipped where no window could be made.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (loggerWindow != null) {
					loggerWindow.dispose();
				}
			}
		});
	}
	
	@Override
	public synchronized void applyPatch(List<PlanElement> patch) throws IOException {
		// Outside RUNNING, patches are only logged and dropped, and the caller gets no exception.
		if (status != Controller.Status.RUNNING) {
			logMessage("Applying patch to a non-running application (status=" + status + "), aborting");
			return;
		}
		logMessage("Received patch: " + patch);
	}
	
	@Override
	public Controller.Status getStatus() {
		return status;
	}

	@Override
	public String getControllerName() {
		return app.getName();
	}
	
	@Override
	public ControllerHandle getControllerHandle() {
		logMessage("Controller handle not supported! Throwing an exception");
		throw new UnsupportedOperationException("Dummy controller does not provide a handle.");
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		MyLogger.setup();
		System.out.println("Dummy application demo");
		DummyApplication app = new DummyApplication("DUMMY", UUID.randomUUID());
		DummyController ctrl = new DummyController(app);
		// Gives the queued window creation time to run before events start.
		Thread.sleep(2000);
		System.out.println("Running application");
		ctrl.runApplication(AppEventListener.VOID_LISTENER);
		Thread.sleep(2000);
		System.out.println("Configuring application");
		PlanElement.PlanElementBuilder peb = new PlanElement.PlanElementBuilder(app.getUuid(), "dummy");
		peb.setDescriptor("Test plan element");
		PlanElement pe = peb.buildPlanElement();
		ctrl.applyPatch(Arrays.asList(pe));
		System.out.println("Patch applied");
		Thread.sleep(4000);
		System.out.println("Stopping application");
		ctrl.stopApplication();
	}
}
