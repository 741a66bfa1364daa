/*
 * Stand-in for the push framework's PushInternalContext: one attribute registry per JVM.
 */
package org.icepush;

import java.util.concurrent.ConcurrentHashMap;

public class PushInternalContext {

    private static final PushInternalContext INSTANCE = new PushInternalContext();

    private final ConcurrentHashMap<String, Object> attributeMap = new ConcurrentHashMap<String, Object>();

    public static PushInternalContext getInstance() {
        return INSTANCE;
    }

    public Object getAttribute(final String name) {
        return attributeMap.get(name);
    }

    public void setAttribute(final String name, final Object value) {
        if (value == null) {
            attributeMap.remove(name);
        } else {
            attributeMap.put(name, value);
        }
    }
}
