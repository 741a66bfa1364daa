/*
 * Stand-in for the messaging library's JMS adapter, handing the transport to ActiveMQ. Settings
 * (context parameter, else system property):
 *   com.icesoft.net.messaging.jms.brokerURL  default vm://localhost?broker.persistent=false&broker.useJmx=false
 *   com.icesoft.net.messaging.jms.topicName  default icepush
 */
package com.icesoft.net.messaging.jms;

import java.util.Arrays;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.Topic;
import javax.servlet.ServletContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.icepush.Configuration;
import org.icepush.ConfigurationException;
import org.icepush.servlet.ServletContextConfiguration;

public class JMSAdapter {

    private final String brokerURL;
    private final String topicName;

    public JMSAdapter(final ServletContext servletContext) {
        final Configuration _configuration =
                new ServletContextConfiguration("com.icesoft.net.messaging.jms", servletContext);
        brokerURL = getAttribute(_configuration, "brokerURL", "vm://localhost?broker.persistent=false&broker.useJmx=false");
        topicName = getAttribute(_configuration, "topicName", "icepush");
    }

    public Connection createConnection() throws JMSException {
        final ActiveMQConnectionFactory _connectionFactory = new ActiveMQConnectionFactory(brokerURL);
        _connectionFactory.setTrustedPackages(Arrays.asList("java.lang", "java.util", "com.icesoft", "org.icepush"));
        return _connectionFactory.createConnection();
    }

    public Topic getTopic(final Session session) throws JMSException {
        return session.createTopic(topicName);
    }

    public String toString() {
        return "JMSAdapter[brokerURL: '" + brokerURL + "', topicName: '" + topicName + "']";
    }

    private static String getAttribute(final Configuration configuration, final String name, final String defaultValue) {
        try {
            return configuration.getAttribute(name);
        } catch (final ConfigurationException exception) {
            return defaultValue;
        }
    }
}
