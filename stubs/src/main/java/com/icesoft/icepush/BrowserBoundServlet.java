/*
 * Stand-in for the push framework's BrowserBoundServlet: serves one browser's listen requests
 * through its push server. The heartbeat interval is the setting org.icepush.heartbeatTimeout
 * (milliseconds, default 15000).
 */
package com.icesoft.icepush;

import java.util.Timer;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.icepush.BlockingConnectionServer;
import org.icepush.Configuration;
import org.icepush.PushContext;
import org.icepush.http.PushServer;
import org.icepush.servlet.PseudoServlet;
import org.icepush.util.Slot;

/**
 * Passes each request to a BlockingConnectionServer that setUp makes, so setUp must run before
 * service or shutdown; the heartbeat interval starts at the heartbeatTimeout setting, or 15000
 * when that setting is absent.
 */
public class BrowserBoundServlet implements PseudoServlet {

    protected final String browserID;
    protected final PushContext pushContext;
    protected final ServletContext servletContext;
    protected final Timer monitoringScheduler;
    protected final Configuration configuration;
    protected final boolean terminateBlockingConnectionOnShutdown;
    protected final Slot heartbeatInterval;

    private PushServer pushServer;

    public BrowserBoundServlet(
        final String browserID, final PushContext pushContext, final ServletContext servletContext,
        final Timer monitoringScheduler, final Configuration configuration,
        final boolean terminateBlockingConnectionOnShutdown) {
        this.browserID = browserID;
        this.pushContext = pushContext;
        this.servletContext = servletContext;
        this.monitoringScheduler = monitoringScheduler;
        this.configuration = configuration;
        this.terminateBlockingConnectionOnShutdown = terminateBlockingConnectionOnShutdown;
        this.heartbeatInterval = new Slot(configuration.getAttributeAsLong("heartbeatTimeout", 15000L));
    }

    public void setUp() {
        pushServer = createBlockingConnectionServer();
    }

    protected PushServer createBlockingConnectionServer() {
        final BlockingConnectionServer _blockingConnectionServer = new BlockingConnectionServer(
            browserID, monitoringScheduler, heartbeatInterval, terminateBlockingConnectionOnShutdown, configuration);
        _blockingConnectionServer.setUp();
        return _blockingConnectionServer;
    }

    public void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        pushServer.service(request, response);
    }

    public void shutdown() {
        pushServer.shutdown();
    }
}
