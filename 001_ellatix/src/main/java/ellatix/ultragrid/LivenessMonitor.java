package ellatix.ultragrid;

import ellatix.core.utils.MyLogger;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * <p>Threads monitor provides tools to detect application freeze. The detection
 * is based on timeouts. To facilitate the detection, client's
 * {@link Thread} may be wrapped into {@link MonitoredThread} class object. The
 * class extends the {@link Thread} class.</p>
 * 
 * Algorithm:<p>
 *   A monitored thread marks entry to and exit from crucial code. If it stays
 *   inside for more than 2 seconds, a warning is logged. Other threads may be
 *   interrupted if a flag is not set within a given delay.</p>  
 * 
 */
class LivenessMonitor {
	private static final Logger logger = Logger.getLogger(LivenessMonitor.class);

	/**
	 * Time in milliseconds between next checks
	 */
	final static long MONITORING_INTERVAL = 1_000;

	/** Monitoring timer
	 * @see #getTimer() */
	private static final Timer timer = new Timer("UlrtraGrid utility livenes monitor timer", true) {{
		scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// Same lock as add and remove, so registration cannot change the set during
				// iteration.
				synchronized (monitoredThreads) {
					logger.debug("Checking liveness of registered MonitoredThreads ("
							+ monitoredThreads.size() + ")");

					final long now = System.currentTimeMillis();

					final Iterator<MonitoredThread> it = monitoredThreads.iterator();

					while (it.hasNext()) {
						final MonitoredThread thread = it.next();

						// Terminated threads are dropped here even if removeThreadFromMonitoring
						// is never called.
						if (thread.getState() == Thread.State.TERMINATED) {
							it.remove();
							continue;
						}

						// null means the thread is currently outside a marked section.
						final Long entered = thread.getEnteredTime();

						if (entered == null) {
							continue;
						}

						logger.trace("Checking liveness of thread " + thread + ": "
										+ (now - entered) + " ms");

						// Only logs, and repeats on every check while the thread stays inside. For
						// example, a thread entering at t=0 and leaving at 4000 ms is warned at
						// roughly 3000 and 4000 ms.
						if (entered + MonitoredThread.TIMEOUT < now) {
							logger.warn("Thread idle for " + (now - entered) + " ms: " + thread);

						}
					}
				}
			}

			@Override
			public String toString() {
				return "Periodic liveness monitor task";
			}
		}, MONITORING_INTERVAL, MONITORING_INTERVAL);
	}};

    /**
     * Get the monitor's timer
     *
     * @return value of timer
     */
    private static Timer getTimer() {
        return timer;
    }

	private static final Set<MonitoredThread> monitoredThreads = new HashSet<>();

	/**
	 * <p>Extended Thread class that enables monitoring of its execution time in
	 * crucial methods. Crucial methods must be modified to register
	 * their executions using markEnter() and markExit().</p>
	 * 
	 * It's MUST to add instances of threads implementing this class using
	 * addThreadForMonitoring() {@link #addThreadForMonitoring(MonitoredThread)} method 
	 * and remove when thread finishes using removeThreadFromMonitoring() {@link 
	 * #removeThreadFromMonitoring(MonitoredThread)} method.
	 */
	static class MonitoredThread extends Thread {
		final static long TIMEOUT = 2_000;

		/**
		 * Atomic, so the timer thread sees marks set by the monitored thread.
		 */
		private final AtomicReference<Long> enteredRoutine = new AtomicReference<>(null);

		MonitoredThread(String name) {
			super(name);
		}

		/** Mark entry to crucial method */
		final void markEnter() {
			enteredRoutine.set(System.currentTimeMillis());
		}

		/** Mark exit from crucial method */
		final void markExit() {
			enteredRoutine.set(null);
		}

		final Long getEnteredTime() {
			return enteredRoutine.get();
		}
	}

	/**
	 * passed is read once, when delay elapses. Setting it later has no effect, and the thread is
	 * interrupted at most once. A delay of 0 is accepted here, while the other schedulers require
	 * more than 0.
	 */
	static void interruptIfNotSet(final Thread thread, final AtomicBoolean passed, final long delay) {
		if (thread == null) {
			throw new NullPointerException("Cannot interrupt null thread");
		}

		if (passed == null) {
			throw new NullPointerException("Cannot check on null variable");
		}

		if (delay < 0) {
			throw new IllegalArgumentException("Cannot set negative timeout: " + delay);
		}

		final Timer timer = getTimer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!passed.get()) {
					logger.info("Thread got stuck, interrupting; Thread = " + thread);
					thread.interrupt();  //todo Maybe destroy thread?
				}
			}
		}, delay);
	}

	/**
	 * The task runs on the shared timer thread. An exception it throws ends that thread
	 * (java.util.Timer behaviour), stopping all later checks and tasks.
	 */
	static void executeIfNotSet(final Runnable task, final AtomicBoolean passed, final long delay) {
		if (task == null) {
			throw new NullPointerException("Cannot execute null task");
		}

		if (passed == null) {
			throw new NullPointerException("Cannot check null variable");
		}

		if (delay <= 0) {
			throw new IllegalArgumentException("Cannot set negative timeout: " + delay);
		}

		final Timer timer = getTimer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!passed.get()) {
					logger.info("Thread got stuck, executing guard task " + task);
					task.run();
				}
			}
		}, delay);
	}

	static void executeAfterTimeout(final Runnable task, final long delay) {
		if (task == null) {
			throw new NullPointerException("Cannot execute null task");
		}

		if (delay <= 0) {
			throw new IllegalArgumentException("Cannot set negative timeout: " + delay);
		}

		final Timer timer = getTimer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				task.run();
			}
		}, delay);
	}
	
	static void addThreadForMonitoring(final MonitoredThread thread) {
		synchronized (monitoredThreads) {
			monitoredThreads.add(thread);
		}
	}

	static void removeThreadFromMonitoring(final MonitoredThread thread) {
		synchronized (monitoredThreads) {
			monitoredThreads.remove(thread);
		}
	}	
	
	/**
	 * thread1 finishes after 500 ms, before its 2 s deadline. thread2 is interrupted at 2 s.
	 * mthread1 stays marked for 4 s per loop, so it is warned repeatedly and interrupted at 10 s.
	 */
	public static void main(String[] args)
			throws IOException, InterruptedException {

		MyLogger.setup();

		/* Test interruption task */

		final AtomicBoolean passed1 = new AtomicBoolean(false);
		final Thread thread1 = new Thread("Thread that works OK") {
			public void run() {
				logger.info(this + " started");
				try {
					TimeUnit.MILLISECONDS.sleep(500);
					passed1.set(true);
					logger.info(this + " finished");
				} catch (InterruptedException ex) {
					logger.info(this + " interruopted", ex);
				}
			}
		};
		thread1.start();
		interruptIfNotSet(thread1, passed1, 2_000);

		final AtomicBoolean passed2 = new AtomicBoolean(false);
		final Thread thread2 = new Thread("Thread that sleeps too long") {
			public void run() {
				logger.info(this + " started");
				try {
					TimeUnit.MILLISECONDS.sleep(5_000);
					passed2.set(true);
					logger.info(this + " finished");
				} catch (InterruptedException ex) {
					logger.info(this + " interruopted", ex);
				}
			}
		};
		thread2.start();
		interruptIfNotSet(thread2, passed2, 2_000);


		/* Test monitored thread task */

		final MonitoredThread mthread1 = new MonitoredThread("Thread with 2x too long update rate") {
			@Override
			public void run() {
				try {
					while (true) {
						markEnter();
						TimeUnit.MILLISECONDS.sleep(4_000);
						markExit();

						TimeUnit.MILLISECONDS.sleep(1);
					}
				} catch (InterruptedException ex) {
					logger.info(this + " interrupted; Exiting");
				}
			}
		};
		mthread1.start();

		addThreadForMonitoring(mthread1);
		interruptIfNotSet(mthread1, new AtomicBoolean(false), 10_000);
	}
}
