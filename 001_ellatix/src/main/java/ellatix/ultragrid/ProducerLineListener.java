package ellatix.ultragrid;

/**
 * Forwards the lines of a producer as {@link ConsumerLineListener} does ("null:TYPE:line", the end
 * of output once), and keeps the target its controller last set.
 */
class ProducerLineListener extends ConsumerLineListener {

    private final String appName;

    /** The target the producer is being sent to, as last set by its controller. */
    private volatile Role role;
    private volatile String ip;
    private volatile int port;

    public ProducerLineListener(String appName, LineListener forwardTo) {
        super(forwardTo);
        this.appName = appName;
    }

    /**
     * Only toString reads these fields in this class.
     */
    void setNextPlan(Role role, String ip, int port) {
        this.role = role;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        // Before setNextPlan is called, this prints "null null:0" as the target.
        return "Producer line listener of " + appName + " (" + role + " " + ip + ":" + port + ")";
    }
}
