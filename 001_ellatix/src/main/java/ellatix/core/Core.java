package ellatix.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.controllers.AppEvent;
import ellatix.core.controllers.AppEventListener;
import ellatix.core.controllers.AppStoppedEvent;
import ellatix.core.controllers.Controller;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.GroupConnectorID;
import ellatix.core.p2p.MessageListener;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.NetworkConnector;
import ellatix.core.plan.Plan;
import ellatix.core.plan.PlanElement;
import ellatix.core.utils.Tools;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * The runtime of a local node: it joins the universe, runs the applications
 * of the registered factories, applies the plans to them and announces the
 * node to the universe every {@value #HEARTBEAT_PERIOD} ms.
 */
public class Core implements Stopable {

    private static final Logger logger = Logger.getLogger(Core.class);

    /** Key of an application template naming the factory that starts it. */
    public static final String FACTORY_KEY = "factory";
    /** Node property mapping each factory name to the JSON text of its template. */
    public static final String TEMPLATES_PROPERTY = "templates";
    /**
     * Milliseconds from the end of one announcement to the start of the next.
     */
    static final long HEARTBEAT_PERIOD = 1500;

    private final ObjectNode config;
    private final NetworkNode configuredNode;
    private final NetworkConnector connector;
    private final Map<String, ApplicationFactory> factories = new ConcurrentHashMap<>();
    private final Map<String, String> templates = new ConcurrentHashMap<>();
    private final Map<UUID, Controller> controllers = new ConcurrentHashMap<>();
    private final Map<UUID, List<PlanElement>> appliedPatches = new HashMap<>();
    private final Map<String, Callable<Serializable>> propertyUpdaters = new ConcurrentHashMap<>();
    private final List<Runnable> shutdownHooks = new CopyOnWriteArrayList<>();
    /**
     * Guards currentPlan, appliedPatches and the applying of patches, so a starting application
     * and a new plan cannot miss each other.
     */
    private final Object planLock = new Object();
    /**
     * Serializes announcements so localNode and the sent messages follow the same order.
     */
    private final Object publishLock = new Object();
    private final AtomicBoolean stopped = new AtomicBoolean(false);
    private final ScheduledExecutorService heartbeat = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "Core heartbeat");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile Plan currentPlan = null;
    private volatile NetworkNode localNode;

    private Core(ObjectNode config, NetworkNode node, NetworkConnector connector) {
        this.config = config;
        this.configuredNode = node;
        this.localNode = node;
        this.connector = connector;
    }

    /**
     * Builds the local node from the configuration, joins the universe with the
     * connector made from the {@code connector} section, and announces the node.
     */
    public static Core startCore(ObjectNode config, ConnectorFactory connectorFactory) throws IOException {
        NetworkNode node = NetworkNode.fromConfig(config);
        final Core core = new Core(config, node, connectorFactory.newConnector(node.uuid, config.get("connector")));
        // Attached before joinUniverse so a plan sent right after joining is not missed;
        // content[0] must hold the Plan.
        core.connector.attachMessageListener(new MessageListener() {
            @Override
            public void onMessageArrived(EllaTixMessage message) {
                core.applyPlan((Plan) message.content[0]);
            }
        }, MessageType.NEW_PLAN_MESSAGE);
        core.connector.joinUniverse();
        // An initial delay of 0 announces the node at once; the single thread never runs two
        // announcements together.
        core.heartbeat.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                core.fireNodeUpdated();
            }
        }, 0, HEARTBEAT_PERIOD, TimeUnit.MILLISECONDS);
        // stop runs only once, so an explicit stop followed by this hook does no second shutdown.
        Runtime.getRuntime().addShutdownHook(new Thread("Core shutdown") {
            @Override
            public void run() {
                core.stop();
            }
        });
        logger.info("Core of node " + node.getName() + " started");
        return core;
    }

    public NetworkNode getLocalNode() {
        return localNode;
    }

    public NetworkConnector getConnector() {
        return connector;
    }

    /**
     * Registers the factory, configured from its section of the {@code factories}
     * configuration, and publishes its template in the {@value #TEMPLATES_PROPERTY} property.
     */
    public void addApplicationFactory(ApplicationFactory factory) {
        // path gives a missing node when there is no factories section, so get yields null and the
        // factory keeps its defaults.
        JsonNode section = config.path("factories").get(factory.getName());
        if (section instanceof ObjectNode) {
            factory.setConfiguration((ObjectNode) section);
        }
        factories.put(factory.getName(), factory);
        // Stored as JSON text for the node properties; the template names its factory under
        // FACTORY_KEY.
        templates.put(factory.getName(), Tools.asString(newApplicationTemplate(factory.getName())));
        fireNodeUpdated();
    }

    /**
     * @return the factory's template, naming the factory under {@value #FACTORY_KEY}
     * @throws IllegalArgumentException if no such factory is registered
     */
    public ObjectNode newApplicationTemplate(String factoryName) {
        ObjectNode template = getApplicationFactory(factoryName).newTemplate();
        template.put(FACTORY_KEY, factoryName);
        return template;
    }

    /**
     * @throws IllegalArgumentException if no such factory is registered
     */
    public ApplicationFactory getApplicationFactory(String factoryName) {
        // A null name is checked before the map lookup, since ConcurrentHashMap rejects null keys,
        // and reported like an unknown name.
        ApplicationFactory factory = factoryName == null ? null : factories.get(factoryName);
        if (factory == null) {
            throw new IllegalArgumentException("Unknown application factory " + factoryName);
        }
        return factory;
    }

    /**
     * Starts an application with the factory the configuration names under {@value #FACTORY_KEY}.
     */
    public MediaApplication startApplication(ObjectNode config) throws IOException {
        // A missing factory key gives null, which getApplicationFactory rejects.
        return startApplication(config, config.path(FACTORY_KEY).asText(null));
    }

    public MediaApplication startApplication(ObjectNode config, String factoryName) throws IOException {
        // Plans and controllers are keyed by the UUID the application reports, not the one passed
        // in.
        final Controller ctrl = getApplicationFactory(factoryName).startApplication(UUID.randomUUID(), config);
        final UUID appUuid = ctrl.getMediaApplication().getUuid();
        try {
            ctrl.runApplication(new AppEventListener() {
                @Override
                public void onApplicationEvent(AppEvent event) {
                    // remove gives null when stopApplication or stop already removed it, so the
                    // node is not announced twice.
                    if (event instanceof AppStoppedEvent && controllers.remove(appUuid) != null) {
                        fireNodeUpdated();
                    }
                }
            });
        } catch (IOException ex) {
            // A failed start is stopped and never registered.
            ctrl.stopApplication();
            throw ex;
        }
        // Under planLock, a plan arriving meanwhile either finds this controller or is already in
        // currentPlan and applied here.
        synchronized (planLock) {
            controllers.put(appUuid, ctrl);
            if (currentPlan != null) {
                // The plan must give a list, possibly empty, for every UUID, since applyPatch
                // calls equals on it.
                applyPatch(ctrl, currentPlan.get(appUuid));
            }
        }
        fireNodeUpdated();
        return ctrl.getMediaApplication();
    }

    /**
     * @return false if no such application runs on this node
     */
    public boolean stopApplication(UUID appUuid) {
        // Removed before stopping so the stop event's listener finds nothing and does not announce
        // again.
        Controller ctrl = controllers.remove(appUuid);
        if (ctrl == null) {
            return false;
        }
        ctrl.stopApplication();
        fireNodeUpdated();
        return true;
    }

    private void applyPlan(Plan plan) {
        synchronized (planLock) {
            // Kept so that applications started later get their part of this plan.
            currentPlan = plan;
            for (Controller ctrl : controllers.values()) {
                applyPatch(ctrl, plan.get(ctrl.getMediaApplication().getUuid()));
            }
        }
    }

    /**
     * Applies the patch unless it equals the last one applied to the controller, receiving ports
     * included (plan elements are equal whatever port they receive at). A patch that failed does
     * not count as applied, so the next plan applies it again.
     */
    private void applyPatch(Controller ctrl, List<PlanElement> patch) {
        UUID appUuid = ctrl.getMediaApplication().getUuid();
        List<PlanElement> last = appliedPatches.get(appUuid);
        // When nothing was applied yet, last is null, equals fails and receivingPorts(null) is
        // never reached. Patches equal except for ports [5004] and [5006] count as different and
        // are applied.
        if (patch.equals(last) && receivingPorts(patch).equals(receivingPorts(last))) {
            return;
        }
        appliedPatches.put(appUuid, patch);
        try {
            ctrl.applyPatch(patch);
        } catch (IOException | RuntimeException ex) {
            logger.error("Failed to apply patch " + patch + " to " + ctrl.getControllerName(), ex);
            appliedPatches.remove(appUuid);
        }
    }

    private static List<Integer> receivingPorts(List<PlanElement> patch) {
        List<Integer> ports = new ArrayList<>();
        for (PlanElement pe : patch) {
            ports.add(pe.receivingPort);
        }
        return ports;
    }

    public void addCoreShutdownHook(Runnable hook) {
        shutdownHooks.add(hook);
    }

    public void removeCoreShutdownHook(Runnable hook) {
        shutdownHooks.remove(hook);
    }

    /**
     * The updater is asked for the value of the node property each time the node is announced;
     * a null value leaves the property out.
     */
    public void addNodePropertyUpdater(String propertyName, Callable<Serializable> updater) {
        addNodePropertyUpdater(propertyName, updater, false);
    }

    /**
     * @param publishNow announce the node with the new property at once
     */
    public void addNodePropertyUpdater(String propertyName, Callable<Serializable> updater, boolean publishNow) {
        propertyUpdaters.put(propertyName, updater);
        if (publishNow) {
            fireNodeUpdated();
        }
    }

    public void removeNodePropertuyUpdater(String propertyName) {
        propertyUpdaters.remove(propertyName);
    }

    /**
     * Rebuilds the local node from the applications and properties, and announces it to the universe.
     */
    public void fireNodeUpdated() {
        // Once stop has begun, the node is not announced again.
        if (stopped.get()) {
            return;
        }
        synchronized (publishLock) {
            // Rebuilt from the configured properties each time. A null from an updater removes
            // even a configured value, and a removed updater's property returns to its configured
            // value or is dropped.
            Map<String, Serializable> properties = new HashMap<>(configuredNode.getProperties());
            for (Map.Entry<String, Callable<Serializable>> e : propertyUpdaters.entrySet()) {
                try {
                    Serializable value = e.getValue().call();
                    if (value == null) {
                        properties.remove(e.getKey());
                    } else {
                        properties.put(e.getKey(), value);
                    }
                } catch (Exception ex) {
                    logger.warn("Node property updater of " + e.getKey() + " failed", ex);
                }
            }
            if (!templates.isEmpty()) {
                // Copied so that later factory registrations do not change a node already sent.
                properties.put(TEMPLATES_PROPERTY, new HashMap<>(templates));
            }
            List<MediaApplication> apps = new ArrayList<>();
            for (Controller ctrl : controllers.values()) {
                apps.add(ctrl.getMediaApplication());
            }
            // A new node object each time, so readers of getLocalNode always see a whole snapshot.
            localNode = new NetworkNode(configuredNode.uuid, configuredNode.getName(), configuredNode.getDescription(),
                    configuredNode.getInterfaces(), apps, properties);
            connector.sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NODE_UPDATE_MESSAGE, localNode), GroupConnectorID.ALL_NODES);
        }
    }

    /**
     * Runs the shutdown hooks, stops the applications, announces the leaving and leaves the universe.
     */
    @Override
    public void stop() {
        // getAndSet lets only the first caller stop, even when the shutdown hook and another
        // thread call at once.
        if (stopped.getAndSet(true)) {
            return;
        }
        logger.info("Stopping core of node " + configuredNode.getName());
        // Stopped first so no heartbeat announces the node between the hooks and the leaving
        // message.
        heartbeat.shutdownNow();
        for (Runnable hook : new ArrayList<>(shutdownHooks)) {
            try {
                hook.run();
            } catch (RuntimeException ex) {
                logger.warn("Core shutdown hook failed", ex);
            }
        }
        // Their stop events find them still registered and call fireNodeUpdated, which returns at
        // once because stopped is set.
        for (Controller ctrl : controllers.values()) {
            ctrl.stopApplication();
        }
        controllers.clear();
        // localNode is the last snapshot announced, so it still lists the applications just
        // stopped.
        connector.sendMessageToGroup(EllaTixMessage.newInstance(MessageType.NODE_LEAVING_MESSAGE, localNode), GroupConnectorID.ALL_NODES);
        connector.leaveUniverse();
    }
}
