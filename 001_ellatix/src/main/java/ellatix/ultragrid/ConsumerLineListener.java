/*
 * Prefixes each output line with "null:" and its type before forwarding, and turns null lines into
 * a single forwarded null once three have arrived.
 */
package ellatix.ultragrid;

import java.util.concurrent.atomic.AtomicInteger;

class ConsumerLineListener extends LineListenerAggregate {

    private final LineListener forwardTo;
    private final AtomicInteger terminatedChannelCount = new AtomicInteger(0);

    public ConsumerLineListener(LineListener forwardTo) {
        this.forwardTo = forwardTo;
    }

    @Override
    public void receiveLine(LineType type, String line) {

            if (line == null) {
                int termCount = terminatedChannelCount.incrementAndGet();
                // Only the third null is forwarded; any later ones are dropped.
                if (termCount == 3) {
                    forwardTo.receiveLine(null);
                }
                return;
            }
            forwardTo.receiveLine("null:" + type + ":" + line);
    }
}
