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
import com.icesoft.push.ProductInfo;
import com.icesoft.util.Properties;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepush.Configuration;
import org.icepush.LocalPushGroupManager;
import org.icepush.PushConfiguration;
import org.icepush.PushContext;
import org.icepush.PushGroupManager;

public class PushMessageService extends DefaultMessageService {

    private static final Logger LOGGER =
            Logger.getLogger(PushMessageService.class.getName());

    //Enterprise Push Server messages
    public static final String ANNOUNCEMENT_MESSAGE_TYPE = "Announcement";
    public static final String HELLO_MESSAGE_TYPE = "Hello";
    public static final String ACKNOWLEDGE_MESSAGE_TYPE = "Acknowledge";

    //ICEPush messages
    public static final String ADD_GROUP_MEMBER_MESSAGE_TYPE =
            "AddGroupMember";
    public static final String CLEAR_PENDING_NOTIFICATIONS_MESSAGE_TYPE =
            "ClearPendingNotifications";
    public static final String PUSH_MESSAGE_TYPE = "Push";
    public static final String PUSH_ID_TOUCHED_MESSAGE_TYPE = "PushIDTouched";
    public static final String REMOVE_GROUP_MEMBER_MESSAGE_TYPE =
            "RemoveGroupMember";

    private static final String PRODUCT_MESSAGE =
            ProductInfo.PRODUCT + "," +
            ProductInfo.PRIMARY + "," +
            ProductInfo.SECONDARY + "," +
            ProductInfo.TERTIARY + "," +
            ProductInfo.RELEASE_TYPE + "," +
            ProductInfo.BUILD_NO + "," +
            ProductInfo.REVISION;

    private static String HOST_ADDRESS;

    private final MessageHandler announcementMessageHandler;
    private final MessageHandler helloMessageHandler;
    private final MessageHandler addGroupMemberMessageHandler;
    private final MessageHandler clearPendingNotificationsMessageHandler;
    private final MessageHandler pushMessageHandler;
    private final MessageHandler pushIdTouchedMessageHandler;
    private final MessageHandler removeGroupMemberMessageHandler;

    public PushMessageService(
            final PushContext pushContext,
            final MessageServiceClient messageServiceClient,
            final ScheduledThreadPoolExecutor executor,
            final Configuration configuration,
            final boolean retryOnFail,
            final PushGroupManager pushGroupManager) {
        super(messageServiceClient, executor, configuration, retryOnFail);
        try {
            HOST_ADDRESS = InetAddress.getLocalHost().
                    getHostAddress();
        } catch (UnknownHostException e) {
            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE,
                           "An error occurred while trying to get the local " +
                           "host.", e);
            }
            HOST_ADDRESS = null;
        }
        announcementMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                                new Equal(new Identifier("message_type"),
                                          new StringLiteral(
                                                  ANNOUNCEMENT_MESSAGE_TYPE)),
                                new NotEqual(new Identifier("source_nodeAddress"),
                                             new StringLiteral(HOST_ADDRESS)))
                )
        ) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                }

                Properties messageProperties = new Properties();
                messageProperties.setStringProperty(
                        "destination_servletContextPath",
                        message.getStringProperty(
                                "source_servletContextPath"));

                Map groupMap = pushGroupManager.getGroupMap();
                String groupName;
                String[] pushIDs;
                for (Iterator groupNames = groupMap.keySet().iterator();
                     groupNames.hasNext();) {
                    groupName = (String) groupNames.next();
                    pushIDs = (String[]) groupMap.get(groupName);
                    for (int i = 0, length = pushIDs.length; i < length; i++) {
                        getMessageServiceClient().publish(
                                groupName + "," + pushIDs[i], messageProperties,
                                ADD_GROUP_MEMBER_MESSAGE_TYPE);
                    }
                }
            }
        };
        helloMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                                  new StringLiteral(
                                          HELLO_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    Properties messageProperties = new Properties();
                    messageProperties.setStringProperty(
                            "destination_servletContextPath",
                            message.getStringProperty(
                                    "source_servletContextPath"));
                    getMessageServiceClient().publish(PRODUCT_MESSAGE,
                                                      messageProperties,
                                                      "Acknowledge");
                }
            }
        };
        addGroupMemberMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                                new Equal(new Identifier("message_type"),
                                          new StringLiteral(
                                                  ADD_GROUP_MEMBER_MESSAGE_TYPE)),
                                new Container(
                                        new Or(
                                                new IsNull(new Identifier("destination_nodeAddress")),
                                                new Equal(new Identifier("destination_nodeAddress"),
                                                          new StringLiteral(HOST_ADDRESS))))))) {
            public void handle(final Message message) {
                if (message != null && message instanceof ObjectMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    MessagePayload messagePayload =
                            (MessagePayload) ((ObjectMessage) message).
                                    getObject();
                    pushContext.addGroupMember(messagePayload.getGroupName(),
                                               messagePayload.getPushId());
                }
            }
        };
        clearPendingNotificationsMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                                  new StringLiteral(
                                          CLEAR_PENDING_NOTIFICATIONS_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof ObjectMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    MessagePayload messagePayload =
                            (MessagePayload) ((ObjectMessage) message).
                                    getObject();
                    pushGroupManager.clearPendingNotifications(
                            messagePayload.getPushIdList());
                }
            }
        };
        pushMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                                  new StringLiteral(
                                          PUSH_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof ObjectMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    MessagePayload messagePayload =
                            (MessagePayload) ((ObjectMessage) message).
                                    getObject();
                    PushConfiguration pushConfiguration =
                            messagePayload.getPushConfiguration();
                    if (pushConfiguration == null) {
                        pushContext.push(messagePayload.getGroupName());
                    } else {
                        pushContext.push(messagePayload.getGroupName(),
                                         pushConfiguration);
                    }
                }
            }
        };
        pushIdTouchedMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new And(
                                new Equal(new Identifier("message_type"),
                                          new StringLiteral(
                                                  PUSH_ID_TOUCHED_MESSAGE_TYPE)),
                                new NotEqual(new Identifier("source_nodeAddress"),
                                             new StringLiteral(HOST_ADDRESS)))
                )
        ) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    StringTokenizer tokens =
                            new StringTokenizer(
                                    ((TextMessage) message).getText(), ","
                            );
                    ((LocalPushGroupManager) pushGroupManager).touchPushID(
                            tokens.nextToken(),
                            Long.valueOf(tokens.nextToken())
                    );
                }
            }
        };
        removeGroupMemberMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                                  new StringLiteral(
                                          REMOVE_GROUP_MEMBER_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof ObjectMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    MessagePayload messagePayload =
                            (MessagePayload) ((ObjectMessage) message).
                                    getObject();
                    pushContext.removeGroupMember(messagePayload.getGroupName(),
                                                  messagePayload.getPushId());
                }
            }
        };
    }

    protected void setUpMessageServiceClient()
            throws MessageServiceException {
        MessageServiceClient messageServiceClient =
                getMessageServiceClient();
        messageServiceClient.subscribe(
                new MessageSelector(
                        new Or(
                                announcementMessageHandler.getMessageSelector().
                                        getExpression(),
                                helloMessageHandler.
                                        getMessageSelector().getExpression(),
                                addGroupMemberMessageHandler.
                                        getMessageSelector().getExpression(),
                                clearPendingNotificationsMessageHandler.
                                        getMessageSelector().getExpression(),
                                pushMessageHandler.getMessageSelector().
                                        getExpression(),
                                pushIdTouchedMessageHandler.
                                        getMessageSelector().getExpression(),
                                removeGroupMemberMessageHandler.
                                        getMessageSelector().getExpression())
                )
        );
        messageServiceClient.addMessageHandlers(
                announcementMessageHandler,
                helloMessageHandler,
                addGroupMemberMessageHandler,
                clearPendingNotificationsMessageHandler,
                pushMessageHandler,
                pushIdTouchedMessageHandler,
                removeGroupMemberMessageHandler
        );

        Properties messageProperties = new Properties();
        messageServiceClient.publishNow(PRODUCT_MESSAGE,
                                        messageProperties,
                                        ANNOUNCEMENT_MESSAGE_TYPE);
    }

    protected void tearDownMessageServiceClient()
            throws MessageServiceException {
        getMessageServiceClient().removeMessageHandlers(
                removeGroupMemberMessageHandler,
                pushIdTouchedMessageHandler,
                pushMessageHandler,
                clearPendingNotificationsMessageHandler,
                addGroupMemberMessageHandler,
                helloMessageHandler,
                announcementMessageHandler);
        getMessageServiceClient().unsubscribe();
    }

}
