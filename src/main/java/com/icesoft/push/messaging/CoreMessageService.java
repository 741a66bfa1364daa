/*
 * Sets up a message service client to exchange a handshake with a peer server and to react when
 * that peer makes itself known. Set-up subscribes to announcement and acknowledgement messages,
 * registers one handler for each type, starts the client, publishes a "Hello" message and then
 * waits up to three seconds on a condition. Both handlers parse version text from the message, log
 * it, warn on a version mismatch, store the sender's context path in the servlet context and call
 * the EPSListener. The acknowledge handler also removes itself and signals the condition, which
 * handshakeLock guards for both threads; tear-down removes both handlers and unsubscribes.
 */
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
    /**
     * Called by both handlers after the peer's version has been logged and the context path
     * stored; the event's source is this service.
     */
    public interface EPSListener extends EventListener {
        void detected(final EPSEvent event);
    }

    public static class EPSEvent extends EventObject {
        public EPSEvent(final Object source) {
            super(source);
        }
    }

    private static final Logger LOGGER =
        Logger.getLogger(CoreMessageService.class.getName());

    /**
     * Values of the message_type property that select each handler; the subscription made in
     * set-up is the OR of both.
     */
    private static final String ANNOUNCEMENT_MESSAGE_TYPE = "Announcement";
    private static final String ACKNOWLEDGE_MESSAGE_TYPE = "Acknowledge";

    /**
     * handshakeDone is awaited by the set-up thread and signalled by the acknowledge handler. Both
     * sides hold handshakeLock, so a signal cannot slip in between publishing and waiting.
     */
    private final ReentrantLock handshakeLock = new ReentrantLock();
    private final Condition handshakeDone = handshakeLock.newCondition();

    private final MessageHandler announcementMessageHandler;
    private final MessageHandler acknowledgeMessageHandler;

    /**
     * Only builds the two handlers; nothing is subscribed or sent until setUpMessageServiceClient
     * runs. servletContext and epsListener are captured by the handlers and used for each matching
     * message, so neither may be null.
     */
    public CoreMessageService(
        final MessageServiceClient messageServiceClient,
        final ScheduledThreadPoolExecutor executor,
        final Configuration configuration,
        final boolean retryOnFail,
        final ServletContext servletContext,
        final EPSListener epsListener) {
        super(messageServiceClient, executor, configuration, retryOnFail);

        announcementMessageHandler = new AbstractMessageHandler(
            new MessageSelector(
                new Equal(
                    new Identifier("message_type"),
                    new StringLiteral(ANNOUNCEMENT_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
                    }
                    String text = ((TextMessage)message).getText();
                    int begin = 0;
                    // Fields are cut between successive commas in this order: product, primary,
                    // secondary, tertiary and release type, and each one needs a comma after it.
                    // For "P,4,0,0,," the cuts give "P", "4", "0", "0" and an empty release type.
                    // Text without any comma is skipped.
                    int end = text.indexOf(",");
                    if (end != -1) {
                        final String esProduct = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esPrimary = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esSecondary = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esTertiary = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esReleaseType = text.substring(begin, end);

                        // An empty release type is appended without its leading space, so the
                        // example above logs "P 4.0.0".
                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(
                                Level.INFO,
                                "Enterprise Push Server detected: \"" +
                                esProduct + " " +
                                esPrimary + "." + esSecondary + "." + esTertiary +
                                (esReleaseType.length() == 0 ? esReleaseType : " " + esReleaseType) +
                                "\"");
                        }
                        // Warns only when neither side reports "x" as its primary value and any of
                        // primary, secondary or tertiary differs; the release type is not
                        // compared.
                        if (LOGGER.isLoggable(Level.WARNING) &&
                            !esPrimary.equals("x") && !ProductInfo.PRIMARY.equals("x") &&
                            (!esPrimary.equals(ProductInfo.PRIMARY) ||
                             !esSecondary.equals(ProductInfo.SECONDARY) ||
                             !esTertiary.equals(ProductInfo.TERTIARY))) {
                            LOGGER.log(
                                Level.WARNING,
                                "ICEPush / Enterprise Push Server version mismatch! - " +
                                "Using \"" + ProductInfo.PRODUCT + " " +
                                ProductInfo.PRIMARY + "." + ProductInfo.SECONDARY + "." +
                                ProductInfo.TERTIARY +
                                "\" with \"" + esProduct + " " +
                                esPrimary + "." + esSecondary + "." + esTertiary +
                                "\" is not recommended.");
                        }

                        // Records the sender's context path from the message property; each later
                        // announcement or acknowledgement overwrites it.
                        servletContext.setAttribute(
                            "contextPath",
                            message.getStringProperty("source_servletContextPath"));

                        epsListener.detected(new EPSEvent(CoreMessageService.this));
                    }
                }
            }
        };
        // Does the same parsing, logging and context-path update as the announcement handler,
        // followed by the handshake steps below.
        acknowledgeMessageHandler = new AbstractMessageHandler(
            new MessageSelector(
                new Equal(
                    new Identifier("message_type"),
                    new StringLiteral(ACKNOWLEDGE_MESSAGE_TYPE)))) {
            public void handle(final Message message) {
                if (message != null && message instanceof TextMessage) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Handling message:\r\n\r\n" + message);
                    }
                    String text = ((TextMessage)message).getText();
                    int begin = 0;
                    int end = text.indexOf(",");
                    if (end != -1) {
                        final String esProduct = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esPrimary = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esSecondary = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esTertiary = text.substring(begin, end);
                        begin = end + 1;
                        end = text.indexOf(",", begin);
                        final String esReleaseType = text.substring(begin, end);

                        if (LOGGER.isLoggable(Level.INFO)) {
                            LOGGER.log(
                                Level.INFO,
                                "Enterprise Push Server detected: \"" +
                                esProduct + " " +
                                esPrimary + "." + esSecondary + "." + esTertiary +
                                (esReleaseType.length() == 0 ? esReleaseType : " " + esReleaseType) +
                                "\"");
                        }
                        if (LOGGER.isLoggable(Level.WARNING) &&
                            !esPrimary.equals("x") && !ProductInfo.PRIMARY.equals("x") &&
                            (!esPrimary.equals(ProductInfo.PRIMARY) ||
                             !esSecondary.equals(ProductInfo.SECONDARY) ||
                             !esTertiary.equals(ProductInfo.TERTIARY))) {
                            LOGGER.log(
                                Level.WARNING,
                                "ICEPush / Enterprise Push Server version mismatch! - " +
                                "Using \"" + ProductInfo.PRODUCT + " " +
                                ProductInfo.PRIMARY + "." + ProductInfo.SECONDARY + "." +
                                ProductInfo.TERTIARY +
                                "\" with \"" + esProduct + " " +
                                esPrimary + "." + esSecondary + "." + esTertiary +
                                "\" is not recommended.");
                        }

                        servletContext.setAttribute(
                            "contextPath",
                            message.getStringProperty("source_servletContextPath"));

                        // Deregisters itself from the client before signalling, so the handshake
                        // is completed by the first acknowledgement.
                        getMessageServiceClient().removeMessageHandler(this);

                        // Taking the lock blocks until the set-up thread is inside await, which
                        // releases it. If that wait has already timed out, the signal wakes no
                        // one.
                        handshakeLock.lock();
                        try {
                            handshakeDone.signal();
                        } finally {
                            handshakeLock.unlock();
                        }

                        epsListener.detected(new EPSEvent(CoreMessageService.this));
                    }
                }
            }
        };
    }

    /**
     * Rethrows the client's MessageServiceException after stopping and tearing down the client; a
     * missing acknowledgement or an interrupt does not count as an error here.
     */
    protected void setUpMessageServiceClient() throws MessageServiceException {
        final MessageServiceClient messageServiceClient = getMessageServiceClient();
        try {
            // Subscribes once with the OR of both handler selectors; the handlers are added and
            // the client is started only afterwards.
            messageServiceClient.subscribe(
                new MessageSelector(
                    new Or(
                        announcementMessageHandler.getMessageSelector().getExpression(),
                        acknowledgeMessageHandler.getMessageSelector().getExpression())));
            messageServiceClient.addMessageHandlers(
                announcementMessageHandler, acknowledgeMessageHandler);
            messageServiceClient.start();

            final Properties messageProperties = new Properties();
            // Addresses the Hello to the context path "eps"; the reply is expected as an
            // Acknowledge message.
            messageProperties.setStringProperty("destination_servletContextPath", "eps");

            // The lock is held across publish and await, so an acknowledgement that is handled at
            // once still has to wait until this thread is waiting before it can signal.
            handshakeLock.lock();
            try {
                messageServiceClient.publish("", messageProperties, "Hello");
                // Set-up returns normally after an acknowledgement or after three seconds,
                // whichever comes first.
                handshakeDone.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException exception) {
                // An interrupt ends the wait early and is only logged.
                LOGGER.log(Level.WARNING, "Interrupted while waiting for set up to finish.", exception);
            } finally {
                handshakeLock.unlock();
            }
        } catch (MessageServiceException exception) {
            // Stop silently
            try {
                // Clean-up failures are swallowed so that the exception from set-up is the one
                // rethrown.
                messageServiceClient.stop();
            } catch (MessageServiceException ignore) {}
            // Tear down silently
            try {
                tearDownMessageServiceClient();
            } catch (MessageServiceException ignore) {}

            throw exception;
        }
    }

    /**
     * Undoes set-up by removing the handlers before dropping the subscription. Set-up's failure
     * path also calls it, where the handlers may never have been added.
     */
    protected void tearDownMessageServiceClient() throws MessageServiceException {
        final MessageServiceClient messageServiceClient = getMessageServiceClient();
        messageServiceClient.removeMessageHandlers(acknowledgeMessageHandler);
        messageServiceClient.removeMessageHandlers(announcementMessageHandler);
        messageServiceClient.unsubscribe();
    }
}
