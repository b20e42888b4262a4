/*
 * Checks that AgcPropertyParser turns a text descriptor into an AgcState that names the loop
 * thread class and starts in IDLE, and that it yields null for an unrecognised text and for a node
 * that is not text.
 */
package ellatix.agc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import org.junit.jupiter.api.Test;

class AgcPropertyParserTest {

    @Test
    void selectsTheLoopByDescriptorAndNoAgcOtherwise() throws Exception {
        AgcPropertyParser parser = new AgcPropertyParser();
        AgcState dummy = parser.loadProperty(new TextNode("dummy"));
        assertEquals(DummyAgcLoopThread.class, dummy.clazz);
        assertEquals(AgcState.State.IDLE, dummy.state);
        assertEquals(SimpleAgcLoopThread.class, parser.loadProperty(new TextNode("simple")).clazz);
        AgcState aco = parser.loadProperty(new TextNode("aco"));
        assertEquals(AcoAgcLoopThread.class, aco.clazz);
        assertEquals("aco", aco.descriptor);
        // States parsed by one parser share their uuid even when their descriptors differ.
        assertEquals(dummy.uuid, aco.uuid);
        assertNull(parser.loadProperty(new TextNode("none")));
        assertNull(parser.loadProperty(IntNode.valueOf(1)));
    }
}
