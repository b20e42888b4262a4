package ellatix.agc;

import ellatix.core.TopologyObject;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Represents AGC state in a local {@link NetworkNode} instance.
 */
public class AgcState implements Serializable {

    /**
     * Possible AGC states for the local node.
     */
    public static enum State {

        /**
         * Indicates that AGC was disabled (it is not even recognized).
         */
        DISABLED,
        /**
         * Indicates idle state, when AGC has been initialized (non-null AGC is
         * selected) but {@link AgcLoopThread} has not yet been started.
         * <p/>
         */
        IDLE,
        /**
         * Indicates running AGC state.
         */
        RUNNING;

        /**
         * The returned names match the enum constant names.
         */
        @Override
        public String toString() {
            switch (this) {
                case RUNNING:
                    return "RUNNING";
                case IDLE:
                    return "IDLE";
                case DISABLED:
                    return "DISABLED";
                default:
                    throw new IllegalStateException("Illegal state");
            }
        }
    }

    /**
     * Identifies the property instance; derive() keeps it, so all states derived from one loaded
     * state share it.
     */
    public final UUID uuid;
    public final Class clazz;
    /**
     * A short human-readable descriptor for this AGC.
     */
    public final String descriptor;
    public final State state;

    public AgcState(Class clazz, String descriptor, State state, UUID uuid) {
        this.clazz = clazz;
        this.descriptor = descriptor;
        this.state = state;
        this.uuid = uuid;
    }

    /**
     * Returns UUID that identifies this property instance.
     */
    public UUID getUuid() {
        return uuid;
    }

    /**
     * Check if the property has changed since previous invocation. If fields
     * other than {@code state} have changed, {@code IllegalArgumentException}
     * is thrown.
     *
     * @param o previous property instance
     * @return {@code true} if {@code state} has changed.
     * @throws IllegalArgumentException if properties other than {@code state}
     *     have changed
     */
    public boolean hasChanged(TopologyObject o) throws IllegalArgumentException {
        if (!(o instanceof AgcState))
            throw new IllegalArgumentException(o + " not instance of AgcState");
        AgcState that = (AgcState) o;

        if (!uuid.equals(that.getUuid())) throw new IllegalArgumentException(that + " does not represent the same object as " + this);
        if (!descriptor.equals(that.descriptor)) throw new IllegalArgumentException("Descriptor " + that.descriptor + " does not match " + descriptor);
        if (!clazz.equals(that.clazz)) throw new IllegalArgumentException("Class " + that.clazz + " does not match " + clazz);

        return state != that.state;
    }

    @Override
    public int hashCode() {
        // Hashes on uuid only. This fits equals, which also compares uuid, so equal objects always
        // share a hash.
        return uuid.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance is never equal to an AgcState.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AgcState other = (AgcState) obj;
        if (!Objects.equals(this.uuid, other.uuid)) {
            return false;
        }
        if (!Objects.equals(this.clazz, other.clazz)) {
            return false;
        }
        if (!Objects.equals(this.descriptor, other.descriptor)) {
            return false;
        }
        if (this.state != other.state) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AGC: " + descriptor + " (" + state + ")";
    }

    /**
     * Derive a new state instance with specified {@code state}. All the other
     * properties match the properties of this object.
     */
    public AgcState derive(State state) {
        // Keeps uuid, descriptor and class. For example, an IDLE state derived to RUNNING passes
        // the checks in hasChanged, which returns true.
        return new AgcState(clazz, descriptor, state, uuid);
    }
}
