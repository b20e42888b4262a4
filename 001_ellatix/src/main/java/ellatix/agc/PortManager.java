package ellatix.agc;

import java.util.HashSet;
import java.util.Set;

/**
 * Reuses ports offered through addReceivingPort while any remain unused; otherwise it hands out
 * fresh ports 5012, 5016, 5020 and so on.
 */
public class PortManager {
	
	// next port handed out when no free port is available
	private Integer freshReceivingPort = 5012;

	private final Set<Integer> freePorts = new HashSet<>();
	private final Set<Integer> usedPorts = new HashSet<>();
	
	public void addReceivingPort(Integer incoming) {
		if (incoming == null) return;
		
		freePorts.add(incoming);
	}
	
	public int getReceivingPort() {
		System.out.println("free ports"+freePorts);
		Integer port = null;
		
		// When both sets are equal, every offered port is already in use.
		if (!freePorts.isEmpty() && !freePorts.equals(usedPorts)) {
			port = getNextAvailablePort();
		}
		if (port == null) {
			// A fresh port that was offered and handed out already is skipped.
			while (usedPorts.contains(freshReceivingPort)) freshReceivingPort += 4;
			port = freshReceivingPort;
			freshReceivingPort += 4;
		}
		
		usedPorts.add(port);
		
		return port;
	}
	
	/**
	 * Removes the ports present in the free pool from the used ports.
	 */
	public void recycleUsedPorts() {
		final Set<Integer> freePortsCopy = new HashSet<>(freePorts);
		
		usedPorts.removeAll(freePorts);
		freePorts.addAll(freePortsCopy);
	}

	private Integer getNextAvailablePort() {
		for (Integer port : freePorts) {
			if (!usedPorts.contains(port)) {
				// Removing during the loop is followed by an immediate return, so iteration never
				// continues over the modified set.
				freePorts.remove(port);
				return port;
			}
		}
		return null;
	}
}
