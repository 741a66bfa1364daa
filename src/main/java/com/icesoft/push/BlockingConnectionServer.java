/*
 * Extends the base blocking connection server only so that the browsers it creates are this
 * package's Browser, which records a handling UUID on each sequence update. Construction passes
 * every argument straight to the superclass.
 */
package com.icesoft.push;

import java.util.Timer;
import java.util.logging.Logger;

import org.icepush.Configuration;
import org.icepush.NotificationBroadcaster;
import org.icepush.http.PushServer;
import org.icepush.util.Slot;

public class BlockingConnectionServer
        extends org.icepush.BlockingConnectionServer
        implements NotificationBroadcaster.Receiver, PushServer, Runnable {

    private static final Logger LOGGER = Logger.getLogger(BlockingConnectionServer.class.getName());

    public BlockingConnectionServer(final String browserID, final Timer monitoringScheduler, final Slot heartbeat,
                                    final boolean terminateBlockingConnectionOnShutdown,
                                    final Configuration configuration) {
        super(browserID, monitoringScheduler, heartbeat, terminateBlockingConnectionOnShutdown, configuration);
    }

    /**
     * Overrides the superclass factory so browsers built here carry lastHandledBy.
     */
    protected org.icepush.Browser newBrowser(String browserID) {
        return new com.icesoft.push.Browser(browserID);
    }
}
