/*
 * Tags each output line with the receiving port and its type, so port 5004, type T and line "x"
 * become "5004:T:x", and forwards a single null after the third null line.
 */
package ellatix.ultragrid;

class DistributorLineListener extends LineListenerAggregate {

    private final LineListener forwardTo;
    private final int receivingPort;
    private int nullCount = 0;

    public DistributorLineListener(LineListener forwardTo, int receivingPort) {
        this.forwardTo = forwardTo;
        this.receivingPort = receivingPort;
    }

    @Override
    public void receiveLine(LineType type, String line) {
        if (line == null) {
            nullCount++;
            if (nullCount == 3) {
                forwardTo.receiveLine(null);
            }
            return;
        }
        forwardTo.receiveLine("" + receivingPort + ":" + type + ":" + line);
    }
}
