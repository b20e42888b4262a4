package ellatix.tools;

import ellatix.core.Core;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;
import ellatix.ultragrid.StatsRecord;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Keeps and logs the latest stats line of each transmission, as the applications of the universe
 * publish them in {@link StatsRecord#STATS_MESSAGE}. One instance per Core.
 */
public class StatsLogger {

	private static final Logger logger = Logger.getLogger(StatsLogger.class);

	/**
	 * A plain HashMap, so every access is inside synchronized (instanceMap).
	 */
	private static final HashMap<Core, StatsLogger> instanceMap = new HashMap<>();

	private final Core core;
	/** Keyed by [sending app, receiving app, port]. */
	private final Map<List<Object>, StatsRecord> senderStats = new ConcurrentHashMap<>();
	/** Keyed by [receiving app, port]. */
	private final Map<List<Object>, StatsRecord> receiverStats = new ConcurrentHashMap<>();
	/**
	 * Each put replaces the earlier record for its key, so only the latest stats line per
	 * transmission is kept.
	 */
	private final MessageListener listener = new MessageListener() {
		@Override
		public void onMessageArrived(EllaTixMessage message) {
			StatsRecord record = (StatsRecord) message.content[0];
			logger.debug(record.line);
			// A null target marks a RECV record, which is keyed without a target.
			if (record.targetUuid == null) {
				// Arrays.asList lists compare element by element, so a lookup list built the same
				// way finds this entry; port is boxed to Integer here and in the getters.
				receiverStats.put(Arrays.<Object>asList(record.appUuid, record.port), record);
			} else {
				senderStats.put(Arrays.<Object>asList(record.appUuid, record.targetUuid, record.port), record);
			}
		}
	};

	public StatsLogger(Core core) {
		this.core = core;
	}

	/**
	 * Starts listening and makes this the instance {@link #getInstance} returns for the core.
	 */
	public StatsLogger init() {
		synchronized (instanceMap) {
			// A later init for the same core replaces the mapped instance.
			instanceMap.put(core, this);
		}
		core.getConnector().attachMessageListener(listener, StatsRecord.STATS_MESSAGE);
		return this;
	}

	/**
	 * @return the core's logger, started here if there is none yet
	 */
	public static StatsLogger getInstance(Core core) {
		synchronized (instanceMap) {
			StatsLogger ret = instanceMap.get(core);
			// Creating the instance inside the lock keeps two callers from starting two loggers
			// for one core.
			return ret != null ? ret : new StatsLogger(core).init();
		}
	}

	/**
	 * @return the latest stats of the sender srcApp sending to dstApp on the port, or null
	 */
	public StatsRecord getSenderStats(UUID srcApp, UUID dstApp, int port) {
		// The int port autoboxes to Integer, matching the key built from record.port.
		return senderStats.get(Arrays.<Object>asList(srcApp, dstApp, port));
	}

	/**
	 * @return the latest stats of dstApp receiving on the port, or null
	 */
	public StatsRecord getReceiverStats(UUID dstApp, int port) {
		return receiverStats.get(Arrays.<Object>asList(dstApp, port));
	}
}
