/*
 * Stand-in for the push framework's ServletContextConfiguration: setting NAME is the context
 * init parameter "prefix.NAME", else the system property "prefix.NAME".
 */
package org.icepush.servlet;

import javax.servlet.ServletContext;

import org.icepush.Configuration;
import org.icepush.ConfigurationException;

public class ServletContextConfiguration extends Configuration {

    private final String prefix;
    private final ServletContext servletContext;

    public ServletContextConfiguration(final String prefix, final ServletContext servletContext) {
        this.prefix = prefix;
        this.servletContext = servletContext;
    }

    public String getAttribute(final String name) throws ConfigurationException {
        final String _name = prefix + "." + name;
        String _value = servletContext.getInitParameter(_name);
        if (_value == null) {
            _value = System.getProperty(_name);
        }
        if (_value == null) {
            throw new ConfigurationException("Setting '" + _name + "' is not set.");
        }
        return _value;
    }
}
