/*
 * Checks that a LineProcessor parses each incoming line and passes it, in arrival order, to the
 * modules it creates, using an anonymous subclass whose single module records buffer ids.
 */
package ellatix.ultragrid.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class LineProcessorTest {

    @Test
    void eachLineReachesTheModulesOfTheProcessor() throws Exception {
        List<Long> seen = new ArrayList<>();
        LineProcessor<StatsLine> processor = new LineProcessor<StatsLine>(null) {
            @Override
            StatsLine parseLine(String line) {
                // An empty anonymous StatsLine subclass, so bufferId comes from the base class
                // parsing alone.
                return new StatsLine(line) {};
            }

            @Override
            List<ListenerModule<StatsLine>> newModules() {
                return Collections.<ListenerModule<StatsLine>>singletonList(line -> {
                    seen.add(line.bufferId);
                    // A module that returns null adds no event, which is why the first receiveLine
                    // yields an empty list.
                    return null;
                });
            }

            @Override
            void restart() {
            }
        };
        assertEquals(Collections.emptyList(), processor.receiveLine("stats bufferId 7 timestamp 1700000000000"));
        processor.receiveLine("stats bufferId 8 timestamp 1700000000033");
        assertEquals(Arrays.asList(7L, 8L), seen);
    }
}
