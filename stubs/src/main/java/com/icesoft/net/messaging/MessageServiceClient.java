/*
 * Stand-in for the messaging library's MessageServiceClient over JMS (ActiveMQ): one consumer
 * session that hands each received message to every handler whose selector matches it (decided
 * by ActiveMQ's own selector parser), and one producer session for publishing.
 */
package com.icesoft.net.messaging;

import com.icesoft.net.messaging.jms.JMSAdapter;
import com.icesoft.util.Properties;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.servlet.ServletContext;

import org.apache.activemq.command.ActiveMQMessage;
import org.apache.activemq.filter.BooleanExpression;
import org.apache.activemq.filter.MessageEvaluationContext;
import org.apache.activemq.selector.SelectorParser;

public class MessageServiceClient {

    /**
     * Marks a message service that administers its client.
     */
    public interface Administrator {
    }

    private static final Logger LOGGER = Logger.getLogger(MessageServiceClient.class.getName());

    private static String HOST_ADDRESS;

    static {
        try {
            HOST_ADDRESS = InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException exception) {
            LOGGER.log(Level.SEVERE, "An error occurred while trying to get the local host.", exception);
            HOST_ADDRESS = null;
        }
    }

    private final String name;
    private final JMSAdapter jmsAdapter;
    private final ServletContext servletContext;
    private final List<MessageHandler> messageHandlerList = new CopyOnWriteArrayList<MessageHandler>();
    private final Map<String, BooleanExpression> selectorMap = new ConcurrentHashMap<String, BooleanExpression>();

    private final Object connectionLock = new Object();
    private final Object producerLock = new Object();

    private volatile Connection connection;
    private Session consumerSession;
    private MessageConsumer consumer;
    private Session producerSession;
    private MessageProducer producer;

    public MessageServiceClient(final String name, final JMSAdapter jmsAdapter, final ServletContext servletContext) {
        this.name = name;
        this.jmsAdapter = jmsAdapter;
        this.servletContext = servletContext;
    }

    public void addMessageHandlers(final MessageHandler... messageHandlers) {
        for (final MessageHandler _messageHandler : messageHandlers) {
            messageHandlerList.add(_messageHandler);
        }
    }

    public void removeMessageHandler(final MessageHandler messageHandler) {
        messageHandlerList.remove(messageHandler);
    }

    public void removeMessageHandlers(final MessageHandler... messageHandlers) {
        for (final MessageHandler _messageHandler : messageHandlers) {
            removeMessageHandler(_messageHandler);
        }
    }

    public void subscribe(final MessageSelector messageSelector) throws MessageServiceException {
        try {
            consumerSession = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
            consumer = consumerSession.createConsumer(
                    jmsAdapter.getTopic(consumerSession), messageSelector.toString());
            consumer.setMessageListener(new MessageListener() {
                public void onMessage(final javax.jms.Message message) {
                    dispatch(message);
                }
            });
        } catch (final JMSException exception) {
            throw new MessageServiceException(name + ": unable to subscribe through " + jmsAdapter, exception);
        }
    }

    public void unsubscribe() throws MessageServiceException {
        try {
            if (consumerSession != null) {
                consumerSession.close();
            }
        } catch (final JMSException exception) {
            throw new MessageServiceException(name + ": unable to unsubscribe", exception);
        } finally {
            consumerSession = null;
            consumer = null;
        }
    }

    public void start() throws MessageServiceException {
        try {
            getConnection().start();
        } catch (final JMSException exception) {
            throw new MessageServiceException(name + ": unable to start", exception);
        }
    }

    public void stop() throws MessageServiceException {
        try {
            if (connection != null) {
                connection.stop();
            }
        } catch (final JMSException exception) {
            throw new MessageServiceException(name + ": unable to stop", exception);
        }
    }

    public void close() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (final JMSException exception) {
            LOGGER.log(Level.WARNING, name + ": unable to close the connection.", exception);
        } finally {
            synchronized (producerLock) {
                connection = null;
                consumerSession = null;
                consumer = null;
                producerSession = null;
                producer = null;
            }
        }
    }

    public void publish(final Object message, final Properties messageProperties, final String messageType) {
        publishNow(message, messageProperties, messageType);
    }

    /**
     * Stamps the message with its type and source, then the given properties, and sends it: a
     * String as a text message, any other Serializable as an object message.
     */
    public void publishNow(final Object message, final Properties messageProperties, final String messageType) {
        synchronized (producerLock) {
            send(message, messageProperties, messageType);
        }
    }

    private void send(final Object message, final Properties messageProperties, final String messageType) {
        try {
            if (producer == null) {
                producerSession = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
                producer = producerSession.createProducer(jmsAdapter.getTopic(producerSession));
            }
            final javax.jms.Message _message = message instanceof String
                    ? producerSession.createTextMessage((String) message)
                    : producerSession.createObjectMessage((Serializable) message);
            _message.setStringProperty("message_type", messageType);
            _message.setStringProperty("source_nodeAddress", HOST_ADDRESS);
            _message.setStringProperty("source_servletContextPath", servletContext.getContextPath());
            for (final String _name : messageProperties.getStringPropertyNames()) {
                _message.setStringProperty(_name, messageProperties.getStringProperty(_name));
            }
            producer.send(_message);
        } catch (final JMSException exception) {
            LOGGER.log(Level.WARNING, name + ": unable to publish a '" + messageType + "' message.", exception);
        }
    }

    private Connection getConnection() throws JMSException {
        synchronized (connectionLock) {
            if (connection == null) {
                connection = jmsAdapter.createConnection();
            }
            return connection;
        }
    }

    private void dispatch(final javax.jms.Message jmsMessage) {
        try {
            final Map<String, String> _propertyMap = new LinkedHashMap<String, String>();
            for (final Enumeration<?> _names = jmsMessage.getPropertyNames(); _names.hasMoreElements(); ) {
                final String _name = (String) _names.nextElement();
                _propertyMap.put(_name, jmsMessage.getStringProperty(_name));
            }
            final Message _message = jmsMessage instanceof javax.jms.TextMessage
                    ? new TextMessage(_propertyMap, ((javax.jms.TextMessage) jmsMessage).getText())
                    : new ObjectMessage(_propertyMap, ((javax.jms.ObjectMessage) jmsMessage).getObject());
            final MessageEvaluationContext _context = new MessageEvaluationContext();
            _context.setMessageReference((ActiveMQMessage) jmsMessage);
            for (final MessageHandler _messageHandler : messageHandlerList) {
                if (getSelector(_messageHandler).matches(_context)) {
                    try {
                        _messageHandler.handle(_message);
                    } catch (final RuntimeException exception) {
                        LOGGER.log(Level.WARNING, name + ": handler failed on " + _message, exception);
                    }
                }
            }
        } catch (final JMSException exception) {
            LOGGER.log(Level.WARNING, name + ": unable to read a received message.", exception);
        }
    }

    private BooleanExpression getSelector(final MessageHandler messageHandler) throws JMSException {
        final String _selector = messageHandler.getMessageSelector().toString();
        BooleanExpression _expression = selectorMap.get(_selector);
        if (_expression == null) {
            _expression = SelectorParser.parse(_selector);
            selectorMap.put(_selector, _expression);
        }
        return _expression;
    }
}
