package ellatix.ultragrid.minitoringRevisited;

import ellatix.monitoring.transmissions.TransmissionEvent;
import ellatix.ultragrid.HdRumDistributorApplication;
import ellatix.ultragrid.LineListener;
import ellatix.ultragrid.UltraGridApplication;
import ellatix.ultragrid.UltraGridConsumerApplication;
import ellatix.ultragrid.UltraGridProducerApplication;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class is initialized with the application and the listener chain that the line are
 * forwarded to. Receiving any line of input results in that line to be forwarded as it is. In
 * addition, filtering for {@code com} lines takes place; the line is classified for producer or
 * consumer and the line is then passed for processing to a listener.
 */
public class ReportingLineListener extends LineListener {

    private static final Logger logger = Logger.getLogger(ReportingLineListener.class);

    /**
     * listener implementation that generates reports
     */
    private final ModuleListener module;
    private final UltraGridApplication app;
    private final LineListener forwardTo;

    public ReportingLineListener(UltraGridApplication app, LineListener forwardTo) {
        this.app = app;
        ModuleListener tmpModule = null;
        // A producer gets a producer listener, a consumer gets a consumer listener, and a
        // distributor gets a void listener. Any other application type is rejected in the
        // constructor.
        if (app instanceof UltraGridProducerApplication) {
            tmpModule = ModuleListener.newProducerListener(app);
        } else if (app instanceof UltraGridConsumerApplication) {
            tmpModule = ModuleListener.newConsumerListener(app);
        } else if (app instanceof HdRumDistributorApplication) {
            tmpModule = ModuleListener.newVoidListener();
        }
        if (tmpModule == null) {
            logger.error("Failed to classify application " + app + "; Class " + app.getClass());
            throw new IllegalArgumentException("Failed to classify application " + app + "; Class " + app.getClass());
        }
        module = tmpModule;
        this.forwardTo = forwardTo;
    }

    @Override
    public void receiveLine(String line) {
        if (line == null) {
            // nothing to do  but pass on
            module.receiveLine(null, null);
            forwardTo.receiveLine(null);
            return;
        }
        if (line.matches(".*:COM:.*")) {
            // The limit of 3 keeps any colons after the second one inside chunks[2], the payload.
            String[] chunks = line.split(":", 3);
            // A literal "null" prefix means no port. Otherwise Integer.decode also accepts hex
            // forms such as "0x1F".
            Integer port = "null".equals(chunks[0]) ? null : Integer.decode(chunks[0]);
            List<TransmissionEvent> reports = module.receiveLine(port, chunks[2]);
            if (!reports.isEmpty()) {
                logger.debug("\"" + app.name + "\" produced reports(" + reports.size() + "): " + reports);
                // TODO implement subject observer relationship
            }
        }
        
        // currently still forwarding
        forwardTo.receiveLine(line);
    }
}
