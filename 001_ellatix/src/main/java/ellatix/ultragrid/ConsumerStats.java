/*
 * Stores a first and last id; both constructors set each to zero regardless of their arguments.
 */
package ellatix.ultragrid;

import ellatix.core.plan.PlanElement;

public class ConsumerStats {
    final long firstId;
    final long lastId;
    
    ConsumerStats(String line, PlanElement pe) {
        firstId = 0;
        lastId = 0;
    }  
    
    ConsumerStats(ConsumerStats[] stats) {
        this("", null);
    }
    
}
