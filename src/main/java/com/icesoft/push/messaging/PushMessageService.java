/*
 * Connects this push server node to the messaging network of its peers: it builds one handler per
 * message type, subscribes to all of them with a single selector, and has each handler act on the
 * node's local push group manager, push context or status manager, or answer the sender. The local
 * push group manager is looked up once in the constructor, so it must already be stored in
 * PushInternalContext under PushGroupManager's class name before the service is built.
 * setUpMessageServiceClient subscribes, registers the handlers and then announces the node;
 * tearDownMessageServiceClient removes the handlers in the reverse order and unsubscribes. The
 * selectors of Announcement, PushIDTouched, Status and Shutdown drop messages whose
 * source_nodeAddress equals this host's address.
 */
package com.icesoft.push.messaging;

import com.icesoft.net.messaging.AbstractMessageHandler;
import com.icesoft.net.messaging.DefaultMessageService;
import com.icesoft.net.messaging.Message;
import com.icesoft.net.messaging.MessageHandler;
import com.icesoft.net.messaging.MessageSelector;
import com.icesoft.net.messaging.MessageServiceClient;
import com.icesoft.net.messaging.MessageServiceException;
import com.icesoft.net.messaging.ObjectMessage;
import com.icesoft.net.messaging.TextMessage;
import com.icesoft.net.messaging.expression.And;
import com.icesoft.net.messaging.expression.Container;
import com.icesoft.net.messaging.expression.Equal;
import com.icesoft.net.messaging.expression.Identifier;
import com.icesoft.net.messaging.expression.IsNull;
import com.icesoft.net.messaging.expression.NotEqual;
import com.icesoft.net.messaging.expression.Or;
import com.icesoft.net.messaging.expression.StringLiteral;
import com.icesoft.push.LocalPushGroupManager;
import com.icesoft.push.ProductInfo;
import com.icesoft.push.PushID;
import com.icesoft.push.SerializablePushConfiguration;
import com.icesoft.push.StatusManager;
import com.icesoft.util.Properties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepush.Configuration;
import org.icepush.PushConfiguration;
import org.icepush.PushContext;
import org.icepush.PushGroupManager;
import org.icepush.PushInternalContext;

public class PushMessageService extends DefaultMessageService {
	
	private static final Logger LOGGER = Logger.getLogger(PushMessageService.class.getName());
	
	public static final String ANNOUNCEMENT_MESSAGE_TYPE = "Announcement";
	public static final String HELLO_MESSAGE_TYPE = "Hello";
	public static final String ACKNOWLEDGE_MESSAGE_TYPE = "Acknowledge";
	public static final String ADD_GROUP_MEMBER_MESSAGE_TYPE = "AddGroupMember";
	public static final String CLEAR_PENDING_NOTIFICATIONS_MESSAGE_TYPE = "ClearPendingNotifications";
	public static final String PUSH_MESSAGE_TYPE = "Push";
	public static final String PUSH_ID_TOUCHED_MESSAGE_TYPE = "PushIDTouched";
	public static final String BACK_OFF_MESSAGE_TYPE = "BackOff";
	public static final String REMOVE_GROUP_MEMBER_MESSAGE_TYPE = "RemoveGroupMember";
	public static final String STATUS_MESSAGE_TYPE = "Status";
    public static final String SHUTDOWN_MESSAGE_TYPE = "Shutdown";
	/**
	 * Comma-separated product fields in ProductInfo's order; with its values this reads
	 * "Enterprise Push Server,1,0,0,,1,1", where the empty release type leaves two commas side by
	 * side. It is the body of both the Announcement and the Acknowledge messages.
	 */
	private static final String PRODUCT_MESSAGE = ProductInfo.PRODUCT + ","
	        + ProductInfo.PRIMARY + "," + ProductInfo.SECONDARY + ","
	        + ProductInfo.TERTIARY + "," + ProductInfo.RELEASE_TYPE + ","
	        + ProductInfo.BUILD_NO + "," + ProductInfo.REVISION;
	/**
	 * This host's IP address text, resolved once when the class loads; the selectors below compare
	 * source_nodeAddress and destination_nodeAddress with it.
	 */
	private static String HOST_ADDRESS;
	
	static {
	    try {
			HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
		}
	    catch(final UnknownHostException exception) {
			if (LOGGER.isLoggable(Level.SEVERE)) {
				LOGGER.log(
				    Level.SEVERE, "An error occurred while trying to get the local host.",
				    exception);
			}
			
			// The error is logged and the address left null, so the class still finishes loading.
			HOST_ADDRESS = null;
		}
    }
	
	/**
	 * Each handler pairs a MessageSelector with its handle method; they are built once in the
	 * constructor and the same instances are registered in setUp and removed in tearDown.
	 */
	private final MessageHandler announcementMessageHandler;
	private final MessageHandler helloMessageHandler;
	private final MessageHandler addGroupMemberMessageHandler;
	private final MessageHandler clearPendingNotificationsMessageHandler;
	private final MessageHandler pushMessageHandler;
	private final MessageHandler pushIdTouchedMessageHandler;
	private final MessageHandler backOffMessageHandler;
	private final MessageHandler removeGroupMemberMessageHandler;
	private final MessageHandler statusMessageHandler;
    private final MessageHandler shutdownMessageHandler;

    /**
     * The client, executor, configuration and retryOnFail flag go unchanged to
     * DefaultMessageService; the rest of the constructor only builds the handlers.
     */
    public PushMessageService(
	    final PushContext pushContext, final MessageServiceClient messageServiceClient,
        final ScheduledThreadPoolExecutor scheduledThreadPoolExecutor,
        final Configuration configuration, final boolean retryOnFail) {
        super(
	        messageServiceClient, scheduledThreadPoolExecutor, configuration, retryOnFail);
        // The cast needs the registered manager to be this package's LocalPushGroupManager; the
        // handlers below capture this one reference.
        final LocalPushGroupManager localPushGroupManager =
	        (LocalPushGroupManager) PushInternalContext.getInstance().getAttribute(
	            PushGroupManager.class.getName());
        // When another node announces itself, this node replays its memberships to it: every push
        // ID of every local group is sent back as an AddGroupMember message.
        this.announcementMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                            new Equal(new Identifier("message_type"),
                                new StringLiteral(ANNOUNCEMENT_MESSAGE_TYPE)),
                            new NotEqual(new Identifier("source_nodeAddress"),
                                new StringLiteral(HOST_ADDRESS))))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof TextMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				// The reply's destination_servletContextPath is the sender's
				// source_servletContextPath, so the reply is aimed at the announcing context.
				final Properties messageProperties = new Properties();
				messageProperties.setStringProperty(
					"destination_servletContextPath",
					message.getStringProperty("source_servletContextPath"));
				final Map<String,String[]> groupMap =
					localPushGroupManager.getGroupPushIDsMap();
				// One message is published per group and push ID pair; groups a=[p1, p2] and
				// b=[p1] give three messages.
				for (final String groupName : groupMap.keySet()) {
					final String[] pushIDs = groupMap.get(groupName);
					for (final String pushIDString : pushIDs) {
						// The cast relies on the manager creating this package's PushID through
						// newPushID; the payload carries the whole PushID object, not just its
						// string.
						final PushID pushID = (PushID) localPushGroupManager.getPushID(pushIDString);
						final PushConfiguration pushConfiguration = new PushConfiguration();
						final MessagePayload messagePayload = new MessagePayload();
						messagePayload.setGroupName(groupName);
						messagePayload.setPushID(pushID);
						messagePayload.setPushConfiguration(
							new SerializablePushConfiguration(pushConfiguration));
						getMessageServiceClient().publish(
							messagePayload, messageProperties, ADD_GROUP_MEMBER_MESSAGE_TYPE);
					}
				}
			}
		};
        // Any Hello, with no check of its source, is answered with an Acknowledge carrying
        // PRODUCT_MESSAGE, addressed to the sender's servlet context path.
        this.helloMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                            new StringLiteral(HELLO_MESSAGE_TYPE)))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof TextMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				final Properties messageProperties = new Properties();
				messageProperties.setStringProperty(
					"destination_servletContextPath",
					message.getStringProperty("source_servletContextPath"));
				getMessageServiceClient().publish(
					PRODUCT_MESSAGE, messageProperties, ACKNOWLEDGE_MESSAGE_TYPE);
			}
		};
        // Accepted when the message names no destination node, or names this host's address as the
        // destination.
        this.addGroupMemberMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                            new Equal(new Identifier("message_type"),
                                new StringLiteral(ADD_GROUP_MEMBER_MESSAGE_TYPE)),
                            new Container(new Or(new IsNull(
                                            new Identifier("destination_nodeAddress")), new Equal(
                                            new Identifier("destination_nodeAddress"),
                                            new StringLiteral(HOST_ADDRESS))))))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof ObjectMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				final MessagePayload messagePayload =
					(MessagePayload) ((ObjectMessage) message).getObject();
				final PushID pushID = messagePayload.getPushID();
				// A payload with only the push ID string takes the string form of addMember; one
				// with a full PushID, as announcement replies carry, takes the override that
				// registers the PushID and its browser if absent and starts the stored PushID's
				// expiry timeout.
				if (pushID == null) {
					localPushGroupManager.addMember(
						messagePayload.getGroupName(), messagePayload.getPushIDString());
				}
				else {
					localPushGroupManager.addMember(messagePayload.getGroupName(), pushID);
				}
			}
		};
        // The payload's push ID set is handed to the manager as it arrived.
        this.clearPendingNotificationsMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                            new StringLiteral(CLEAR_PENDING_NOTIFICATIONS_MESSAGE_TYPE)))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof ObjectMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				final MessagePayload messagePayload =
					(MessagePayload) ((ObjectMessage) message).getObject();
				localPushGroupManager.clearPendingNotifications(
					messagePayload.getPushIDSet());
			}
		};
        // Pushes the named group on this node's push context.
        this.pushMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                            new StringLiteral(PUSH_MESSAGE_TYPE)))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof ObjectMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				final MessagePayload messagePayload =
					(MessagePayload) ((ObjectMessage) message).getObject();
				final PushConfiguration pushConfiguration = messagePayload.getPushConfiguration();
				// With no configuration in the payload the plain push is used; otherwise the
				// configuration goes along with it.
				if (pushConfiguration == null) {
					pushContext.push(messagePayload.getGroupName());
				}
				else {
					pushContext.push(messagePayload.getGroupName(), pushConfiguration);
				}
			}
		};
        // Another node reports that a push ID was touched; this node applies the same touch to its
        // own manager.
        this.pushIdTouchedMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                            new Equal(new Identifier("message_type"),
                                new StringLiteral(PUSH_ID_TOUCHED_MESSAGE_TYPE)),
                            new NotEqual(new Identifier("source_nodeAddress"),
                                new StringLiteral(HOST_ADDRESS))))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof TextMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				// The text is "pushID,number", so "abc,42" touches push ID "abc" with 42; a text
				// with fewer than two tokens makes nextToken throw, and a non-numeric second token
				// makes Long.valueOf throw.
				final StringTokenizer tokens =
					new StringTokenizer(((TextMessage) message).getText(), ",");
				localPushGroupManager.touchPushID(
					tokens.nextToken(), Long.valueOf(tokens.nextToken()));
			}
		};
        // Tells the push context to back off the payload's browser for the payload's delay; an
        // unset delay stays 0.
        this.backOffMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                            new StringLiteral(BACK_OFF_MESSAGE_TYPE)))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof ObjectMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				final MessagePayload messagePayload =
					(MessagePayload) ((ObjectMessage) message).getObject();
				pushContext.backOff(
					messagePayload.getBrowserID(), messagePayload.getDelay());
			}
		};
        // Unlike AddGroupMember, removal goes through the push context, using the push ID string
        // rather than a PushID object.
        this.removeGroupMemberMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                            new StringLiteral(REMOVE_GROUP_MEMBER_MESSAGE_TYPE)))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof ObjectMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				final MessagePayload messagePayload =
					(MessagePayload) ((ObjectMessage) message).getObject();
				pushContext.removeGroupMember(
					messagePayload.getGroupName(), messagePayload.getPushIDString());
			}
		};
        // Status reports from other nodes are passed on with the sender's address, UUID, timestamp
        // and browser map.
        this.statusMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                            new Equal(new Identifier("message_type"),
                                new StringLiteral(STATUS_MESSAGE_TYPE)),
                            new NotEqual(new Identifier("source_nodeAddress"),
                                new StringLiteral(HOST_ADDRESS))))) {
			public void handle(final Message message) {
				if (message == null || !(message instanceof ObjectMessage)) {
					return;
				}
				if (LOGGER.isLoggable(Level.FINE)) {
					LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
				}
				// The StatusManager is looked up in PushInternalContext on each message, so it
				// need not exist when the service is built.
				final MessagePayload messagePayload =
					(MessagePayload) ((ObjectMessage) message).getObject();
				((StatusManager) PushInternalContext.getInstance().
					getAttribute(StatusManager.class.getName())).handleStatus(
					message.getStringProperty("source_nodeAddress"), messagePayload.getUUID(),
					messagePayload.getTimestamp(), messagePayload.getBrowserMap());
			}
		};
        // Another node's shutdown is reported to the StatusManager by that node's UUID alone.
        this.shutdownMessageHandler = new AbstractMessageHandler(
            new MessageSelector(
                new And(
                    new Equal(new Identifier("message_type"),
                        new StringLiteral(SHUTDOWN_MESSAGE_TYPE)),
                    new NotEqual(
                        new Identifier("source_nodeAddress"),
                        new StringLiteral(HOST_ADDRESS))))) {
            public void handle(final Message message) {
                if (message == null || !(message instanceof ObjectMessage)) {
                    return;
                }
                if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
                }
                final MessagePayload messagePayload =
                    (MessagePayload) ((ObjectMessage) message).getObject();
                ((StatusManager) PushInternalContext.getInstance().
                    getAttribute(StatusManager.class.getName())).handleShutdown(
                    messagePayload.getUUID());
            }
        };
    }

    /**
     * Order matters: the handlers are registered before the Announcement goes out, so
     * AddGroupMember replies from peers find a handler ready for them.
     */
    protected void setUpMessageServiceClient()
	        throws MessageServiceException {
		final MessageServiceClient messageServiceClient = getMessageServiceClient();
		// The subscription is the Or of the ten handlers' selector expressions; a new handler must
		// be added here, to addMessageHandlers and to tearDownMessageServiceClient, or its
		// messages are never received or dispatched.
		messageServiceClient.subscribe(
			new MessageSelector(
				new Or(announcementMessageHandler.getMessageSelector().getExpression(),
					helloMessageHandler.getMessageSelector().getExpression(),
					addGroupMemberMessageHandler.getMessageSelector().getExpression(),
					clearPendingNotificationsMessageHandler.getMessageSelector().getExpression(),
					pushMessageHandler.getMessageSelector().getExpression(),
					pushIdTouchedMessageHandler.getMessageSelector().getExpression(),
					backOffMessageHandler.getMessageSelector().getExpression(),
					removeGroupMemberMessageHandler.getMessageSelector().getExpression(),
					statusMessageHandler.getMessageSelector().getExpression(),
                    shutdownMessageHandler.getMessageSelector().getExpression()
				)));
		messageServiceClient.addMessageHandlers(
				announcementMessageHandler,
				helloMessageHandler,
				addGroupMemberMessageHandler,
				clearPendingNotificationsMessageHandler,
				pushMessageHandler,
				pushIdTouchedMessageHandler,
				backOffMessageHandler,
				removeGroupMemberMessageHandler,
				statusMessageHandler,
                shutdownMessageHandler);
		// No destination property is set, so the Announcement is not aimed at one context; the
		// Announcement selectors of nodes at this host's address drop it.
		final Properties messageProperties = new Properties();
		messageServiceClient.publishNow(
			PRODUCT_MESSAGE, messageProperties, PushMessageService.ANNOUNCEMENT_MESSAGE_TYPE);
	}
	
	/**
	 * Handlers are removed in the reverse of their registration order, and only then is the
	 * subscription dropped.
	 */
	protected void tearDownMessageServiceClient()
	        throws MessageServiceException {
		getMessageServiceClient().removeMessageHandlers(
			shutdownMessageHandler,
			statusMessageHandler,
			removeGroupMemberMessageHandler,
			backOffMessageHandler,
			pushIdTouchedMessageHandler,
			pushMessageHandler,
			clearPendingNotificationsMessageHandler,
			addGroupMemberMessageHandler,
			helloMessageHandler,
			announcementMessageHandler);
		getMessageServiceClient().unsubscribe();
	}
}
