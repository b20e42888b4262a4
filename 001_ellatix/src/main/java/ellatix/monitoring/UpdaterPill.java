package ellatix.monitoring;

import ellatix.core.p2p.EllaTixMessage;

/**
 * Work item queued to the {@link UpdaterThread}; every pill is also offered to each
 * {@link UpdaterExtension}.
 */
abstract class UpdaterPill {

    /**
     * Asks for a copy of the topology. The requesting thread waits on the pill; the updater sets
     * {@link #topology} and notifies it.
     */
    static final class SnapshotRequestPill extends UpdaterPill {
        /**
         * Set by the updater inside a block synchronized on this pill. It stays null if the
         * updater ended before answering.
         */
        Topology topology = null;

        @Override
        public String toString() {
            return "SnapshotRequestPill";
        }
    }

    static final class NewListenerPill extends UpdaterPill {
        public final TopologyListener listener;

        /**
         * The updater keys its listener map by this object, so its equals decides what counts as a
         * duplicate registration.
         */
        public NewListenerPill(TopologyListener listener) {
            this.listener = listener;
        }

        @Override
        public String toString() {
            return "NewListenerPill(" + listener + ")";
        }
    }

    static final class RemoveListenerPill extends UpdaterPill {
        public final TopologyListener listener;

        public RemoveListenerPill(TopologyListener listener) {
            this.listener = listener;
        }

        @Override
        public String toString() {
            return "RemoveListenerPill(" + listener + ")";
        }
    }

    static final class ReceivedMessagePill extends UpdaterPill {
        public final EllaTixMessage message;

        /**
         * The updater handles node update and leaving messages itself. Every message also goes to
         * the extensions.
         */
        public ReceivedMessagePill(EllaTixMessage message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "ReceivedMessagePill(" + message + ")";
        }
    }
}
