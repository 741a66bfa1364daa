/*
 * Stand-in for the push framework's Configuration: named settings read by the
 * push server, the poll application and the messaging stand-in.
 */
package org.icepush;

public abstract class Configuration {

    public abstract String getAttribute(final String name) throws ConfigurationException;

    public int getAttributeAsInteger(final String name) throws ConfigurationException {
        final String _value = getAttribute(name);
        try {
            return Integer.parseInt(_value.trim());
        } catch (final NumberFormatException exception) {
            throw new ConfigurationException("Setting '" + name + "' is not an integer: '" + _value + "'");
        }
    }

    public int getAttributeAsInteger(final String name, final int defaultValue) {
        try {
            return getAttributeAsInteger(name);
        } catch (final ConfigurationException exception) {
            return defaultValue;
        }
    }

    public long getAttributeAsLong(final String name, final long defaultValue) {
        try {
            return Long.parseLong(getAttribute(name).trim());
        } catch (final ConfigurationException exception) {
            return defaultValue;
        } catch (final NumberFormatException exception) {
            return defaultValue;
        }
    }
}
