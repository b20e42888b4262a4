package ellatix.monitoring;

import ellatix.core.Stopable;

import java.util.concurrent.TimeoutException;

import javax.annotation.concurrent.GuardedBy;

/**
 * This interface is used to measure and observe the state of a connection from a local interface
 * to a remote interface. Links are analyzed via UDP test packets answered by a responder.
 * 
 * <p>
 * State changes are reported via {@link #report(ConnectionStateHolder)}.
 * </p>
 */
interface UdpLinkMonitor extends Stopable {

	/**
	 * Reports a changed state of the connection to the remote interface.
	 */
	public void report(ConnectionStateHolder newState);

	/**
	 * Configures the link monitor with the parameters used during measurement and (re)starts
	 * the periodic measurement.
	 * 
	 * @param updater Observer that shall be notified of changes. 
	 * @param measurementPeriodMillis Delay between two measurements.
	 */
	public void configure(Updater updater, long measurementPeriodMillis);

	/**
	 * Convenience method configuring the monitor with one of the predefined configurations.
	 * 
	 * @param c Configuration of the monitor
	 */
	public void configure(MonitorConfiguration c);

	/**
	 * Returns the state of the connection. If a state has already been observed, it is returned,
	 * otherwise a measurement is performed.
	 *
	 * @param maxWaitTimeMillis Maximum amount of blocking time
	 * @param maxResponseWaitTimeMillis Maximum wait time for response
	 * @return A state object describing the connection
	 */
	public ConnectionStateHolder get(long maxWaitTimeMillis, long maxResponseWaitTimeMillis) throws TimeoutException, InterruptedException;

	/**
	 * Configuration for a monitor.
	 */
	public static enum MonitorConfiguration {

		/**
		 * Sets the link monitor in a mode appropriate to be in idle mode, i.e., measurement 
		 * of the connecitons will take place at larger intervals. 
		 */
		IDLE (5, 3, 4000),

		/**
		 * Sets the observe in a mode appropriate for active monitoring of 
		 * connections, i.e., measurement will take place at <em>smaller</em>
		 * intervals. 
		 */
		ACTIVE (5, 3, 1000),

		/**
		 * Sets the observer in a mode with rare measurements and larger tolerances
		 * for changes of the metrics.
		 */
		DOWN (10, 10, 10000)

		;

		public final int acceptedDeviationPercent;
		/**
		 * In ms; latency changes smaller than this are never reported, whatever the percentage.
		 */
		public final int minimalDeviationAbsolute;
		/**
		 * Used as the period of the fixed-rate schedule.
		 */
		public final long measurementPeriodMillis;

		private MonitorConfiguration(int acceptedDeviationPercent, int minimalDeviationAbsolute, long measurementPeriodMillis) {
			this.acceptedDeviationPercent = acceptedDeviationPercent;
			this.minimalDeviationAbsolute = minimalDeviationAbsolute;
			this.measurementPeriodMillis = measurementPeriodMillis;
		}
	}


	/**
	 * If changes in the metrics for a link are bigger than a given threshold,
	 * this class reports the change to the associated monitor. 
	 * 
	 */
	public class Updater {

		/**
		 * Last state that was reported. Accesses are always guarded by the object mutex.
		 */
		@GuardedBy("this")
		private ConnectionStateHolder last = null;
		
		/**
		 * Current state. Can be read without synchronization (as long as the updatefunction is
		 * invoked under the current objects mutex).
		 */
		private volatile ConnectionStateHolder current = null;

		/**
		 * Deviation from last accepted value. If metrics measured by a reporter differ by that
		 * more than this percentage from the state accepted at last update, an update will be
		 * triggered (given {@link #minimalDeviationAbsolute} is reached). 
		 */
		private final int acceptedDeviationPercent;

		/**
		 * Minimal deviation in absolute values to trigger an update. If a reporter detects a 
		 * change of at least this value, an update is triggered (depending on the setting of
		 * {@link #acceptedDeviationPercent}). 
		 */
		private final int minimalDeviationAbsolute; // ms

		private final UdpLinkMonitor monitor; // Pointer to the actual monitoring instance

		/**
		 * Constructor of the updater. By default, this constructor is initialized with the
		 * interface being in {@link MonitorConfiguration#IDLE} mode. 
		 * 
		 * @param monitor Associated monitor 
		 */
		public Updater(UdpLinkMonitor monitor) {
			// A new updater has no reported state, so its first measurement is always reported.
			this(monitor, MonitorConfiguration.IDLE);
		}

		/**
		 * Constructor initializing the updater with the parameters of the observation mode
		 * given as last argument. For a list of available modes see {@link MonitorConfiguration}.
		 * 
		 * @param monitor Associated monitor
		 * @param config Configuration parameters
		 */
		public Updater(UdpLinkMonitor monitor, MonitorConfiguration config) {
			this(monitor, config.acceptedDeviationPercent, config.minimalDeviationAbsolute);
		}

		/**
		 * Constructor of the updater. 
		 * 
		 * @param monitor Associated monitor
		 * @param acceptedDeviationPercent Percentage of values that shall be accepted.
		 * @param minimalDeviationAbsolute Minimal absolute deviation that has to be exceeded to 
		 * trigger an update. If this value is 0, an update only depends on the accepted percentage 
		 * of deviation.
		 */
		public Updater(UdpLinkMonitor monitor, int acceptedDeviationPercent, int minimalDeviationAbsolute) {
			// Only the upper bound is checked; a negative percentage is accepted.
			if(acceptedDeviationPercent>100){
				throw new IllegalArgumentException("Percentage cannot exceed 100 (was "+acceptedDeviationPercent+")");
			}

			if(minimalDeviationAbsolute<0){
				throw new IllegalArgumentException("Minimal accepted deviation cannot be negative (was "+minimalDeviationAbsolute+")");
			}

			this.acceptedDeviationPercent = acceptedDeviationPercent;
			this.minimalDeviationAbsolute = minimalDeviationAbsolute;
			this.monitor = monitor;
		}

		/**
		 * Reads a state reflecting the new state of the interface observed by this observer. 
		 * The difference between current and last state is computed and the state is reported
		 * to the monitor if this difference exceeds the thresholds given in the constructor.
		 *  
		 * @param state New state recently determined by the observer
		 */
		final synchronized void update(ConnectionStateHolder state){
			// The first state is always reported. last and current change only when a state is
			// reported, so every measurement is compared with the last reported state, not the
			// last measured one. Small drifts therefore add up until they cross a threshold.
			if(last == null || diff(state,last)){
				monitor.report(state);
				last = state;
				// current is volatile, so getCurrentState can read it without taking this lock.
				current = state;
			}
			/*
			 * Otherwise concurrent calls might confuse "interface broke"/"interface fixed" events 
			 * (the last state that turned into an update would be used for the next comparison)
			 */
		}

		/**
		 * Returns true, if and only if there are relevant differences between 
		 * this state and the last state explicitly accepted. Hereby, a state 
		 * is relevant if the connection state changed or the latency difference
		 * exceeds the thresholds.
		 * 
		 * @param current Newly measured state
		 * @param last Last reported state
		 * @return True, if the difference is relevant
		 */
		protected boolean diff(ConnectionStateHolder current, ConnectionStateHolder last) {
			// Any change of the connection state is reported, whatever the latency.
			if(current.state != last.state)
				// If the state has changed at all, we intend to (at least) report
				return true;

			// From here on both states are UP; latency is compared only for UP states.
			if(current.state != ConnectionStateHolder.ConnectionState.UP)
				// If interface is down, nothing to compare here ...
				return false;

			int latencyDifference = Math.abs(current.latency - last.latency);
			// Below the absolute minimum there is never a report, even for a large percentage.
			if(latencyDifference<minimalDeviationAbsolute)
				return false;

			int higherLatency = current.latency>last.latency?current.latency:last.latency;
			// The percentage is relative to the higher latency and rounds down. IDLE example (5 %,
			// 3 ms): 100 -> 106 ms gives 6*100/106 = 5, so no report; 100 -> 107 ms gives 6, so a
			// report.
			int percentageDifference = (higherLatency==0?0:(latencyDifference*100)/higherLatency);
			// The threshold must be exceeded, not just reached.
			return percentageDifference>acceptedDeviationPercent;
		}

		/**
		 * Indicates the last reported link state. 
		 * 
		 * @return The last reported state of the interface associated with this observer,
		 * <code>NULL</code> until the first state update happens.
		 */
		public ConnectionStateHolder getCurrentState() {
			// Null until the first state is reported. Afterwards it is the last reported state,
			// which may differ from the newest measurement.
			return current;
		}
	}


	/**
	 * Interface of reporters used to dispatch state changes of
	 * connections to interested parties.
	 */
	interface Reporter {

		/**
		 * Dispatches the state given as argument to interested parties.
		 * @param state Observed state of the connection to the associated interface.
		 */
		public void report(ConnectionStateHolder state);
	}
}
