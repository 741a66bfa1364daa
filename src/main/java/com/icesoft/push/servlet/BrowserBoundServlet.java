/*
 * Builds the per-browser push endpoint for one browser ID, and differs from its parent only in how
 * the blocking-connection server is assembled. createBlockingConnectionServer nests three servers:
 * a freshly set-up com.icesoft.push.BlockingConnectionServer inside a SequenceTaggingServer,
 * inside an AdjustHeartbeatServer. Both wrappers hold the same sequence slot. The browser ID,
 * scheduler, heartbeat interval, configuration and shutdown flag come from inherited fields that
 * the constructor fills.
 */
package com.icesoft.push.servlet;

import com.icesoft.icepush.AdjustHeartbeatServer;

import java.util.Timer;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.BlockingConnectionServer;
import org.icepush.Configuration;
import org.icepush.PushContext;
import org.icepush.SequenceTaggingServer;
import org.icepush.http.PushServer;
import org.icepush.servlet.PseudoServlet;
import org.icepush.util.Slot;

public class BrowserBoundServlet extends com.icesoft.icepush.BrowserBoundServlet implements PseudoServlet {
    private static final Logger LOGGER = Logger.getLogger(BrowserBoundServlet.class.getName());

    public BrowserBoundServlet(
        final String browserID, final PushContext pushContext, final ServletContext servletContext,
        final Timer monitoringScheduler, final Configuration configuration,
        final boolean terminateBlockingConnectionOnShutdown) {
        super(
            browserID, pushContext, servletContext, monitoringScheduler, configuration,
            terminateBlockingConnectionOnShutdown);
    }

    @Override
    protected PushServer createBlockingConnectionServer() {
        // One slot, starting at 0, is handed to both wrappers, so they refer to the same sequence
        // number object rather than to separate ones.
        final Slot sequenceNo = new Slot(new Long(0));
        return new AdjustHeartbeatServer(
            sequenceNo, heartbeatInterval, configuration, new SequenceTaggingServer(
                sequenceNo, newBlockingConnectionServer()));
    }

    protected BlockingConnectionServer newBlockingConnectionServer() {
        final com.icesoft.push.BlockingConnectionServer _blockingConnectionServer =
            new com.icesoft.push.BlockingConnectionServer(
                browserID, monitoringScheduler, heartbeatInterval, terminateBlockingConnectionOnShutdown,
                configuration);
        // setUp runs before the server is returned, so the wrappers always receive an instance
        // that is already set up.
        _blockingConnectionServer.setUp();
        return _blockingConnectionServer;
    }
}
