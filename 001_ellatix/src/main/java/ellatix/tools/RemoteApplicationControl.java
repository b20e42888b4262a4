package ellatix.tools;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.Core;
import ellatix.core.NetworkNode;
import ellatix.core.mediaApplications.MediaApplication;
import ellatix.core.p2p.EllaTixMessage;
import ellatix.core.p2p.MessageType;
import ellatix.core.p2p.RequestResponseService;
import ellatix.core.utils.SerializableObjectNode;
import ellatix.gui.Definitions;
import ellatix.gui.applications.FactoryOptions;
import ellatix.ultragrid.UltraGridApplicationFactory;

import java.rmi.RemoteException;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * Starts and stops applications on other nodes through the {@link RequestResponseService}. A node
 * answers such requests, and the GUI's requests for factory options, only once {@link #enable}
 * has been called there.
 */
public class RemoteApplicationControl {

	private static final Logger logger = Logger.getLogger(RemoteApplicationControl.class);

	/** Content: [application config (ObjectNode)]; answered by START_RESPONSE. */
	public static final MessageType START_REQUEST = MessageType.createCustomMessageType("Start application request", "Application config");
	/** Content: [started MediaApplication]. */
	public static final MessageType START_RESPONSE = MessageType.createCustomMessageType("Start application response", "Application");
	/** Content: [UUID of the application]; answered by STOP_RESPONSE. */
	public static final MessageType STOP_REQUEST = MessageType.createCustomMessageType("Stop application request", "Application UUID");
	/** Content: [Boolean, false if no such application ran]. */
	public static final MessageType STOP_RESPONSE = MessageType.createCustomMessageType("Stop application response", "Stopped");

	/**
	 * Registers the responders of this node; later calls do nothing.
	 */
	public static synchronized void enable(final Core core) {
		final RequestResponseService rrs = RequestResponseService.getInstance(core);
		// The three responders are always added together, so one lookup tells whether this node is
		// enabled. Because the method is synchronized, two concurrent calls cannot both register
		// them.
		if (rrs.getResponder(START_REQUEST) != null) {
			return;
		}
		rrs.addResponder(new RequestResponseService.Responder() {
			@Override
			public EllaTixMessage respondTo(EllaTixMessage message) throws Exception {
				logger.info("Starting application on remote request: " + message.content[0]);
				// Any exception from startApplication leaves the responder; per the contract of
				// startRemoteApplicationAndWait, the requester sees a failed start as a
				// RemoteException.
				return EllaTixMessage.newInstance(START_RESPONSE, core.startApplication((ObjectNode) message.content[0]));
			}
		}, START_REQUEST);
		rrs.addResponder(new RequestResponseService.Responder() {
			@Override
			public EllaTixMessage respondTo(EllaTixMessage message) {
				logger.info("Stopping application " + message.content[0] + " on remote request");
				return EllaTixMessage.newInstance(STOP_RESPONSE, core.stopApplication((UUID) message.content[0]));
			}
		}, STOP_REQUEST);
		rrs.addResponder(new RequestResponseService.Responder() {
			@Override
			public EllaTixMessage respondTo(EllaTixMessage message) {
				String factoryName = (String) message.content[0];
				ObjectNode template = core.newApplicationTemplate(factoryName);
				// Only the consumer factory name gets consumer presets; any other name, including
				// an unknown one, gets producer presets.
				ObjectNode presets = Definitions.CONSUMER_FACTORY_NAME.equals(factoryName)
						? Definitions.getDummyConsumerPresets(template) : Definitions.getDummyProducerPresets(template);
				// The cast requires the named factory to be an UltraGridApplicationFactory; any
				// other type throws ClassCastException out of the responder.
				UltraGridApplicationFactory factory = (UltraGridApplicationFactory) core.getApplicationFactory(factoryName);
				return EllaTixMessage.newInstance(Definitions.FACTORY_OPTIONS_RESPONSE,
						new FactoryOptions(template, presets, factory.readCapabilities(template)));
			}
		}, Definitions.FACTORY_OPTIONS_REQUEST);
	}

	/**
	 * Starts an application on the node, which picks the factory named by the config's "factory" key.
	 *
	 * @throws TimeoutException if the node does not answer in time (remote control not enabled there)
	 * @throws RemoteException if starting failed on the node; the cause tells why
	 */
	public static MediaApplication startRemoteApplicationAndWait(Core core, NetworkNode node, ObjectNode config) throws TimeoutException, InterruptedException, RemoteException {
		// A null config is sent as null rather than wrapped.
		EllaTixMessage request = EllaTixMessage.newInstance(START_REQUEST, config == null ? null : new SerializableObjectNode(config));
		// The request goes to the node's UUID; the first content item of the START_RESPONSE is the
		// started application.
		return (MediaApplication) RequestResponseService.getInstance(core).requestResponse(request, node.uuid).content[0];
	}

	/**
	 * @return false if the application did not run on the node
	 */
	public static Boolean stopRemoteApplicationAndWait(Core core, NetworkNode node, MediaApplication app) throws TimeoutException, InterruptedException, RemoteException {
		EllaTixMessage request = EllaTixMessage.newInstance(STOP_REQUEST, app.getUuid());
		// Returned boxed, as the STOP responder sent it; the cast passes a null item through
		// unchanged.
		return (Boolean) RequestResponseService.getInstance(core).requestResponse(request, node.uuid).content[0];
	}

	/**
	 * Asks the node to stop the application without waiting; a failure is only logged.
	 */
	public static void stopRemoteApplication(final Core core, final NetworkNode node, final MediaApplication app) {
		// Each call starts a thread, so the caller never waits for the answer or its timeout.
		new Thread("Stopping " + app.getName() + " at " + node.getName()) {
			@Override
			public void run() {
				try {
					stopRemoteApplicationAndWait(core, node, app);
				} catch (TimeoutException | InterruptedException | RemoteException ex) {
					logger.warn("Failed to stop application " + app.getName() + " at " + node.getName(), ex);
				}
			}
		}.start();
	}
}
