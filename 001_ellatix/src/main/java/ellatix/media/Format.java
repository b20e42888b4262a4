/*
 * Describes a media format by its bandwidth, quality, latencies and the per-resource cost of
 * encoding and decoding it. The effective bandwidth is cached as basicBandwidth times bwCoef and
 * recomputed whenever the coefficient changes, so it stays current only through setBwCoef. Both
 * demand maps get an entry for every TranscodingResourceKind, so callers such as Transcoding can
 * add demands without null checks. Equality and hashing use only the name.
 */
package ellatix.media;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Objects;

public class Format implements Serializable {
    protected final String name;
    protected final double basicBandwidth;
    protected double bwCoef;
    /**
     * Cached product; for example, basicBandwidth 4 with bwCoef 1.5 gives 6. It is not recomputed
     * on its own, so updateBandwidth must run after every change of bwCoef.
     */
    protected double bandwidth; // = basicBandwidth * bwCoef
    protected final int quality;
    protected final int encodingLatency;
    protected final int decodingLatency;
    protected final EnumMap<TranscodingResourceKind, Double> encodingDemands;
    protected final EnumMap<TranscodingResourceKind, Double> decodingDemands;
    
    private static final int DEFAULT_LATENCY = 10;
    private static final double DEFAULT_BW_COEF = 1;
    /**
     * Top of the quality scale, used by getInverseQuality.
     */
    private static final int MAX_QUALITY = 100;
    
    public Format(String name, double basicBandwidth, int quality) {
        this(name, basicBandwidth, DEFAULT_BW_COEF, quality, DEFAULT_LATENCY, DEFAULT_LATENCY, null, null);
    }
    
    public Format(String name, double basicBandwidth, double bwCoef, int quality,
            int encodingLatency, int decodingLatency,
            EnumMap<TranscodingResourceKind, Double> encodingDemands,
            EnumMap<TranscodingResourceKind, Double> decodingDemands) {
        this.name = name;
        this.basicBandwidth = basicBandwidth;
        this.bwCoef = bwCoef;
        updateBandwidth();
        this.quality = quality;
        this.encodingLatency = encodingLatency;
        this.decodingLatency = decodingLatency;
        // A supplied map is kept as is, not copied, so the loop below also adds zero entries to
        // the caller's own map.
        if (encodingDemands != null) this.encodingDemands = encodingDemands;
        else this.encodingDemands = new EnumMap<>(TranscodingResourceKind.class);
        if (decodingDemands != null) this.decodingDemands = decodingDemands;
        else this.decodingDemands = new EnumMap<>(TranscodingResourceKind.class);
        // Each missing kind defaults to 0.0, so getEncodingDemand and getDecodingDemand return a
        // value for every kind rather than null.
        for (TranscodingResourceKind k : TranscodingResourceKind.values()) {
            if (!(this.encodingDemands.containsKey(k))) this.encodingDemands.put(k, 0.0);
            if (!(this.decodingDemands.containsKey(k))) this.decodingDemands.put(k, 0.0);
        }
    }
    
    private void updateBandwidth() { bandwidth = basicBandwidth * bwCoef; }
    
    public String getName() { return name; }
    
    public Double getEncodingDemand(TranscodingResourceKind k) { return encodingDemands.get(k); }
    public Double getDecodingDemand(TranscodingResourceKind k) { return decodingDemands.get(k); }
    
    public EnumMap<TranscodingResourceKind, Double> getEncodingDemands() { return encodingDemands; }
    public EnumMap<TranscodingResourceKind, Double> getDecodingDemands() { return decodingDemands; }
    
    public double getBandwidth() { return bandwidth; }
    public double getBasicBandwidth() { return basicBandwidth; }
    
    public double getBwCoef() { return bwCoef; }
    public void setBwCoef(double bwCoef) { 
        this.bwCoef = bwCoef;
        updateBandwidth();
    }

    public int getQuality() { return quality; }
    /**
     * Example: a quality of 80 gives 20.
     */
    public int getInverseQuality() { return MAX_QUALITY - quality; }
    
    public int getEncodingLatency() { return encodingLatency; }
    public int getDecodingLatency() { return decodingLatency; }
 
    @Override
    public String toString() { return name + ":Q=" + quality + "% @" + getBandwidth() + " Mbps"; }
    
    /**
     * Only the name counts, matching equals. Two formats with the same name but different
     * bandwidth or quality are therefore equal and collide in hash sets and maps.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.name);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        final Format other = (Format) obj;
        if (!Objects.equals(this.name, other.name)) return false;
        return true;
    }
}
