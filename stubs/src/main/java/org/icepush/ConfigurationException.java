/*
 * Stand-in for the push framework's ConfigurationException: a setting is absent or malformed.
 */
package org.icepush;

public class ConfigurationException extends Exception {

    public ConfigurationException(final String message) {
        super(message);
    }
}
