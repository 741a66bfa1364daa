/*
 * Stand-in for the messaging library's ObjectMessage: a message whose body is a Serializable.
 */
package com.icesoft.net.messaging;

import java.io.Serializable;
import java.util.Map;

public class ObjectMessage extends Message {

    ObjectMessage(final Map<String, String> propertyMap, final Serializable object) {
        super(propertyMap, object);
    }

    public Serializable getObject() {
        return (Serializable) getBody();
    }
}
