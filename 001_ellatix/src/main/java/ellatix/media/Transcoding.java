/*
 * Combines an input and an output Format into the latency and resource demands of converting one
 * into the other. When the formats are equal by name, no conversion is needed and every value is
 * zero. Otherwise the input's decoding cost and the output's encoding cost are summed per resource
 * kind.
 */
package ellatix.media;

import java.util.EnumMap;

public class Transcoding {
    protected final Format inFormat;
    protected final Format outFormat;
    protected final int latency;
    protected final EnumMap<TranscodingResourceKind, Double> demands;

    public Transcoding(Format inFormat, Format outFormat) {
        this.inFormat = inFormat;
        this.outFormat = outFormat;
        this.demands = new EnumMap<>(TranscodingResourceKind.class);
        if (inFormat.equals(outFormat)) {
            latency = 0;
            for (TranscodingResourceKind k : TranscodingResourceKind.values())
                demands.put(k, 0.0);
        } else {
            // Example: a decoding latency of 10 plus an encoding latency of 10 gives 20.
            latency = inFormat.getDecodingLatency() + outFormat.getEncodingLatency();
            for (TranscodingResourceKind k : TranscodingResourceKind.values()) {
                demands.put(k, inFormat.getDecodingDemand(k) + outFormat.getEncodingDemand(k));
            }
        }

    }

    public Format getInFormat() {
        return inFormat;
    }

    public Format getOutFormat() {
        return outFormat;
    }
    
    public Double getDemand(TranscodingResourceKind k) { return demands.get(k); }

    public int getLatency() {
        return latency;
    }
}
