/*
 * Stand-in for the messaging library's DefaultMessageService: the life cycle of a message
 * service over its client; publish goes through the executor, publishNow at once.
 */
package com.icesoft.net.messaging;

import com.icesoft.util.Properties;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepush.Configuration;

public abstract class DefaultMessageService {

    private static final Logger LOGGER = Logger.getLogger(DefaultMessageService.class.getName());

    private final MessageServiceClient messageServiceClient;
    private final ScheduledThreadPoolExecutor executor;

    public DefaultMessageService(
            final MessageServiceClient messageServiceClient, final ScheduledThreadPoolExecutor executor,
            final Configuration configuration, final boolean retryOnFail) {
        this.messageServiceClient = messageServiceClient;
        this.executor = executor;
    }

    protected abstract void setUpMessageServiceClient() throws MessageServiceException;

    protected abstract void tearDownMessageServiceClient() throws MessageServiceException;

    public MessageServiceClient getMessageServiceClient() {
        return messageServiceClient;
    }

    public boolean setUpNow() {
        try {
            setUpMessageServiceClient();
            return true;
        } catch (final MessageServiceException exception) {
            LOGGER.log(Level.WARNING, "Unable to set up the message service.", exception);
            return false;
        }
    }

    public void start() {
        try {
            messageServiceClient.start();
        } catch (final MessageServiceException exception) {
            LOGGER.log(Level.WARNING, "Unable to start the message service.", exception);
        }
    }

    public void stop() {
        try {
            messageServiceClient.stop();
        } catch (final MessageServiceException exception) {
            LOGGER.log(Level.WARNING, "Unable to stop the message service.", exception);
        }
    }

    public void tearDownNow() {
        try {
            tearDownMessageServiceClient();
        } catch (final MessageServiceException exception) {
            LOGGER.log(Level.WARNING, "Unable to tear down the message service.", exception);
        }
    }

    public void close() {
        messageServiceClient.close();
    }

    public void publish(final Object message, final String messageType) {
        publish(message, new Properties(), messageType);
    }

    public void publish(final Object message, final Properties messageProperties, final String messageType) {
        executor.execute(new Runnable() {
            public void run() {
                messageServiceClient.publishNow(message, messageProperties, messageType);
            }
        });
    }

    public void publishNow(final Object message, final String messageType) {
        publishNow(message, new Properties(), messageType);
    }

    public void publishNow(final Object message, final Properties messageProperties, final String messageType) {
        messageServiceClient.publishNow(message, messageProperties, messageType);
    }
}
