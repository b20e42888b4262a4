/*
 * Starts a whole node from one JSON configuration and checks that each optional part it asks for
 * comes up: the application templates, the connectivity monitor, a simple AGC in the idle state,
 * and a distributor started without any request, from a stub program. The core is stopped in
 * finally, so its server port and threads are freed even when an assertion fails.
 */
package ellatix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ellatix.agc.AgcState;
import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.utils.Tools;
import ellatix.ultragrid.HdRumDistributorApplication;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MainTest {

    @Test
    void startEllaTixJoinsFactoriesMonitorAgcAndBackgroundDistributor() throws Exception {
        // Binds port 0 so the OS picks a free port, then closes the socket so the node's own
        // server can take that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Core core = Main.startEllaTix(Tools.fromString("{\"name\": \"main-test\", \"description\": \"test\","
                + " \"interfaces\": [{\"name\": \"lo\", \"address\": \"127.0.0.1\", \"subnet\": \"local\", \"bandwidth\": 1000}],"
                + " \"properties\": {\"gui\": false, \"monitoring\": true, \"agc\": \"simple\", \"distributor\": true},"
                + " \"connector\": {\"startServer\": true, \"serverAddress\": \"localhost\", \"serverPort\": " + port + "},"
                + " \"factories\": {\"distributor\": {\"path\": \"stubs/hd-rum-transcode\", \"arguments\": \"8M\"}}}"));
        try {
            core.fireNodeUpdated();
            NetworkNode node = core.getLocalNode();
            // The TreeSet sorts the template names, so the check does not depend on the map's
            // order.
            assertEquals("[consumer, distributor, producer]", new java.util.TreeSet<>(((Map<?, ?>) node.getProperty("templates")).keySet()).toString());
            assertTrue(node.getProperty("connectivity") != null, "the connectivity monitor publishes its states");
            assertEquals(AgcState.State.IDLE, ((AgcState) node.getProperty("agc")).state);
            // The first application must be the distributor that "distributor": true starts on its
            // own.
            MediaApplication distributor = node.getApplications().iterator().next();
            assertTrue(distributor instanceof HdRumDistributorApplication);
        } finally {
            core.stop();
        }
    }

}
