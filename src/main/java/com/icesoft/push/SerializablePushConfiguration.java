/*
 * Copies a PushConfiguration's attributes into a new configuration that is itself Serializable, so
 * it can be carried in a message payload. Only attribute values that implement Serializable are
 * kept; others are skipped and, at FINE level, logged.
 */
package com.icesoft.push;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepush.PushConfiguration;

public class SerializablePushConfiguration extends PushConfiguration
        implements Serializable {
    private static final Logger LOGGER =
            Logger.getLogger(SerializablePushConfiguration.class.getName());

    public SerializablePushConfiguration(
            final PushConfiguration pushConfiguration) {
        // A null argument yields an empty configuration.
        if (pushConfiguration != null) {
            Set<Map.Entry<String, Object>> _attributeEntrySet =
                    pushConfiguration.getAttributes().entrySet();
            for (Map.Entry<String, Object> _attributeEntry :
                    _attributeEntrySet) {
                // A null value fails instanceof, so null-valued attributes are dropped too.
                if (_attributeEntry.getValue() instanceof Serializable) {
                    getAttributes()
                            .put(_attributeEntry.getKey(),
                                    _attributeEntry.getValue());
                } else if (LOGGER.isLoggable(Level.FINE)) {
                    LOGGER.log(Level.FINE, "Ignoring attribute with name '" +
                            _attributeEntry.getKey() + "' and value '" +
                            _attributeEntry.getValue() +
                            "' as it is not serializable.");
                }
            }
        }
    }
}
