/*
 * Stand-in for the push framework's PushConfiguration: attributes that go along with a push.
 */
package org.icepush;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class PushConfiguration implements Serializable {

    private final Map<String, Object> attributes = new HashMap<String, Object>();

    public PushConfiguration() {
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public String toString() {
        return "PushConfiguration" + attributes;
    }
}
