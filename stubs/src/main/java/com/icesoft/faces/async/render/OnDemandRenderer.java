/*
 * Stand-in for the faces framework's OnDemandRenderer: a render group whose members are rendered
 * on request; a member whose rendering fails is told through renderingException.
 */
package com.icesoft.faces.async.render;

import com.icesoft.faces.webapp.xmlhttp.RenderingException;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class OnDemandRenderer {

    private final String name;
    private final Set<Renderable> renderableSet = new CopyOnWriteArraySet<Renderable>();

    OnDemandRenderer(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(final Renderable renderable) {
        renderableSet.add(renderable);
    }

    public void remove(final Renderable renderable) {
        renderableSet.remove(renderable);
    }

    public void requestRender() {
        for (final Renderable _renderable : renderableSet) {
            try {
                _renderable.getState().render();
            } catch (final RenderingException exception) {
                _renderable.renderingException(exception);
            }
        }
    }
}
