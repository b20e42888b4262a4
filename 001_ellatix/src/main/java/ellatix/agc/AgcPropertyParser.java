/*
 * Turns the text value of the "agc" node property into an AgcState in IDLE state. Only "dummy",
 * "aco" and "simple" are recognised, each mapped to its loop-thread class; any other value yields
 * null, so no controller is attached.
 */
package ellatix.agc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import ellatix.core.NodePropertyParser;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

/**
 * Parses properties containing {@code AgcState} instance.
 */
public class AgcPropertyParser extends NodePropertyParser {

    /**
     * One UUID per parser instance, shared by every state it loads, because AgcState.hasChanged
     * rejects states with different UUIDs.
     */
    private final UUID uuid;

    public AgcPropertyParser() {
        uuid = UUID.randomUUID();
    }

    @Override
    public JsonNode saveProperty(Serializable property) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public AgcState loadProperty(JsonNode node) throws JsonProcessingException, IOException {
        String descriptor = node.asText("");
        if ("dummy".equals(descriptor)) {
            return new AgcState(DummyAgcLoopThread.class, descriptor, AgcState.State.IDLE, uuid);
        } else if ("aco".equals(descriptor)) {
            return new AgcState(AcoAgcLoopThread.class, descriptor, AgcState.State.IDLE, uuid);
        } else if ("simple".equals(descriptor)) {
            return new AgcState(SimpleAgcLoopThread.class, descriptor, AgcState.State.IDLE, uuid);
        } else {
            return null;
        }
    }

}
