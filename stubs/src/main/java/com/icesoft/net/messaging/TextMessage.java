/*
 * Stand-in for the messaging library's TextMessage: a message whose body is a String.
 */
package com.icesoft.net.messaging;

import java.util.Map;

public class TextMessage extends Message {

    TextMessage(final Map<String, String> propertyMap, final String text) {
        super(propertyMap, text);
    }

    public String getText() {
        return (String) getBody();
    }
}
