/*
 * Stand-in for the component library's PortableRenderer. The server-push re-render of pages is
 * not rebuilt: render(group) tells the group's listening push clients through the push context
 * (looked up when it renders) and logs it.
 */
package org.zenlazo.application;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.PushContext;

public class PortableRenderer {

    private static final Logger LOGGER = Logger.getLogger(PortableRenderer.class.getName());

    private final ServletContext servletContext;

    PortableRenderer(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    public void render(final String group) {
        LOGGER.log(Level.INFO, "Render group '" + group + "'");
        PushContext.getInstance(servletContext).push(group);
    }
}
