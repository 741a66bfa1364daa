/*
 * Stand-in for the messaging library's Properties: the extra string properties of a message.
 */
package com.icesoft.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Properties {

    private final Map<String, String> stringPropertyMap = new LinkedHashMap<String, String>();

    public void setStringProperty(final String name, final String value) {
        stringPropertyMap.put(name, value);
    }

    public String getStringProperty(final String name) {
        return stringPropertyMap.get(name);
    }

    public Set<String> getStringPropertyNames() {
        return stringPropertyMap.keySet();
    }
}
