package ellatix.ultragrid;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Tags the lines of a producer as "null:TYPE:line" (no receiving port) and forwards them; the
 * end of output (null) is forwarded once, when the third channel ends.
 */
class ProducerLineListener extends LineListenerAggregate {

    private final String appName;
    private final LineListener forwardTo;
    private final AtomicInteger terminatedChannelCount = new AtomicInteger(0);

    /** The target the producer is being sent to, as last set by its controller. */
    private volatile Role role;
    private volatile String ip;
    private volatile int port;

    public ProducerLineListener(String appName, LineListener forwardTo) {
        this.appName = appName;
        this.forwardTo = forwardTo;
    }

    void setNextPlan(Role role, String ip, int port) {
        this.role = role;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void receiveLine(LineType type, String line) {
        if (line == null) {
            if (terminatedChannelCount.incrementAndGet() == 3) {
                forwardTo.receiveLine(null);
            }
            return;
        }
        forwardTo.receiveLine("null:" + type + ":" + line);
    }

    @Override
    public String toString() {
        return "Producer line listener of " + appName + " (" + role + " " + ip + ":" + port + ")";
    }
}
