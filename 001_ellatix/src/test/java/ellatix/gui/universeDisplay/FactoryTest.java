/*
 * Checks that Factory throws IllegalArgumentException when a producer or a consumer is started
 * with empty strings and nulls for all the settings after the name and content.
 */
package ellatix.gui.universeDisplay;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class FactoryTest {

    @Test
    void refusesAnApplicationWithNeitherAudioNorVideo() {
        Factory factory = new Factory(null);
        assertThrows(IllegalArgumentException.class, () -> factory.startProducer("P1", "news", "", null, "", null));
        assertThrows(IllegalArgumentException.class, () -> factory.startConsumer("C1", "news", "", null, "", null));
    }
}
