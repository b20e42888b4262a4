/*
 * Checks the order in which PortManager hands out receiving ports. Fresh ports start at 5012 and
 * step by 4, and returned ports are held back until recycleUsedPorts is called. A returned port
 * that has been handed out is not later handed out again as a fresh one.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PortManagerTest {

    @Test
    void handsOutFreshPortsAndReusesReturnedOnesOnlyAfterRecycling() {
        PortManager pm = new PortManager();
        assertEquals(5012, pm.getReceivingPort());
        assertEquals(5016, pm.getReceivingPort());
        pm.addReceivingPort(5012);
        // A null port is accepted and leaves the sequence below unchanged.
        pm.addReceivingPort(null);
        // 5012 is still in use until the used ports are recycled
        assertEquals(5020, pm.getReceivingPort());
        pm.recycleUsedPorts();
        assertEquals(5012, pm.getReceivingPort());
        // After the recycled 5012 is reused, fresh numbering goes on after 5020: 5012, 5016, 5020,
        // then 5024.
        assertEquals(5024, pm.getReceivingPort());
    }

    @Test
    void anOfferedPortHandedOutIsNotHandedOutAgainAsFresh() {
        PortManager pm = new PortManager();
        pm.addReceivingPort(5012);
        assertEquals(5012, pm.getReceivingPort());
        assertEquals(5016, pm.getReceivingPort());
    }
}
