/*
 * Variant of the push main servlet whose four constructors only pass their arguments to the
 * parent; what it changes is the per-browser servlet it creates. createBrowserBoundServlet builds
 * this package's BrowserBoundServlet from the inherited push context, servlet context, monitoring
 * scheduler, configuration and shutdown flag. It sets that servlet up before returning it.
 */
package com.icesoft.push.servlet;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.servlet.PseudoServlet;

public class MainServlet extends com.icesoft.icepush.MainServlet {
    private static final Logger LOGGER = Logger.getLogger(MainServlet.class.getName());

    public MainServlet(final ServletContext servletContext) {
        super(servletContext);
    }

    public MainServlet(final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown) {
        super(servletContext, terminateBlockingConnectionOnShutdown);
    }

    public MainServlet(
        final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown,
        final boolean printProductInfo) {
        super(servletContext, terminateBlockingConnectionOnShutdown, printProductInfo);
    }

    public MainServlet(
        final ServletContext servletContext, final boolean terminateBlockingConnectionOnShutdown,
        final boolean printProductInfo, final ScheduledThreadPoolExecutor executor) {
        super(servletContext, terminateBlockingConnectionOnShutdown, printProductInfo, executor);
    }

    @Override
    protected PseudoServlet createBrowserBoundServlet(final String browserID) {
        // A new servlet is made for each call, keyed by the given browser ID. Because setUp is
        // called here, callers always receive a browser-bound servlet that is already set up.
        final BrowserBoundServlet browserBoundServlet = new BrowserBoundServlet(
            browserID, pushContext, servletContext, monitoringScheduler, configuration,
            terminateConnectionOnShutdown);
        browserBoundServlet.setUp();
        return browserBoundServlet;
    }
}
