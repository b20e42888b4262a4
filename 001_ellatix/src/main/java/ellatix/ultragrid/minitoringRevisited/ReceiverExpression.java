/*
 * Each constant turns a History of receiver stats lines into one number and carries a fixed
 * Severity. The eval method picks the formula by switching on the constant. The AVG loss constants
 * compare expected and received counters against history.initial(), and the MAX ones against
 * history.previous(). The frame constants compare buffer ids and counters of the previous and
 * current lines. IDLE_REPORT maps every constant to 0.0.
 */
package ellatix.ultragrid.minitoringRevisited;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Data class and container for enum constants.
 *
 */
public enum ReceiverExpression implements Expression<ReceiverStatsLine> {
    /**
     * Maximum packet loss during reporting period. In acceptable range: <1,_>
     */
    PACKET_LOSS_MAX(Severity.WARNING),
    /**
     * Average packet loss over course of transmission. Same range as max.
     */
    PACKET_LOSS_AVG(Severity.ERROR),
    /**
     * Average byte loss over course of transmission.
     */
    BYTE_LOSS_AVG(Severity.ERROR),
    /**
     * Maximum byte loss during reporting period.
     */
    BYTE_LOSS_MAX(Severity.WARNING),
    /**
     * Number of displayed frames during reporting period.
     */
    FRAME_DISPLAYED(Severity.ERROR),
    /**
     * Number of corrupted frames during reporting period.
     */
    FRAME_CORRUPTED(Severity.ERROR),
    /**
     * Number of buffer ids skipped between the previous and the current line.
     */
    FRAMES_MISSING(Severity.ERROR);

    /**
     * Returned unchanged by getSeverity. Report.getSeverity reads it only for results of at least
     * 1.
     */
    private final Severity severity;

    ReceiverExpression(Severity severity) {
        this.severity = severity;
    }

    /**
     * Enum constants are initialized before this field, so values() already holds all seven here.
     * The anonymous HashMap fills itself in an instance initializer, and the unmodifiable wrapper
     * rejects later puts.
     */
    static final Map<ReceiverExpression, Double> IDLE_REPORT = Collections.unmodifiableMap(new HashMap<ReceiverExpression, Double>() {
        {
            for (ReceiverExpression expr : ReceiverExpression.values()) {
                put(expr, 0.0);
            }
        }
    });

    /**
     * True only for consecutive ids, e.g. previous 41 and current 42. A gap or a repeated id gives
     * false.
     */
    private boolean verifyBufferIdSequence(History<ReceiverStatsLine> history) {
        return history.current().bufferId == (history.previous().bufferId + 1);
    }

    @Override
    public double eval(History<ReceiverStatsLine> history) {
        switch (this) {
            case PACKET_LOSS_AVG: {
                long packetsExpected = history.current().packetsExpected - history.initial().packetsExpected;
                long packetsReceived = history.current().packetsReceived - history.initial().packetsReceived;
                // Equal deltas return 0 rather than 1.0. Otherwise the result is expected over
                // received: 110 expected and 100 received give 1.1, and zero received with nonzero
                // expected gives Infinity.
                if (packetsExpected == packetsReceived) {
                    return 0;
                }
                return packetsExpected / (double) packetsReceived;
            }
            case PACKET_LOSS_MAX: {
                // Same ratio as the average case, but measured only from the previous line to the
                // current one.
                long packetsExpected = history.current().packetsExpected - history.previous().packetsExpected;
                long packetsReceived = history.current().packetsReceived - history.previous().packetsReceived;
                if (packetsExpected == packetsReceived) {
                    return 0;
                }
                return packetsExpected / (double) packetsReceived;
            }
            case BYTE_LOSS_AVG: {
                long bytesExpected = history.current().bytesExpected - history.initial().bytesExpected;
                long bytesReceived = history.current().bytesReceived - history.initial().bytesReceived;
                if (bytesExpected == bytesReceived) {
                    return 0;
                }
                return bytesExpected / (double) bytesReceived;
            }
            case BYTE_LOSS_MAX: {
                long bytesExpected = history.current().bytesExpected - history.previous().bytesExpected;
                long bytesReceived = history.current().bytesReceived - history.previous().bytesReceived;
                if (bytesExpected == bytesReceived) {
                    return 0;
                }
                return bytesExpected / (double) bytesReceived;
            }
            case FRAME_CORRUPTED:
                // Ids that are not consecutive return 0 without comparing the frame counters.
                return verifyBufferIdSequence(history) ? history.current().framesCorrupted - history.previous().framesCorrupted : 0;
            case FRAME_DISPLAYED:
                // The delta is reduced by one, so one newly displayed frame gives 0 and two give
                // 1.
                return verifyBufferIdSequence(history) ? (history.current().framesDisplayed - history.previous().framesDisplayed) - 1 : 0;
            case FRAMES_MISSING:
                // No sequence check is made here: previous 4 and current 7 give 2, consecutive ids
                // give 0, and a repeated id gives -1.
                return (history.current().bufferId - history.previous().bufferId) - 1;
            default:
                return 0;
        }
    }

    @Override
    public Expression.Severity getSeverity() {
        return severity;
    }
}
