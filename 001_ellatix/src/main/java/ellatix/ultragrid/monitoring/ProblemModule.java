/*
 * Listener module typed by a line type and an enum key type, with two enum-keyed integer maps that
 * start out null.
 */
package ellatix.ultragrid.monitoring;

import java.util.Map;

public class ProblemModule<T extends StatsLine,S extends Enum<S>> implements ListenerModule<T> {
    
    Map<S,Integer> successCountMap = null;
    Map<S,Integer> successWorstMap = null;
    
    @Override
    public TrafficReport<T> parseNext(T line) throws StreamChangedException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
}
