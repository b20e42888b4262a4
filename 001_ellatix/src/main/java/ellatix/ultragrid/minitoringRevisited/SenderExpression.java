package ellatix.ultragrid.minitoringRevisited;

public enum SenderExpression implements Expression<SenderStatsLine> {
    /**
     * Maximum packet loss during reporting period. In acceptable range: <1,_>
     */
    PACKET_LOSS_MAX(Severity.WARNING),
    /**
     * Average packet loss over course of transmission. Same range as max.
     */
    PACKET_LOSS_AVG(Severity.ERROR);

    /**
     * Both constants evaluate to 0, so sender reports always rate as REPORT severity.
     */
    public final Severity severity;

    SenderExpression(Severity severity) {
        this.severity = severity;
    }

    @Override
    public double eval(History<SenderStatsLine> history) {
        switch (this) {
            case PACKET_LOSS_AVG: {
                return 0;
            }
            case PACKET_LOSS_MAX: {
                return 0;
            }
            default:
                throw new UnsupportedOperationException("Not supported yet");
        }
    }

    @Override
    public Expression.Severity getSeverity() {
        return severity;
    }
}
