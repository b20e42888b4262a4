/*
 * Lets one node send a message to another node and block until a reply or a failure comes back,
 * over a connector that broadcasts to all nodes. A requester wraps its message in a request
 * carrier that holds the target node UUID and a fresh request UUID. It registers a Request in
 * requestMap and waits on that Request's monitor. On each node the request listener picks up
 * carriers addressed to it, runs the Responder registered for the inner message type and
 * broadcasts a reply that carries the request UUID. The response listener matches replies to
 * pending Requests, stores the result and wakes the waiter, while the disposed flag lets only the
 * first of reply handler, timeout sweep and requester claim a Request. A core shutdown hook
 * empties both maps and wakes the waiters.
 */
package ellatix.core.p2p;

import ellatix.Main;
import ellatix.core.Core;

import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

public class RequestResponseService {

    private static final Logger logger = Logger.getLogger(RequestResponseService.class);

    /**
     * Milliseconds, as it is always compared with System.currentTimeMillis(). It bounds the
     * requester's wait and the age at which checkTimeouts drops a pending request, and it is also
     * the threshold for the slow-responder warning.
     */
    private static final long RESPONSE_TIMEOUT = 10_000;

    /**
     * One service per Core; getInstance guards it by synchronizing on the map itself.
     */
    private final static HashMap<Core, RequestResponseService> instanceMap = new HashMap<>();

    /**
     * Request carrier layout: content[0] is the target node UUID, content[1] the request UUID and
     * content[2] the wrapped message.
     */
    public static final MessageType REQUEST_MESSAGE_TYPE = MessageType.createCustomMessageType("RRS:Request", "Target UUID", "Message UUID", "Message");
    /**
     * Reply carrier layout: content[0] is the request UUID being answered, and content[1] is
     * either the responder's message or the exception it threw.
     */
    public static final MessageType RESPONSE_MESSAGE_TYPE = MessageType.createCustomMessageType("RRS:Reply", "Message UUID", "Message (or exception)");

    /**
     * Pending-call record. The requesting thread waits on its monitor, and the response listener,
     * checkTimeouts and terminate notify it.
     */
    private class Request {

        final UUID requestUuid;
        /**
         * Set by whichever party finishes the request first: the reply handler, the timeout sweep
         * or the requester after its wait. Later replies are then ignored.
         */
        final AtomicBoolean disposed = new AtomicBoolean(false);
        final EllaTixMessage request;

        EllaTixMessage response;
        Exception exception;
        /**
         * Start of the timeout window; both checkTimeouts and the wait loop in requestResponse
         * measure from it.
         */
        final long creationTimestamp = System.currentTimeMillis();

        public Request(EllaTixMessage request) {
            requestUuid = UUID.randomUUID();
            this.request = request;
        }

        @Override
        public String toString() {
            return "Request{" + "uuid=" + requestUuid + ", response=" + response + ", exception=" + exception + ", creationTimestamp=" + creationTimestamp + ", request=" + request + '}';
        }
    }

    /**
     * Lazily creates and initialises the service for a core. The whole lookup, create and put runs
     * under the map lock, so two threads asking for the same core get the same instance and its
     * listeners are attached once.
     */
    public static RequestResponseService getInstance(final Core core) {
        synchronized (instanceMap) {
            RequestResponseService ret = instanceMap.get(core);
            if (ret != null) {
                return ret;
            }
            // init() must follow construction, because the constructor only builds the listeners
            // and init attaches them along with the shutdown hook.
            ret = new RequestResponseService(core).init();
            instanceMap.put(core, ret);
            return ret;
        }
    }
    private final Core core;
    private final UUID uuid;
    private final MessageListener requestListener;
    private final MessageListener responseListener;

    protected RequestResponseService(final Core core) {
        this.core = core;
        this.uuid = core.getLocalNode().uuid;

        requestListener = new MessageListener() {

            @Override
            public void onMessageArrived(EllaTixMessage requestCarrier) {
                if (REQUEST_MESSAGE_TYPE.equals(requestCarrier.type)) {
                    // Every node receives the broadcast; only the node whose UUID equals the
                    // target field answers, and the others just trace it.
                    if (core.getLocalNode().uuid.equals(requestCarrier.content[0])) {
                        final EllaTixMessage request = (EllaTixMessage) requestCarrier.content[2];
                        // Dispatch goes by the inner message's type. With no matching Responder
                        // nothing is sent back, and the requester runs into its timeout.
                        final Responder responder = responders.get(request.type);
                        if (responder == null) {
                            logger.debug("Received unknown request " + request + ", INGORING");
                            return;
                        }
                        Serializable response = null;
                        try {
                            logger.trace("Responding to " + request);
                            logger.trace("  responder=" + responder);

                            final long start = System.currentTimeMillis();
                            response = responder.respondTo(request);
                            // Warns when the responder took longer than RESPONSE_TIMEOUT: start
                            // 1000 and now 11500 give 11500 - 10000 - 1000 = 500 > 0. The reply is
                            // still sent.
                            if (System.currentTimeMillis() - RESPONSE_TIMEOUT - start > 0) {
                                logger.warn("Processing request took too long (" + (System.currentTimeMillis() - start) + "ms, timeout=" + RESPONSE_TIMEOUT + " ms): " + request);
                            }
                            logger.debug("Response for " + request + ": " + response);
                        } catch (Exception ex) {
                            logger.debug("Exception thrown by responder " + responder + ": " + ex, ex);
                            // A thrown exception becomes the reply payload, so the requester gets
                            // it wrapped in a RemoteException instead of timing out.
                            response = ex;
                        }
                        // A null reply sends nothing, which leaves the requester to time out.
                        if (response == null) {
                            logger.warn("Responder " + responder + " returned null! Reply aborted");
                            return;
                        }
                        final EllaTixMessage responseCarrier = EllaTixMessage.newInstance(RESPONSE_MESSAGE_TYPE, requestCarrier.content[1], response);
                        // Replies are broadcast as well; only the node holding this request UUID
                        // in its requestMap acts on one.
                        core.getConnector().sendMessageToGroup(responseCarrier, GroupConnectorID.ALL_NODES);
                    } else {
                        logger.trace("Received message intended for another node: " + requestCarrier.content[0] + ", mesage id = " + requestCarrier.content[1]);
                    }
                } else {
                    logger.warn("Request listener received unknown message " + requestCarrier + ", expected " + REQUEST_MESSAGE_TYPE);
                }
            }
        };

        // Attached as a global listener, so it sees every message, not only replies. All its work
        // runs under the requestMap lock that it shares with requestResponse and terminate.
        responseListener = new MessageListener() {

            @Override
            public void onMessageArrived(EllaTixMessage message) {
                synchronized (requestMap) {
                    if (RESPONSE_MESSAGE_TYPE.equals(message.type)) {
                        final UUID responseUuid = (UUID) message.content[0];
                        final Request request = requestMap.get(responseUuid);
                        if (request == null) {
                            logger.trace("Unknown request, ignoring: " + message);
                            return;
                        }
                        // Claims the request. If the timeout sweep or the requester claimed it
                        // already, the late reply is dropped.
                        if (request.disposed.getAndSet(true)) {
                            logger.trace("Request already disposed. Ignoring");
                            return;
                        }
                        // Any Throwable payload is stored as the exception, which requestResponse
                        // checks before the response.
                        if (message.content[1] instanceof Throwable) {
                            request.exception = (Exception) message.content[1];
                        } else {
                            request.response = (EllaTixMessage) message.content[1];
                        }
                        // notify needs the request's monitor; the waiter is the requestResponse
                        // call that created this request.
                        synchronized (request) {
                            request.notify();
                            requestMap.remove(responseUuid);
                        }
                    } else {
                        // Timeouts are also checked whenever some other message reaches this
                        // global listener; a requester without traffic ends its own wait.
                        checkTimeouts();
                        logger.trace("Response listener received unrecognized message, ignoring. " + message);
                    }
                }
            }
        };
    }
    private volatile boolean terminated = false;
    /**
     * Maps an inner request type to its handler. One Responder may serve several types, but each
     * type has at most one Responder.
     */
    private final ConcurrentHashMap<MessageType, Responder> responders = new ConcurrentHashMap<>();

    public static interface Responder {

        public EllaTixMessage respondTo(EllaTixMessage message) throws Exception;
    }

    /**
     * Runs with the requestMap lock held by the response listener, so removing through the
     * iterator is guarded. Example: at now = 25000 the threshold is 15000, so a request created at
     * 14000 is disposed, its waiter is woken and it leaves the map, with 15000 + 10000 - 14000 =
     * 11000 ms logged.
     */
    private void checkTimeouts() {
        final long treshold = System.currentTimeMillis() - RESPONSE_TIMEOUT;
        final Iterator<Request> it = requestMap.values().iterator();
        while (it.hasNext()) {
            final Request request = it.next();
            if (request.creationTimestamp < treshold) {
                synchronized (request) {
                    if (!request.disposed.getAndSet(true)) {
                        logger.debug("Request timed out (" + (treshold + RESPONSE_TIMEOUT - request.creationTimestamp) + " ms): " + request);
                        request.notify();
                        it.remove();
                    }
                }
            }
        }
    }

    /**
     * Sets terminated under the map lock, so requestResponse cannot register afterwards. Woken
     * waiters see terminated, leave their loop and, having no response, end in a TimeoutException.
     */
    private void terminate() {
        synchronized (requestMap) {
            terminated = true;
            for (Request request : requestMap.values()) {
                synchronized (request) {
                    request.notify();
                }
            }
            requestMap.clear();
        }
        // Clearing under the responders lock after terminated is set means a concurrent
        // addResponder either sees terminated or has its entry cleared here.
        synchronized (responders) {
            responders.clear();
        }
    }
    /**
     * Pending requests keyed by request UUID. It is a plain HashMap, and every access here is
     * inside synchronized(requestMap).
     */
    private final HashMap<UUID, Request> requestMap = new HashMap<>();

    protected RequestResponseService init() {
        // The request listener is attached only for request carriers, while the response listener
        // receives all traffic.
        core.getConnector().attachMessageListener(requestListener, REQUEST_MESSAGE_TYPE);
        core.getConnector().attachGlobalMessageListener(responseListener);
        core.addCoreShutdownHook(new Runnable() {

            @Override
            public void run() {
                terminate();
            }
        });
        return this;
    }

    /**
     * All types are checked before any is registered, so a clash on one type adds none of them.
     * The clash reaches the caller as an IllegalArgumentException.
     */
    public void addResponder(Responder responder, MessageType... types) {
        synchronized (responders) {
            if (terminated) {
                logger.warn("Adding responder to a terminated Request-Response service. Ignoring. " + responder);
                return;
            }
            for (MessageType type : types) {
                if (responders.keySet().contains(type)) {
                    throw new IllegalArgumentException("Message type " + type + " already registered. Ignoring the new responder");
                }
            }
            for (MessageType type : types) {
                responders.put(type, responder);
            }
        }
    }

    public Responder getResponder(MessageType type) {
        synchronized (responders) {
            return responders.get(type);
        }
    }

    /**
     * Removes every type mapped to a responder equal to the given one and returns those types. The
     * set is empty when the responder was not registered.
     */
    public Set<MessageType> removeResponder(Responder responder) {
        synchronized (responders) {
            final HashSet<MessageType> ret = new HashSet<>();
            final Iterator<Map.Entry<MessageType, Responder>> it = responders.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<MessageType, Responder> entry = it.next();
                if (entry.getValue().equals(responder)) {
                    it.remove();
                    ret.add(entry.getKey());
                }
            }
            return ret;
        }
    }

    /**
     * Sends the message to targetNodeUuid and blocks up to RESPONSE_TIMEOUT for the reply. The
     * request's monitor is held from before registration until wait(), so a notify from a fast
     * reply cannot happen before this thread waits.
     */
    public EllaTixMessage requestResponse(EllaTixMessage message, UUID targetNodeUuid) throws TimeoutException, InterruptedException, RemoteException {
        final Request request = new Request(message);
        synchronized (request) {
            synchronized (requestMap) {
                if (terminated) {
                    throw new IllegalStateException("Request-response service terminated");
                }
                requestMap.put(request.requestUuid, request);
            }
            final EllaTixMessage requestCarrier = EllaTixMessage.newInstance(REQUEST_MESSAGE_TYPE, targetNodeUuid, request.requestUuid, message);
            core.getConnector().sendMessageToGroup(requestCarrier, GroupConnectorID.ALL_NODES);
            // Woken by the response listener, checkTimeouts or terminate; a spurious wakeup waits
            // on, and the wait ends by itself once the request is RESPONSE_TIMEOUT old.
            for (long left = RESPONSE_TIMEOUT; left > 0 && !request.disposed.get() && !terminated; left = request.creationTimestamp + RESPONSE_TIMEOUT - System.currentTimeMillis()) {
                // Example: a request created at 5000 and woken spuriously at 8000 waits again for
                // 5000 + 10000 - 8000 = 7000 ms.
                request.wait(left);
            }
        }
        // The requestMap lock is taken only after the request's monitor is released, in the
        // listener's order; a request that expired here is disposed and unregistered.
        synchronized (requestMap) {
            // When the listener or the sweep claimed the request first, they already removed it
            // from the map.
            if (!request.disposed.getAndSet(true)) {
                requestMap.remove(request.requestUuid);
            }
        }
        // An exception reply wins over a response. Having neither means timeout, termination or no
        // responder, and all three are reported as a TimeoutException.
        if (request.exception != null) {
            throw new RemoteException("Responder threw exception", request.exception);
        }
        if (request.response == null) {
            throw new TimeoutException("Response did not arrive within the limit");
        }
        return request.response;
    }

    /**
     * Demo against the local node with three cases. A normal reply, then a type with no responder
     * that times out after RESPONSE_TIMEOUT, then a responder that throws, caught here as a
     * RemoteException, which is an IOException.
     */
    public static void main(String[] args) throws IOException, InterruptedException, TimeoutException {
        final Core core = Main.startEllaTix();
        ellatix.tools.Main.startMessageListenerFrame(core, "All messages");

        final MessageType requestType = MessageType.createCustomMessageType("ReQUEST");
        final MessageType responseType = MessageType.createCustomMessageType("ReSPONSE", "String");
        final MessageType failRequestType = MessageType.createCustomMessageType("FailQUEST");

        final RequestResponseService rrs = getInstance(core);

        final RequestResponseService.Responder responder = new RequestResponseService.Responder() {

            @Override
            public EllaTixMessage respondTo(EllaTixMessage message) {
                System.out.println("Responding to request");
                return EllaTixMessage.newInstance(responseType, "This is a reply string");
            }
        };

        rrs.addResponder(responder, requestType);
        final EllaTixMessage request = EllaTixMessage.newInstance(requestType);
        final EllaTixMessage response = rrs.requestResponse(request, core.getLocalNode().getUuid());

        System.out.println("Received response \"" + response.content[0] + "\": " + response);

        final EllaTixMessage noResponseMessage = EllaTixMessage.newInstance(MessageType.createCustomMessageType("No response message"));

        try {
            final EllaTixMessage noResponseReply = rrs.requestResponse(noResponseMessage, core.getLocalNode().uuid);
            System.out.println("This statement cannot be reached, as there is no one to respond to our request.");
            System.out.println("By the way, the received message is " + noResponseReply);
        } catch (TimeoutException ex) {
            System.out.println("TimeoutException thrown while waiting for response: " + ex);
        }


        final RequestResponseService.Responder failResponder = new RequestResponseService.Responder() {

            @Override
            public EllaTixMessage respondTo(EllaTixMessage message) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };

        rrs.addResponder(failResponder, failRequestType);
        try {
            rrs.requestResponse(EllaTixMessage.newInstance(failRequestType), core.getLocalNode().uuid);
        } catch (IOException ex) {
            System.out.println("Request responder threw exception " + ex.toString());
            ex.printStackTrace(System.out);
        }

        core.stop();
        System.exit(0);

    }
}
