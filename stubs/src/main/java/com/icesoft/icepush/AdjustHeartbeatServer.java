/*
 * Stand-in for the push framework's AdjustHeartbeatServer. Tuning the heartbeat interval to the
 * network is not rebuilt: the interval stays as configured and requests pass to the push server.
 */
package com.icesoft.icepush;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.icepush.Configuration;
import org.icepush.http.PushServer;
import org.icepush.util.Slot;

public class AdjustHeartbeatServer implements PushServer {

    private final PushServer server;

    public AdjustHeartbeatServer(
        final Slot sequenceNo, final Slot heartbeatInterval, final Configuration configuration,
        final PushServer server) {
        this.server = server;
    }

    public void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        server.service(request, response);
    }

    public void shutdown() {
        server.shutdown();
    }
}
