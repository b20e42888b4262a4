package ellatix.monitoring;

import ellatix.core.NetworkNode;
import ellatix.core.NodeInterface;
import ellatix.core.utils.MyLogger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Monitors the connection from a local interface to a remote interface by periodically
 * sending UDP test packets to a {@link UdpPingResponder}. Relevant changes of the
 * connection state are passed to the configured {@link Reporter}.
 */
class UdpLinkMonitorImpl implements UdpLinkMonitor {

    /** Logger for log messages */
    private static final Logger logger = Logger.getLogger(UdpLinkMonitor.class);

    /** Size of the read buffer */
    final static int READ_BUFFER_SIZE = 65_636;

    /** Maximum time to wait for replies */
    final static long MAXIMUM_RESPONSE_WAITTIME = 1_000; // ms

    /** Static factory creating a link monitor started in idle mode */
    public static UdpLinkMonitor newLinkMonitor(
    		ScheduledExecutorService executor,
			NetworkNode localNode, NodeInterface localInterface, NodeInterface targetInterface, 
			Reporter reporter){
    	
    	// localNode and localInterface are not part of this check.
    	if(executor == null || targetInterface == null || reporter == null){
    		throw new NullPointerException("Executor = "+executor+", targetInterface = "+targetInterface+", reporter = "+reporter);
    	}
    	
    	// isTerminated is true only after shutdown has finished, so an executor that is shutting
    	// down but still running tasks passes this check.
    	if(executor.isTerminated()){
    		throw new IllegalStateException("Executor "+executor+" is already terminated!");
    	}

    	logger.debug("Starting link monitor for remote interface "+targetInterface);
    	
        // Membership is decided by NodeInterface equality.
        if(!localNode.getInterfaces().contains(localInterface)){
        	String msg = "Local interface "+localInterface+" does not belong to local node "+localNode.getName()+" "+localNode.getInterfaces();
        	logger.error(msg);
        	throw new IllegalArgumentException(msg);
        }
        
        if(!localInterface.getSubnetName().equals(targetInterface.getSubnetName())) {
        	String msg = "Local and target interface do not belong to the same subnet: local="+localInterface+", target="+targetInterface;
        	logger.error(msg);
        	throw new IllegalArgumentException(msg);
        }
        
        if(localInterface == null) {
	    	StringBuilder sb = new StringBuilder();
	    	for(NodeInterface iface: localNode.getInterfaces()){
	    		sb.append(iface.getName()+":"+iface.getSubnetName()+", ");
	    	}
	    	logger.debug("No matching interface found for "+targetInterface+": local node "+localNode.getName()+" interfaces are "+sb);
        }
    	
    	UdpLinkMonitorImpl ret;
    	
    	ret = new UdpLinkMonitorImpl(executor, localNode,localInterface, targetInterface, reporter);
    	// This schedules the first measurement with no initial delay, so monitoring is running
    	// when the factory returns.
    	ret.configure(UdpLinkMonitor.MonitorConfiguration.IDLE);
    	
    	return ret;
    }

    /** Observer for state changes used during measurements */
    private volatile Updater updater = null;

    /** ChangeReporter for reports issuing state changes */
    private final Reporter reporter;

    /** Scheduled executor running the monitor */
    final private ScheduledExecutorService executor;

    /** Local node that is made reachable by the target interface this monitor is built for */
    final NetworkNode localNode;
    
    /** Local interface via which the remote network node should be reachable */
    final NodeInterface localInterface;
    
    /** Target interface of the remote node we intend to connect to */
    final NodeInterface targetInterface;
    
	/** Measurement period between measurements of connection state */
    private volatile long measurementPeriod = Long.MAX_VALUE;

    /** Timer scheduling the activity checks */
    private ScheduledFuture<?> monitorTaskHandle = null;

    /**
     * Constructor of {@link UdpLinkMonitor}.
     * 
     * @param executor Executor running the measurements
     * @param localNode Local node
     * @param localInterface Local interface
     * @param targetInterface Remote interface to be monitored
     * @param reporter Reporter for state changes
     */
    protected UdpLinkMonitorImpl(ScheduledExecutorService executor, NetworkNode localNode,
    		NodeInterface localInterface, NodeInterface targetInterface, Reporter reporter) {

    	this.localNode = localNode;
    	this.executor = executor;

    	this.localInterface = localInterface;
    	this.targetInterface = targetInterface;

    	this.reporter = reporter;
    }

    /** Flag hinting that the interface has been stopped (cannot restart) */
    private volatile boolean isStopped = false;


    /**
     * Start the interface monitor with the current configuration. This method is
     * always called internally by the invocation of
     * {@link #configure(Updater, long)}.
     */
    private void start(){
    	// stop is final; a stopped monitor cannot be started again.
    	if(this.isStopped){
    		throw new IllegalStateException("The monitor was stopped externally!");
    	}

    	// configure always calls pause first, which clears the handle, so a handle here means that
    	// order was not kept.
    	if(monitorTaskHandle!=null){
    		throw new IllegalStateException("This should have never happeend!");
    	}

    	/*
    	 * Create new task for the measurement of the connection; it is run
    	 * periodically until it is canceled.
    	 */
    	Runnable r = new Runnable() {
    		public void run() {
    			try{
    				logger.trace("Invoking ping to "+targetInterface.address);
    				// One run can block an executor thread for up to three pings of
    				// MAXIMUM_RESPONSE_WAITTIME each (about 3 s). Runs of a fixed-rate task never
    				// overlap, so late runs start late rather than concurrently.
    				ConnectionStateHolder state = newPingCallable(MAXIMUM_RESPONSE_WAITTIME).call();
    				Updater u = UdpLinkMonitorImpl.this.updater;
    				if(u != null) {
    					UdpLinkMonitorImpl.this.updater.update(state);
    				}
    			}catch(Exception ex) {
    				logger.warn("An unexpected exception was thrown while measuring connection to "+UdpLinkMonitorImpl.this.targetInterface.address+": "+ex, ex);
    				// Continue monitor. Let's hope it just was a temporary error 
    			}

    		};
    	};

    	logger.trace("Scheduling monitor for " + measurementPeriod + " ms intervals");
    	// Initial delay 0: the first measurement starts immediately.
    	monitorTaskHandle = executor.scheduleAtFixedRate(r, 0, measurementPeriod, TimeUnit.MILLISECONDS);
    }

    /**
     * Pauses the interface monitor for later activation.
     */
    private void pause(){
    	if(monitorTaskHandle!=null){
    		// cancel(true) also interrupts a measurement that is running.
    		monitorTaskHandle.cancel(true);		
    	}

    	monitorTaskHandle = null;
    }

    /**
     * Performs an actual ping to the target interface using the given timeout.
     * 
     * @param timeout Maximum time between sending a ping and collecting a reply
     * @return Latency (in milliseconds) to the remote address or <code>NULL</code> if ping failed
     * @throws UnknownHostException If remote host name cannot be resolved
     * @throws IOException On an I/O exception 
     */
    private Integer ping(long timeout) throws IOException {
    	logger.trace("Sending test packet to "+this.targetInterface.address+" with timeout "+timeout);
    	
    	// -1 stands for "no valid reply"; it turns into a null result below.
    	int rtt = -1;

    	byte[] readBuffer = new byte[READ_BUFFER_SIZE];
    	DatagramPacket recvPacket = new DatagramPacket(readBuffer, 0, readBuffer.length);

    	// Each ping uses a fresh socket on an ephemeral port, so replies to earlier pings are not
    	// received here.
    	try(DatagramSocket socket = new DatagramSocket()){
    		InetAddress address = InetAddress.getByName(targetInterface.address);
    		socket.send(new DatagramPacket(UdpPingResponder.TEST_BYTES, 0, UdpPingResponder.TEST_BYTES.length,address, UdpPingResponder.PORT));

    		long startTime = System.currentTimeMillis();
    		boolean receivedReply = false;
    		
    		do {
    			// Note that we set the timeout whenever we try to receive a packet
    			socket.setSoTimeout((int) (startTime + timeout - System.currentTimeMillis() > 10 ? startTime + timeout - System.currentTimeMillis() : 10));
    			try{
    				socket.receive(recvPacket);
    				long recvTime = System.currentTimeMillis();
    				// Packets from any other address or port are skipped, and the loop keeps
    				// waiting.
    				if(recvPacket.getAddress().equals(address) && recvPacket.getPort() == UdpPingResponder.PORT) {
    					byte[] recv = Arrays.copyOfRange(recvPacket.getData(), recvPacket.getOffset(), recvPacket.getOffset()+recvPacket.getLength());
    					// A wrong payload from the responder ends this ping with an IOException
    					// instead of a timeout.
    					if(!Arrays.equals(recv, UdpPingResponder.TEST_BYTES)) {
    						throw new IOException("Reply from "+targetInterface.address+" does not match expected value");
    					}
    					receivedReply = true;
    					// The RTT is wall-clock time from send to receive, in ms, and includes the
    					// time the responder takes.
    					rtt = recvTime-startTime<Integer.MAX_VALUE?new Long(recvTime-startTime).intValue():-1;
    				}
    			}catch (SocketTimeoutException ignore){
    				// Ignore and continue waiting for messages to arrive (until timeout expires) 
    			}
    		}while (!receivedReply && System.currentTimeMillis()<startTime + timeout);

    		if(rtt < 0) {
    			logger.trace("Waiting for response from "+targetInterface.address+" timed out");
    			return null;
    		}else {
    			logger.trace("Reply from "+targetInterface.address+" received in "+rtt+" ms");
    			return rtt;
    		}
    	}catch(IOException ex) {
    		logger.debug("Ping to "+targetInterface.address+" failed due to IOException", ex);
    		throw ex;
    	}
    }

    /**
     * Returns a callable object which can be used to perform a ping.
     * 
     * @param timeout Maximum time to wait for reply
     * @return Callable for measurement
     */
    private Callable<ConnectionStateHolder> newPingCallable(long timeout){
    	return new Callable<ConnectionStateHolder>() {
    		@Override
    		public ConnectionStateHolder call() throws Exception {
    			// Up to three attempts; an I/O error ends the measurement
    			Integer latency = null;


    			// Only a timeout (null) leads to another attempt. An IOException stops the
    			// attempts, and the result is DOWN.
    			for (int attempts = 0; attempts < 3; attempts++){
    				try{
    					latency = ping(timeout);
    					if(latency != null)
    						break;
    				}catch(IOException ex){
    					logger.trace("Failed measurement of connection to "+targetInterface.address+": "+ex, ex);
    					break;
    				}
    			}

    			if(latency != null){
    				// UP always has a latency; DOWN always has a null latency.
    				return new ConnectionStateHolder(localInterface, targetInterface, ConnectionStateHolder.ConnectionState.UP, latency);
    			}else {
    				return new ConnectionStateHolder(localInterface, targetInterface, ConnectionStateHolder.ConnectionState.DOWN, null);
    			}
    		}
    	};
    }

    /**
     * Callback method to inform the interested listeners
     */
    @Override
    public void report(ConnectionStateHolder state) {
        this.reporter.report(state);
    }

    @Override
    public synchronized void stop() {
        // This is set before pausing, so later configure or start calls fail instead of scheduling
        // again.
        this.isStopped = true;
        pause();
    }

    @Override
    public synchronized void configure(Updater updater,
                                       long measurementPeriod) {
    	if(this.isStopped){
    		throw new IllegalStateException("The LinkMonitor "+this+" was already stopped!");
    	}

    	if(this.executor.isTerminated()){
    		throw new IllegalStateException("The executor for monitoring of "+this+" is terminated!");
    	}

    	logger.debug("Configuring link monitor " + targetInterface.address + ": " + updater + " at " +
                measurementPeriod + " ms intervals");
        // The old task is cancelled before the new updater and period are set, so only one
        // periodic task runs per monitor.
        pause();
        this.updater = updater;
        this.measurementPeriod = measurementPeriod;
        start();
	}

    @Override
    public synchronized void configure(MonitorConfiguration config) {
    	// A fresh Updater has no last state, so switching configuration always reports the next
    	// measurement.
    	configure(new Updater(this, config), config.measurementPeriodMillis);
    }

    @Override
    public ConnectionStateHolder get(long maxWaitTimeMillis, long maxResponseWaitTimeMillis) throws TimeoutException, InterruptedException {
    	// The volatile field is read once, so the null check and the use see the same updater.
    	Updater u = this.updater;
    	// Once a state has been reported, it is returned without measuring.
    	if(u != null && u.getCurrentState() != null){
    		return u.getCurrentState();
    	}else{
    		try {
    			ConnectionStateHolder state = 
    					this.executor.submit(newPingCallable(maxResponseWaitTimeMillis)).get(maxWaitTimeMillis, TimeUnit.MILLISECONDS);
    			u = this.updater;
    			if(u != null)
    				u.update(state);
    			return state;
    		}catch (ExecutionException | RejectedExecutionException e) {
    			// A shutting-down executor, which also refuses the measurement, stops this monitor
    			// for good.
    			if(this.executor.isShutdown()){
    	    		stop();
    	    		throw new IllegalStateException("Cannot measure connection to "+targetInterface.address+": Executor is shutting down!");
    	    	}
    			// Other execution failures count as DOWN; they are returned without passing
    			// through the updater.
    			return new ConnectionStateHolder(localInterface, targetInterface, ConnectionStateHolder.ConnectionState.DOWN, null);
    		}
    	}
    }

    @Override
	public String toString() {
		return "UdpPingMonitor "+localInterface.address+"-->"+targetInterface.address;
	}

    /** for testing */
    public static void main(String[] args) throws Exception {
    	MyLogger.setup();
    	System.out.println("Main arguments: "+Arrays.asList(args));

    	String remoteAddress = "localhost";
    	if(args.length == 1){
    		remoteAddress = args[0];
    	}

    	Logger.getLogger(UdpPingResponder.class).setLevel(Level.ALL);
    	logger.setLevel(Level.ALL);

    	// The local responder answers pings to the default "localhost".
    	UdpPingResponder responder = new UdpPingResponder();
    	responder.start();
    	
    	ScheduledExecutorService execurtor = Executors.newSingleThreadScheduledExecutor();
    	NodeInterface targetIface = new NodeInterface("eth0", remoteAddress, "world", 1.0, Collections.emptyMap(), UUID.randomUUID());
    	
    	System.out.println("Preparing monitoring for remote interface "+targetIface);
    	
    	NetworkNode node = NetworkNode.newDummyNode("dummy");
    	NodeInterface localIface = node.getInterfaces().iterator().next();
    	UdpLinkMonitorImpl lm = (UdpLinkMonitorImpl) UdpLinkMonitorImpl.newLinkMonitor(execurtor, node, localIface, targetIface, new Reporter() {
			@Override
			public void report(ConnectionStateHolder state) {
				logger.info("State of connection to "+targetIface+" has changed to "+state);
			}
		});
    	
    	// Direct calls run on this thread and bypass the updater, so nothing is reported.
    	Callable<ConnectionStateHolder> ping = lm.newPingCallable(MAXIMUM_RESPONSE_WAITTIME);
    	System.out.println("Measured connection state is " + ping.call());
    	System.out.println("Measured connection state is " + ping.call());
    	System.out.println("Measured connection state is " + ping.call());

    	System.out.println("Using executor ...");

    	// The first call may measure; once a state has been reported, the calls return it from the
    	// cache.
    	System.out.println("  "+lm.get(100, MAXIMUM_RESPONSE_WAITTIME));
    	System.out.println("  "+lm.get(100, MAXIMUM_RESPONSE_WAITTIME));
    	System.out.println("  "+lm.get(100, MAXIMUM_RESPONSE_WAITTIME));

    	TimeUnit.SECONDS.sleep(10);
    	
    	// The new updater makes the next periodic measurement a report, now at 1000 ms intervals.
    	lm.configure(UdpLinkMonitor.MonitorConfiguration.ACTIVE);
    	
    	TimeUnit.SECONDS.sleep(10);
    	
    	System.out.println("Shutting down");
    	
    	lm.stop();
    	execurtor.shutdown();
    	responder.terminate();
    }
}
