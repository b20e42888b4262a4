package ellatix;

import ellatix.core.Core;
import ellatix.core.p2p.MessageType;
import ellatix.monitoring.TopologyListenerFrame;

import java.io.IOException;

import javax.swing.JFrame;

/**
 * Debugging entry point that starts a node with its control panel, plus frames showing topology
 * updates and network traffic.
 */
public class Debug {

    /**
     * Creates a {@link JFrame} that will show messages sent over the network
     * with specified {@link MessageType}-s.
     *
     * @param core core whose connector is listened to
     * @param caption caption of the output frame
     * @param messageTypes {@link MessageType}-s to show
     */
    public static JFrame newMessageListenerFrame(Core core, String caption, MessageType... messageTypes) {
        return ellatix.tools.Main.startMessageListenerFrame(core, caption, messageTypes);
    }

    /**
     * Creates and opens a topology updates listener frame.
     */
    public static JFrame newTopologyLoggerFrame(Core core) {
        return TopologyListenerFrame.attachTopologyUpdateListener(core);
    }

    /**
     * Starts EllaTix, along with a topology listener frame and one that will
     * display ALL messages on the system network.
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Core core = Main.startEllaTix();
        Main.startUniverseControlPanel(core);

        newTopologyLoggerFrame(core);
        // Passing no message types is what makes this frame show every message, as the method
        // comment above says.
        newMessageListenerFrame(core, "All messages");
    }
}
