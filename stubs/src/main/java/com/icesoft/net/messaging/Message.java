/*
 * Stand-in for the messaging library's Message: a received message's properties and body.
 */
package com.icesoft.net.messaging;

import java.util.Map;

public class Message {

    private final Map<String, String> propertyMap;
    private final Object body;

    Message(final Map<String, String> propertyMap, final Object body) {
        this.propertyMap = propertyMap;
        this.body = body;
    }

    public String getStringProperty(final String name) {
        return propertyMap.get(name);
    }

    Object getBody() {
        return body;
    }

    public String toString() {
        return getClass().getSimpleName() + "[type: '" + getStringProperty("message_type")
                + "', properties: " + propertyMap + ", body: '" + body + "']";
    }
}
