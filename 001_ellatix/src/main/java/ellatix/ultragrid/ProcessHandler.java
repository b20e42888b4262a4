/*
 * Launches an external process with an added control-port argument and accepts its connection on a
 * local server socket. It then feeds three channels into one LineListenerAggregate: stdout and
 * stderr each go through a ReaderThread, and the socket goes through a CommunicationThread that
 * splits replies from events. Callers issue commands through sendCommandBlocking, which the
 * CommunicationThread pairs with the next reply line. The end of any reader's stream, a failed
 * constructor or an explicit call leads to stopProcess, which the shared status reference lets do
 * its work only once before running onStop. The constructor must finish and start() must be called
 * before any lines are delivered.
 */
package ellatix.ultragrid;

import ellatix.core.controllers.Controller;
import ellatix.core.utils.MyLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

final class ProcessHandler {
    private static final Logger logger = Logger.getLogger(ProcessHandler.class);

    /**
     * Milliseconds allowed for the process to connect to the control port in the constructor, and
     * the limit passed to interruptIfNotSet while stopping.
     */
    private static final long PROCESS_CONNECTION_TIMEOUT = 5_000L;

    /**
     * Delivered as the first line of each reader and of the COM thread, with THREAD_FAREWELL and
     * then a null line as the last, so a listener can frame each stream.
     */
    static final String THREAD_INTRODUCTION = "READER START";
    static final String THREAD_FAREWELL = "READER STOP";

    /**
     * Copies one process output stream line by line to the listener, tagged with its LineType;
     * name here is the enclosing handler's field.
     */
    private class ReaderThread extends LivenessMonitor.MonitoredThread {
        private final InputStream inputStream;
        private final LineListenerAggregate listener;
        private final LineListenerAggregate.LineType type;

        ReaderThread(InputStream inputStream, LineListenerAggregate listener, LineListenerAggregate.LineType type) {
            super(ProcessHandler.this.name + " reader thread for " + type);
            this.inputStream = inputStream;
            this.listener = listener;
            this.type = type;
        }

        /**
         * Every delivery, including the framing lines and the final null, sits between markEnter
         * and markExit of the monitored base class.
         */
        protected void receiveLine(String line) {
            markEnter();
            listener.receiveLine(type, line);
            markExit();
        }

        @Override
        public void run() {
            logger.trace(name + ": thread " + getName() + " started");
            receiveLine(THREAD_INTRODUCTION);
            try (
                    var buffer = new BufferedReader(new InputStreamReader(inputStream));
            ) {
                while (true) {
                    var line = buffer.readLine();
                    // readLine returns null once the stream has reached its end.
                    if (line == null) {
                        logger.debug(name + ":" + type + ": Null line received. Stopping application");
                        break;
                    }
                    logger.debug(name + ":" + type + ": \"" + line + "\": printing to " + listener);
                    receiveLine(line);
                }
            } catch (IOException ex) {
                logger.debug(name + ":" + type + ": reader thread encountered IOException; Stopping application", ex);
            } finally {
                receiveLine(THREAD_FAREWELL);
                receiveLine(null);
                stopProcess();
            }
        }
    }

    /**
     * Owns the control socket. Its run loop reads every line the process sends, while
     * sendCommandBlocking, called from other threads, writes a command and waits for the reply
     * that the loop hands over through lastReply under replyLock.
     */
    private class CommunicationThread extends LivenessMonitor.MonitoredThread {
        public static final String TERMINATION_COMMAND = "exit";

        /**
         * Each sender holds this lock for its whole command-and-reply exchange, so only one
         * command is in flight at a time; sendExit takes it too, so the exit line never lands
         * inside an exchange.
         */
        private final Object excluderLock = new Object();
        /**
         * Holds at most one permit, released by the loop just before each blocking read; a sender
         * must take it, so commands are only written while the loop is waiting for input and can
         * catch the reply.
         */
        private final Semaphore isReady = new Semaphore(0);
        private final Object replyLock = new Object();
        /**
         * The sender resets it to null after reading, so a reply that has already been consumed is
         * not returned again by a later exchange.
         */
        private volatile String lastReply = null;
        private volatile int lastReplyId = 0;
        /**
         * Counts every received line, events and replies alike, and is touched only by the loop
         * thread; its value at a reply is copied to lastReplyId for logging.
         */
        private int lineNumber = 0;

        private volatile boolean isTerminated = false;

        private final Socket socket;
        private final PrintWriter writer;
        private final LineListenerAggregate listener;
        /**
         * The sender sets this while holding replyLock, and the loop reads it only after taking
         * replyLock itself, so the command text is in place when its reply is published.
         */
        private final AtomicReference<String> issuedCommand = new AtomicReference<>(null);

        CommunicationThread(String name, Socket socket, LineListenerAggregate listener) throws IOException {
            super(name);
            this.socket = socket;
            writer = new PrintWriter(socket.getOutputStream(), true);
            this.listener = listener;
        }

        @Override
        public void run() {
            logger.trace(name + ": thread " + getName() + " started");
            listener.receiveLine(LineListenerAggregate.LineType.COM, THREAD_INTRODUCTION);
            listener.receiveLine(LineListenerAggregate.LineType.COM, "event process started");
            try (
                    var buffer = new BufferedReader(new InputStreamReader(socket.getInputStream()))
            ) {
                while (true) {
                    // Drain then release always leaves exactly one permit, however many earlier
                    // rounds or returning senders left behind, so at most one sender proceeds per
                    // read.
                    isReady.drainPermits();
                    isReady.release();

                    var line = buffer.readLine();
                    if (line == null) {
                        logger.debug(name + ": " + this.getName() + ": Null line received. Stopping application");
                        break;
                    }

                    int currentLineNumber = lineNumber++;

                    logger.trace(name + ": received line #" + currentLineNumber + ": " + line);

                    // Replies begin with a digit; anything else, including an empty line, is an
                    // event. For example "200 OK" is handed to a waiting sender, while "event foo"
                    // or "" is forwarded to the listener as it is.
                    if (line.isEmpty() || !Character.isDigit(line.charAt(0))) {
                        /* This is an event, not a reply */
                        markEnter();
                        listener.receiveLine(LineListenerAggregate.LineType.COM, line);
                        markExit();
                        continue;
                    }
                    // The loop can only take replyLock once the sender has given it up inside
                    // wait, so notifyAll reaches a sender that is already waiting; if no sender
                    // waits, the line just stays in lastReply.
                    synchronized (replyLock) {
                        lastReply = line;
                        lastReplyId = currentLineNumber;
                        replyLock.notifyAll();
                    }
                    markEnter();
                    // getAndSet clears the command, so a reply that no sender asked for is logged
                    // as "command null".
                    listener.receiveLine(LineListenerAggregate.LineType.COM, "command " + issuedCommand.getAndSet(null));
                    listener.receiveLine(LineListenerAggregate.LineType.COM, "reply " + line);
                    markExit();
                    logger.trace(name + ": published message, returning to receive loop");
                }
            } catch (IOException ex) {
                logger.debug(name + ": reader thread encountered IOException " + ex, ex);
            } finally {
                // Closing framing mirrors ReaderThread: a stop event, the farewell and the null
                // end marker.
                markEnter();
                listener.receiveLine(LineListenerAggregate.LineType.COM, "event process stopped");
                listener.receiveLine(LineListenerAggregate.LineType.COM, THREAD_FAREWELL);
                listener.receiveLine(LineListenerAggregate.LineType.COM, null);
                markExit();
                // A waiting sender wakes with a null reply. isTerminated makes later sends return
                // null at once instead of writing to a closed process; the permit released here
                // lets them reach that check, and each passes it on.
                synchronized (replyLock) {
                    /* Let any other blocking commands pass through even though they will not be issued */
                    lastReply = null;
                    lastReplyId = -1; /* Magic value! Do not use in the middle of the normal operation! */
                    replyLock.notify(); /* Yes, notify. NOT notifyAll. We are resolved to avoid multiple simultaneous calls.*/
                    isTerminated = true;
                    isReady.release();
                }
                // stopProcess sends exit through sendExit, so the writer is closed only
                // afterwards.
                stopProcess();
                writer.close();
            }
        }

        /**
         * Lock order matters. excluderLock comes first to serialise senders, then the isReady
         * permit so the loop is parked in readLine, then replyLock, held while writing so the loop
         * cannot publish the reply before this thread waits. wait(timeout) releases replyLock
         * until notified or until the timeout passes; after a timeout lastReply is still null and
         * null is returned. A timeout of 0 waits with no limit, as Object.wait defines.
         */
        String sendCommandBlocking(String command, long timeout) throws InterruptedException, TimeoutException {
            logger.debug(name + ": sending command " + command);
            String reply;
            synchronized (excluderLock) {
                isReady.acquire();
                synchronized (replyLock) {
                    if (isTerminated) {
                        logger.debug(name + ": Attempt to issue comand while reply listener thread stopped responding. Ignored");
                        // The permit is put back so each later sender also reaches this check
                        // instead of blocking on acquire.
                        isReady.release();
                        return null;
                    }
                    // isTerminated is set before the write, so every command issued after exit
                    // returns null at the check above.
                    if (command.equals(TERMINATION_COMMAND)) {
                        logger.trace(name + ":COM: issued exit command, signalling isTerminated");
                        isTerminated = true;
                    }
                    writer.println(command);
                    issuedCommand.set(command);
                    logger.trace(name + ":COM: issued command " + command);
                    replyLock.wait(timeout);
                    // Reading and clearing under the same lock keeps one exchange from seeing
                    // another's reply.
                    reply = lastReply;
                    lastReply = null;
                }
            }

            if (reply == null) {
                logger.debug(name + ":COM:received null reply for command " + command);
                return null;
            } else {
                logger.debug(name + "COM:received reply #" + lastReplyId + ": " + reply);
                return reply;
            }
        }

        /**
         * Writes exit and returns without waiting for a reply; holding excluderLock makes it wait
         * for any exchange in progress to finish first.
         */
        void sendExit() {
            logger.debug(name + ": sending exit");
            synchronized (excluderLock) {
                writer.println(TERMINATION_COMMAND);
            }
        }
    }

    /**
     * Serialises stopProcess bodies so the termination steps run on one thread at a time.
     */
    private final Object shutdownLock = new Object();

    private final String name;

    private final Process process;
    private final Socket socket;

    private final ReaderThread stdReaderThread;
    private final ReaderThread errReaderThread;
    private final CommunicationThread comReaderThread;

    private final Runnable onStop;

    private final Thread shutdownHook;

    /**
     * IDLE until start(), RUNNING after it, TERMINATED once stopProcess has run; the getAndSet in
     * stopProcess relies on this to stop only once.
     */
    private final AtomicReference<Controller.Status> status = new AtomicReference<>(Controller.Status.IDLE);

    /**
     * Builds the command, starts the process and blocks until it connects to the control port or
     * the guard closes the server socket. If any step throws, the finally block calls stopProcess,
     * which finds unassigned fields null and, through its checks, destroys the process if there is
     * one and still runs onStop.
     */
    public ProcessHandler(final ProcessBuilder pb, List<String> commandBeforeControlPort, List<String> commandAfterControlPort, String processName, Runnable onStop, LineListenerAggregate lineListener) throws IOException {

        // A null processName falls back to a fixed label, which prefixes every log line and reader
        // thread name.
        name = processName == null ? "Generic process handler" : processName;
        this.onStop = onStop;

        logger.trace(name + ": Creating process handler " + processName + ": " + pb + ", " + commandBeforeControlPort + ", " + commandAfterControlPort + ",");

        boolean succeeded = false;

        // Port 0 lets the system pick a free port; try-with-resources closes the server socket
        // once accept returns, while the accepted socket stays open.
        try (ServerSocket server = new ServerSocket(0)) {
            final int controlPort = server.getLocalPort();

            /* Executing UltraGrid */
            List<String> command = pb.command();
            // pb.command() returns the builder's own list, so editing it in place changes what
            // start() runs. If the chosen port is 40000, the arguments from main give [uv, -t,
            // testcard:256:256:30:UYVY, --verbose, --control-port, 40000:1, -P, 5054, localhost];
            // empty and null entries are then removed.
            command.clear();
            command.addAll(commandBeforeControlPort);
            command.add("--verbose");
            command.add("--control-port");
            command.add("" + controlPort + ":1");
            command.addAll(commandAfterControlPort);
            while (command.remove("")) ;
            while (command.remove(null)) ;

            logger.debug(name + ": Starting process for handler (command = " + command + ')');
            process = pb.start();

            logger.trace(name + ": Started process " + process);

            // Guard for accept: after PROCESS_CONNECTION_TIMEOUT it closes the server socket,
            // which makes a still-blocked accept throw an IOException and sends the constructor
            // down its failure path.
            LivenessMonitor.executeAfterTimeout(new Runnable() {
                @Override
                public void run() {
                    try {
                        logger.trace(name + ": Timeout reached by guard, closing sever socket");
                        server.close();
                    } catch (IOException ignored) {
                    }
                }
            }, PROCESS_CONNECTION_TIMEOUT);

            socket = server.accept();
            if (socket == null)
                throw new IOException("Failed to open socket for unknown reason: socket is null");

            // The threads are created and registered for monitoring here, but they are only
            // started by start().
            comReaderThread = new CommunicationThread(name + " COM thread", socket, lineListener);
            stdReaderThread = new ReaderThread(process.getInputStream(), lineListener, LineListenerAggregate.LineType.OUT);
            errReaderThread = new ReaderThread(process.getErrorStream(), lineListener, LineListenerAggregate.LineType.ERR);

            LivenessMonitor.addThreadForMonitoring(comReaderThread);
            LivenessMonitor.addThreadForMonitoring(stdReaderThread);
            LivenessMonitor.addThreadForMonitoring(errReaderThread);

            // Destroys the child if the JVM exits before stopProcess has completed; the hook is
            // removed again at the end of the termination step.
            shutdownHook = new Thread() {
                @Override
                public void run() {
                    process.destroy();
                }
            };
            Runtime.getRuntime().addShutdownHook(shutdownHook);

            succeeded = true;
        } finally {
            if (!succeeded) {
                logger.debug(name + ": Failed to initialize ProcessHandler");

                stopProcess();
            }
        }

        logger.debug(name + ": Process handler created");
    }

    /**
     * Status becomes RUNNING only after all three threads have been started.
     */
    public final void start() {
        comReaderThread.start();
        stdReaderThread.start();
        errReaderThread.start();
        status.set(Controller.Status.RUNNING);
    }

    /**
     * Runs on the caller's thread, because termination.run() is a plain call, and it may be
     * entered from a reader, the COM thread, a caller or a failed constructor. The first call
     * swaps status to TERMINATED and does the work; any later call returns at once and skips
     * onStop.
     */
    public final void stopProcess() {
        logger.debug(name + ": Stopping process");
        synchronized (shutdownLock) {
            if (status.getAndSet(Controller.Status.TERMINATED) == Controller.Status.TERMINATED)
                return;
            if (process != null) {
                Runnable termination = new Runnable() {
                    @Override
                    public void run() {
                        logger.debug(name + ": Termination thread started");
                        final Thread thread = Thread.currentThread();
                        final AtomicBoolean passed = new AtomicBoolean(false);
                        // interruptIfNotSet receives this thread, the passed flag and the timeout;
                        // passed is set in finally, and an InterruptedException out of waitFor
                        // lands in the catch below, which destroys the process.
                        LivenessMonitor.interruptIfNotSet(thread, passed, PROCESS_CONNECTION_TIMEOUT);
                        try {
                            // A process that never connected has no COM thread to send exit through.
                            if (comReaderThread != null)
                                comReaderThread.sendExit();
                            else
                                process.destroy();
                            // After exit is sent, waitFor blocks until the process ends; a
                            // non-zero exit value is only logged.
                            if (process.waitFor() != 0)
                                logger.warn(name + " exited with return value " + process.exitValue() + " (should be 0)");
                            logger.debug(name + " stopped");
                        } catch (InterruptedException e1) {
                            logger.warn(name + ": Process failed to exit, terminating");
                            // Forced path: destroy, allow one second, then exitValue either
                            // reports the code or throws IllegalThreadStateException while the
                            // process is still alive.
                            process.destroy();
                            try {
                                TimeUnit.MILLISECONDS.sleep(1_000);
                            } catch (InterruptedException e) {
                                logger.warn(name + ": termination thread interrupted unexpectedly");
                            }
                            try {
                                logger.warn(name + ": Termination exit code: " + process.exitValue());
                            } catch (IllegalThreadStateException e) {
                                logger.error(name + ": Unable to destroy process, system may be in an unexpected state. The process is still running");
                            }
                        } finally {
                            passed.set(true);
                            try {
                                // removeShutdownHook throws IllegalStateException once the JVM is
                                // shutting down; that case is logged and ignored.
                                if (shutdownHook != null)
                                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                            } catch (IllegalStateException ex) {
                                logger.trace("Shutdown already in progress, cannot remove application shutdown hook", ex);
                            }
                        }
                    }
                };

                logger.debug(name + ": Starting termination thread");
                termination.run();
            }
        }
        // Runs after shutdownLock is released and only on the call that did the stopping,
        // including the constructor's failure path.
        onStop.run();
        logger.trace(name + ": Process stopped");
    }

    @Override
    public String toString() {
        return name;
    }

    public final Controller.Status getStatus() {
        return status.get();
    }

    /**
     * Sends a command to the application
     */
    public final String sendCommandBlocking(String command) throws InterruptedException, TimeoutException {
        // Uses a default timeout of 5000 ms.
        return sendCommandBlocking(command, 5_000L);
    }

    /**
     * Sends a command to the application.
     */
    public final String sendCommandBlocking(String command, long timeout) throws InterruptedException, TimeoutException {
        // Returns null if the exchange timed out or the channel has ended.
        return comReaderThread.sendCommandBlocking(command, timeout);
    }

    /**
     * Demonstration: runs a test source, sends one command, stops after a second and prints every
     * collected line grouped by type.
     */
    @Deprecated
    public static void main(String[] args) throws InterruptedException, IOException, TimeoutException {
        MyLogger.setup();
        // Keeps every delivered line, including the null end markers, in a list per LineType; a
        // type missing from the map would fail in receiveLine, so all three are created up front.
        class BufferListener extends LineListenerAggregate {

            private final Map<LineType, LinkedList<String>> buffer = new HashMap<LineType, LinkedList<String>>();

            public BufferListener() {
                buffer.put(LineType.COM, new LinkedList<String>());
                buffer.put(LineType.OUT, new LinkedList<String>());
                buffer.put(LineType.ERR, new LinkedList<String>());
            }

            @Override
            public void receiveLine(LineType type, String line) {
                buffer.get(type).add(line);
            }

            public void flush(PrintStream out) {
                for (LineType type : LineType.values()) {
                    out.println();
                    out.println("=================================================");
                    out.println("  " + type);
                    for (String line : buffer.get(type))
                        out.println(line);
                }
            }

        }
        BufferListener listener = new BufferListener();
        ProcessHandler ctrl = new ProcessHandler(new ProcessBuilder(),
                Arrays.asList("uv", "-t", "testcard:256:256:30:UYVY"),
                Arrays.asList("-P", "5054", "localhost"),
                "UltraGrid demo producer",
                new Runnable() {
                    @Override
                    public void run() {
                        System.out.println("Process onShutdown invoked");
                    }
                },
                listener);
        ctrl.start();
        Process process = ctrl.process;
        System.out.println("Process started: " + process);
        ctrl.sendCommandBlocking("stats on");
        TimeUnit.SECONDS.sleep(1);
        System.out.println("Stopping process");
        ctrl.stopProcess();
        System.out.println("Process stopped");
        // A short pause before flushing gives the reader threads time to deliver their final
        // lines.
        TimeUnit.MILLISECONDS.sleep(200);
        listener.flush(System.out);
    }
}
