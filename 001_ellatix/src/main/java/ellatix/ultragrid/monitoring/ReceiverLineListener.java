package ellatix.ultragrid.monitoring;

import ellatix.core.Core;

import java.util.List;
import java.util.UUID;

/**
 * The receiver needs a-bit more processing because of buffering, that being the
 * processing of a single-line close to irrelevant w.r.t. the history of the
 * behavior of the application.
 *
 */
public class ReceiverLineListener extends LineProcessor<ReceiverStatsLine> {

    public ReceiverLineListener(Core core) {
        super(core);
     }
    
    @Override
    ReceiverStatsLine parseLine(String line) {
        // Every parse currently throws UnsupportedOperationException from the UUID and port
        // helpers.
        return ReceiverStatsLine.parse(line, getSenderUuid(), getReceivingPort());
    }

    private UUID getSenderUuid() {
        throw new UnsupportedOperationException("Not supported yet");
    }

    private int getReceivingPort() {
        throw new UnsupportedOperationException("Not supported yet");
    }

    @Override
    List<ListenerModule<ReceiverStatsLine>> newModules() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    void restart() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    
}
