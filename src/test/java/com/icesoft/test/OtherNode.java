package com.icesoft.test;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;

/**
 * Another node of the cluster on the in-JVM broker, over plain JMS: it publishes with its own
 * source address and records every message on the topic.
 */
public class OtherNode {
    public static final String ADDRESS = "other-node";

    private final Connection connection;
    private final Session session;
    private final MessageProducer producer;
    private final List<Message> messageList = new ArrayList<Message>();

    public OtherNode() throws JMSException {
        final ActiveMQConnectionFactory _connectionFactory =
            new ActiveMQConnectionFactory("vm://localhost?broker.persistent=false&broker.useJmx=false");
        _connectionFactory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.icesoft", "org.icepush"));
        connection = _connectionFactory.createConnection();
        final Session _consumerSession = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        _consumerSession.createConsumer(_consumerSession.createTopic("icepush")).setMessageListener(
            new MessageListener() {
                public void onMessage(final Message message) {
                    synchronized (messageList) {
                        messageList.add(message);
                        messageList.notifyAll();
                    }
                }
            });
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        producer = session.createProducer(session.createTopic("icepush"));
        connection.start();
    }

    /**
     * Publishes a String as a text message, anything else as an object message, with the
     * properties given as name, value, ... after the source ones.
     */
    public void publish(final Serializable body, final String type, final String... properties) throws JMSException {
        final Message _message = body instanceof String
            ? session.createTextMessage((String) body) : session.createObjectMessage(body);
        _message.setStringProperty("message_type", type);
        _message.setStringProperty("source_nodeAddress", ADDRESS);
        _message.setStringProperty("source_servletContextPath", "/other");
        for (int i = 0; i < properties.length; i += 2) {
            _message.setStringProperty(properties[i], properties[i + 1]);
        }
        producer.send(_message);
    }

    /**
     * Waits up to the timeout for the count of messages of the type and returns those seen.
     */
    public List<Message> await(final String type, final int count, final long timeout) throws Exception {
        final long _end = System.currentTimeMillis() + timeout;
        synchronized (messageList) {
            while (true) {
                final List<Message> _messageList = new ArrayList<Message>();
                for (final Message _message : messageList) {
                    if (type.equals(_message.getStringProperty("message_type"))) {
                        _messageList.add(_message);
                    }
                }
                final long _left = _end - System.currentTimeMillis();
                if (_messageList.size() >= count || _left <= 0) {
                    return _messageList;
                }
                messageList.wait(_left);
            }
        }
    }

    public void close() throws JMSException {
        connection.close();
    }
}
