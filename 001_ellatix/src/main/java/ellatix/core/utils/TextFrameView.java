/*
 * Swing window that shows one block of text that can be replaced. newInstance constructs the frame
 * and runs init, which builds, titles and shows it on the event dispatch thread, waiting for that
 * when called from another thread. update later replaces the text on the event thread. dispose
 * marks the view as disposed, runs the onDispose callback on the calling thread and then releases
 * the window on the event thread. setOnDispose can change the callback only until dispose. main
 * runs a two-window demo.
 */
package ellatix.core.utils;

import java.awt.HeadlessException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class TextFrameView extends javax.swing.JFrame {

  private static final Logger logger = Logger.getLogger(TextFrameView.class);

  /**
   * The only way to create a view. The constructor is private, so init always runs before a caller
   * gets the frame.
   */
  public static TextFrameView newInstance(String title, Runnable onDispose) {
    return new TextFrameView(title, onDispose).init();
  }
  private final String title;
  /**
   * Volatile so that dispose, running on any thread, sees a callback set from another thread.
   */
  private volatile Runnable onDispose;

  private TextFrameView(String title, Runnable onDispose) {
    this.title = title;
    // A no-op default lets dispose run the callback without a null check.
    this.onDispose = (onDispose != null ? onDispose : new Runnable() {
      @Override
      public void run() {
      }
    });
  }
  /**
   * Set by dispose. After that, setOnDispose refuses to replace the callback.
   */
  private volatile boolean disposed = false;

  /**
   * If building fails on the event thread, the frame is disposed, which also runs onDispose. A
   * HeadlessException cause is then rethrown as it is, and any other cause is wrapped in
   * RuntimeException. If the waiting thread is interrupted, the build still finishes later on the
   * event thread, the interrupt flag is restored and the view is returned anyway.
   */
  private TextFrameView init() throws HeadlessException {
    try {
      Runnable r = new Runnable() {
        @Override
        public void run() {
          initComponents();
          setTitle(title);
          setVisible(true);
        }
      };
      if (java.awt.EventQueue.isDispatchThread()) {
        r.run();
      } else {
        java.awt.EventQueue.invokeAndWait(r);
      }
    } catch (InvocationTargetException ex) {
      logger.error("Failed to initialize TextFrame " + title + " due to unexpected exception " + ex, ex);
      dispose();
      if (ex.getCause() instanceof HeadlessException) {
        throw (HeadlessException) ex.getCause();
      }
      throw new RuntimeException(ex);
    } catch (InterruptedException ex) {
      logger.warn("Interrupted while waiting for frame initialization. Will be finished in the background.");
      Thread.currentThread().interrupt();
    }
    return this;
  }

  /**
   * Initializes the form components; called on the event dispatch thread from init().
   */
  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents() {

    jScrollPane1 = new javax.swing.JScrollPane();
    jTextPane1 = new javax.swing.JTextPane();

    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    jScrollPane1.setViewportView(jTextPane1);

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
   * Can be called from any thread. invokeLater runs the updates in the order they were posted, so
   * the last call's text is the one that remains.
   */
  public void update(final String s) {
    java.awt.EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        jTextPane1.setText(s);
      }
    });
  }

  /**
   * Runs onDispose synchronously on the caller's thread before the window is released, so calling
   * dispose twice runs the callback twice. Closing the window also comes here, because
   * DISPOSE_ON_CLOSE calls dispose.
   */
  @Override
  public synchronized void dispose() {
    disposed = true;
    onDispose.run();
    java.awt.EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        TextFrameView.super.dispose();
      }
    });
  }

  /**
   * Throws once dispose has started, because the earlier callback has already run.
   */
  public synchronized void setOnDispose(Runnable onDispose) throws IllegalStateException {
    if (disposed) {
      throw new IllegalStateException("The view was already disposed!");
    }
    this.onDispose = onDispose;
  }

  // Variables declaration                     
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextPane jTextPane1;

  // End of variables declaration                   
  public static void main(String[] args) throws InterruptedException, InstantiationException, InvocationTargetException {
    Runnable onDispose = new Runnable() {
      @Override
      public void run() {
        System.out.println("Custom dispose handler was called");
      }
    };
    final TextFrameView view = TextFrameView.newInstance("DEMO VIEW FRAME", onDispose);
    for (int i = 20; i > 0; i--) {
      view.update("Wait another " + i + " seconds!");
      TimeUnit.SECONDS.sleep(1);
    }
    final TextFrameView shadow = TextFrameView.newInstance("Another View", onDispose);
    view.update("Countdown reached zero!\n\n"
            + "The text may be multi-line and as long as desirable. "
            + "Displaying long Strings may however harm performance, "
            + "hence displaying over 10.000 symbols is not recommended!\n\n"
            + "To stop the demo, close this window and the other view window that just appeared.\n\n"
            + "The windows can be closed programmatically by invoking their dispose() method. "
            + "The other window will be disposed automatically in 30 seconds");

    shadow.update("By closing the view window, it will be automatically disposed.\n"
            + "Upon closing the window, the onDispose runnable given to constructor will be called "
            + "to clean up data relevant only to this window.");

    new Thread("Daemon thread to close the Another View window") {
      {
        setDaemon(true);
      }

      @Override
      public void run() {
        try {
          Thread.sleep(30000);
        } catch (InterruptedException ex) {
          System.err.println("The daemon thread ment to close Another View window was interrupted! Disposing the window immediately;");
        }
        shadow.dispose();
      }
    }.start();
  }
}
