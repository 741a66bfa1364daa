/*
 * Stand-in for the faces framework's RenderManager: one render group per name.
 */
package com.icesoft.faces.async.render;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class RenderManager {

    private final ConcurrentMap<String, OnDemandRenderer> onDemandRendererMap =
            new ConcurrentHashMap<String, OnDemandRenderer>();

    public OnDemandRenderer getOnDemandRenderer(final String name) {
        onDemandRendererMap.putIfAbsent(name, new OnDemandRenderer(name));
        return onDemandRendererMap.get(name);
    }
}
