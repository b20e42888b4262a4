package ellatix.gui.applications;

/**
 * Empty frame form of the earlier producer dialog; only its class name is used, as the logger
 * name of the look-and-feel setup in applications/ProducerPanel.main and PlanDisplayPanel.main.
 */
public class ProducerSelectFrameTemplate extends javax.swing.JFrame {
}
