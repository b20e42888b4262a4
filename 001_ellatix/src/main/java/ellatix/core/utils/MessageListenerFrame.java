/*
 * Swing window that logs network messages as lines of text. The constructor builds the frame and
 * shows it on the event dispatch thread, then creates a listener. For each message, the listener
 * appends the type and content on that thread, stamped with the milliseconds since the frame was
 * created. attachTo and attachGlobal register the listener with the connector for one message type
 * or for every type, so nothing appears until one of them is called. dispose unregisters the
 * listener before closing the window.
 */
package ellatix.core.utils;

import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.NetworkConnector;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class MessageListenerFrame extends javax.swing.JFrame {

  private static final Logger logger = Logger.getLogger(MessageListenerFrame.class);
  private final long startTime = System.currentTimeMillis();
  private final MessageListener listener;
  private final NetworkConnector connector;

  /**
   * Runs the show step directly when already on the event thread, because invokeAndWait throws if
   * called from that thread. A failure while waiting is rethrown as NullPointerException, as the
   * signature declares.
   */
  public MessageListenerFrame(String title, NetworkConnector connector) throws NullPointerException {
    this.connector = connector;
    initComponents();
    this.setTitle(title);
    try {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          setVisible(true);
        }
      };
      if (java.awt.EventQueue.isDispatchThread()) {
        r.run();
      } else {
        java.awt.EventQueue.invokeAndWait(r);
      }
    } catch (InvocationTargetException | InterruptedException ex) {
      logger.error("Failed to start message listener window", ex);
      ex.printStackTrace(System.err);
      throw new NullPointerException("Failed to start message listener window: " + ex);
    }
    // onMessageArrived may be called off the event thread, so invokeLater moves the text update
    // onto it.
    this.listener = new MessageListener() {
      @Override
      public void onMessageArrived(final EllaTixMessage message) {
        java.awt.EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            MessageListenerFrame.this.addLine(message.type + ":" + Arrays.toString(message.content));
          }
        });
      }
    };
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    jTextArea1 = new javax.swing.JTextArea();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jTextArea1.setColumns(20);
    jTextArea1.setRows(5);
    jScrollPane1.setViewportView(jTextArea1);

    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
    );
    layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
    );

    pack();
  }// </editor-fold>                        

  /**
   * Called from the listener's event-thread task. Replaces the whole text with the old text plus a
   * new line such as "[1523] " and the message, where 1523 is the milliseconds elapsed since
   * startTime.
   */
  protected void addLine(String text) {
    String tmpText = "\n[" + (System.currentTimeMillis() - startTime) + "] " + text;
    jTextArea1.setText(jTextArea1.getText() + tmpText);
  }

  /**
   * Synchronized with the other attach, detach and dispose methods, so changes to this frame's
   * registration do not interleave.
   */
  public synchronized MessageListenerFrame attachTo(MessageType type) {
    connector.attachMessageListener(listener, type);
    return this;
  }

  public synchronized MessageListenerFrame attachGlobal() {
    connector.attachGlobalMessageListener(listener);
    return this;
  }

  public synchronized void detach(NetworkConnector connector) {
    connector.detachMessageListener(listener);
  }

  /**
   * Detaches first, so the connector stops delivering to a window that is being released.
   */
  @Override
  public synchronized void dispose() {
    connector.detachMessageListener(listener);
    super.dispose();
  }

  // Variables declaration                     
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextArea jTextArea1;
  // End of variables declaration                   
}
