package ellatix.topology;

/**
 * A named site at which overlay nodes are located. Sites are compared by identity;
 * {@link NetworkTopology#getSiteByName(String)} hands out one instance per name.
 */
public class NetworkSite {
	/** Name of the site; names are matched by prefix. */
	private final String name;


	/**
	 * Creates a site with the given name.
	 * @param name the site name
	 */
	public NetworkSite(String name) {
		// Without an overridden equals, two sites created with one name are different keys in hash
		// sets and maps.
		this.name = name;
	}

	/**
	 * @return the site name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the site name
	 */
	public String toString() {
		return name;
	}
}
