package com.icesoft.push.messaging;

import com.icesoft.net.messaging.AbstractMessageHandler;
import com.icesoft.net.messaging.DefaultMessageService;
import com.icesoft.net.messaging.Message;
import com.icesoft.net.messaging.MessageHandler;
import com.icesoft.net.messaging.MessageSelector;
import com.icesoft.net.messaging.MessageServiceClient;
import com.icesoft.net.messaging.MessageServiceException;
import com.icesoft.net.messaging.TextMessage;
import com.icesoft.net.messaging.expression.Equal;
import com.icesoft.net.messaging.expression.Identifier;
import com.icesoft.net.messaging.expression.Or;
import com.icesoft.net.messaging.expression.StringLiteral;
import com.icesoft.push.ProductInfo;
import com.icesoft.util.Properties;

import java.util.EventListener;
import java.util.EventObject;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.Configuration;

public class CoreMessageService extends DefaultMessageService {

    public static interface EPSListener extends EventListener {
        public void detected(EPSEvent epsEvent);
    }

    public static class EPSEvent extends EventObject {
        public EPSEvent(Object source) {
            super(source);
        }
    }

    private static final Logger LOGGER =
            Logger.getLogger(CoreMessageService.class.getName());

    private static final String ANNOUNCEMENT_MESSAGE_TYPE = "Announcement";
    private static final String ACKNOWLEDGE_MESSAGE_TYPE = "Acknowledge";

    private final ReentrantLock handshakeLock = new ReentrantLock();
    private final Condition handshakeDone = handshakeLock.newCondition();

    private final MessageHandler announcementMessageHandler;
    private final MessageHandler acknowledgeMessageHandler;

    public CoreMessageService(
            final MessageServiceClient messageServiceClient,
            final ScheduledThreadPoolExecutor executor,
            final Configuration configuration, final boolean retryOnFail,
            final ServletContext servletContext,
            final EPSListener epsListener) {
        super(messageServiceClient, executor, configuration, retryOnFail);
        announcementMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                                  new StringLiteral(
                                          ANNOUNCEMENT_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    String text = ((TextMessage) message).getText();
                    int begin = 0;
                    int end = text.indexOf(",");
                    if (end != -1) {
                        String product = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String primary = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String secondary = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String tertiary = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String releaseType = text.substring(
                                begin, end);
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, "Enterprise Push " +
                                    "Server detected: \"" + product + " " +
                                    primary + "." + secondary + "." +
                                    tertiary +
                                    (releaseType.length() == 0 ? releaseType :
                                            " " + releaseType) + "\"");
                        }
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            if (!primary.equals("x") &&
                                    !ProductInfo.PRIMARY.equals("x") &&
                                    (!primary.equals(ProductInfo.PRIMARY) ||
                                            !secondary.equals(
                                                    ProductInfo.SECONDARY) ||
                                            !tertiary.equals(
                                                    ProductInfo.TERTIARY))) {
                                LOGGER.log(Level.WARNING,
                                           "ICEPush / Enterprise Push Server " +
                                           "version mismatch! - Using \"" +
                                           ProductInfo.PRODUCT + " " +
                                           ProductInfo.PRIMARY + "." +
                                           ProductInfo.SECONDARY + "." +
                                           ProductInfo.TERTIARY + "\" " +
                                           "with \"" + product + " " +
                                           primary + "." + secondary + "." +
                                           tertiary + "\" " +
                                           "is not recommended.");
                            }
                        }

                        servletContext.setAttribute(
                                "contextPath",
                                message.getStringProperty(
                                        "source_servletContextPath"));

                        epsListener.detected(
                                new EPSEvent(
                                        CoreMessageService.this));
                    }
                }
            }
        };
        acknowledgeMessageHandler = new AbstractMessageHandler(
                new MessageSelector(
                        new Equal(new Identifier("message_type"),
                                  new StringLiteral(
                                          ACKNOWLEDGE_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE,
                                   "Handling message:\r\n\r\n" + message);
                    }
                    String text = ((TextMessage) message).getText();
                    int begin = 0;
                    int end = text.indexOf(",");
                    if (end != -1) {
                        String product = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String primary = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String secondary = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String tertiary = text.substring(
                                begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        String releaseType = text.substring(
                                begin, end);
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(Level.INFO, "Enterprise Push " +
                                    "Server detected: \"" + product + " " +
                                    primary + "." + secondary + "." +
                                    tertiary +
                                    (releaseType.length() == 0 ? releaseType :
                                            " " + releaseType) + "\"");
                        }
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            if (!primary.equals("x") &&
                                    !ProductInfo.PRIMARY.equals("x") &&
                                    (!primary.equals(ProductInfo.PRIMARY) ||
                                            !secondary.equals(
                                                    ProductInfo.SECONDARY) ||
                                            !tertiary.equals(
                                                    ProductInfo.TERTIARY))) {
                                LOGGER.log(Level.WARNING,
                                           "ICEPush / Enterprise Push Server " +
                                           "version mismatch! - Using \"" +
                                           ProductInfo.PRODUCT + " " +
                                           ProductInfo.PRIMARY + "." +
                                           ProductInfo.SECONDARY + "." +
                                           ProductInfo.TERTIARY + "\" " +
                                           "with \"" + product + " " +
                                           primary + "." + secondary + "." +
                                           tertiary + "\" " +
                                           "is not recommended.");
                            }
                        }

                        servletContext.setAttribute(
                                "contextPath", message.getStringProperty(
                                "source_servletContextPath"));

                        getMessageServiceClient().
                                removeMessageHandler(this);

                        handshakeLock.lock();
                        try {
                            handshakeDone.signal();
                        } finally {
                            handshakeLock.unlock();
                        }

                        epsListener.detected(
                                new EPSEvent(
                                        CoreMessageService.this));
                    }
                }
            }
        };
    }

    protected void setUpMessageServiceClient()
            throws MessageServiceException {
        MessageServiceClient messageServiceClient =
                getMessageServiceClient();
        try {
            messageServiceClient.subscribe(
                    new MessageSelector(
                            new Or(announcementMessageHandler.
                                    getMessageSelector().getExpression(),
                                    acknowledgeMessageHandler.
                                            getMessageSelector().getExpression())
                    )
            );
            messageServiceClient.addMessageHandlers(
                    announcementMessageHandler,
                    acknowledgeMessageHandler);
            messageServiceClient.start();

            Properties messageProperties = new Properties();
            messageProperties.setStringProperty(
                    "destination_servletContextPath", "eps");

            handshakeLock.lock();
            try {
                messageServiceClient.publish(
                        "", messageProperties, "Hello");
                // wait up to 3 seconds for the Acknowledge handler to signal
                handshakeDone.await(
                        3, TimeUnit.SECONDS);
            } catch (InterruptedException ignore) {
                LOGGER.log(Level.WARNING,
                           "Interrupted while waiting for set up to finish.",
                           ignore);
            } finally {
                handshakeLock.unlock();
            }
        } catch (MessageServiceException messageServiceException) {
            try {
                messageServiceClient.stop();
            } catch (MessageServiceException ignore) {
            }
            try {
                tearDownMessageServiceClient();
            } catch (MessageServiceException ignore) {
            }
            throw messageServiceException;
        }
    }

    protected void tearDownMessageServiceClient()
            throws MessageServiceException {
        MessageServiceClient messageServiceClient =
                getMessageServiceClient();
        messageServiceClient.removeMessageHandlers(
                acknowledgeMessageHandler);
        messageServiceClient.removeMessageHandlers(
                announcementMessageHandler);
        messageServiceClient.unsubscribe();
    }

}
