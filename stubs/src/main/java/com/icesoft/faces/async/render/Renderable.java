/*
 * Stand-in for the faces framework's Renderable: a bean whose view can be rendered again.
 */
package com.icesoft.faces.async.render;

import com.icesoft.faces.webapp.xmlhttp.PersistentFacesState;
import com.icesoft.faces.webapp.xmlhttp.RenderingException;

public interface Renderable {

    PersistentFacesState getState();

    void renderingException(final RenderingException renderingException);
}
