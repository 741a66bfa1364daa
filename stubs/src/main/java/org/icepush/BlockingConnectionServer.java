/*
 * Stand-in for the push framework's BlockingConnectionServer: holds a browser's listen request
 * until a push reaches one of the push IDs it lists (answered with those IDs, one a line), a
 * back-off is asked for ("back-off DELAY"), or the heartbeat interval passes (answered empty).
 */
package org.icepush;

import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.icepush.http.PushServer;
import org.icepush.util.Slot;

public class BlockingConnectionServer implements NotificationBroadcaster.Receiver, PushServer, Runnable {

    private static final Logger LOGGER = Logger.getLogger(BlockingConnectionServer.class.getName());

    private final String browserID;
    private final Timer monitoringScheduler;
    private final Slot heartbeat;
    private final boolean terminateBlockingConnectionOnShutdown;
    private final Configuration configuration;
    private final Object lock = new Object();

    private InternalPushGroupManager pushGroupManager;
    private HeldRequest heldRequest;
    private boolean shutdown;

    public BlockingConnectionServer(final String browserID, final Timer monitoringScheduler, final Slot heartbeat,
                                    final boolean terminateBlockingConnectionOnShutdown,
                                    final Configuration configuration) {
        this.browserID = browserID;
        this.monitoringScheduler = monitoringScheduler;
        this.heartbeat = heartbeat;
        this.terminateBlockingConnectionOnShutdown = terminateBlockingConnectionOnShutdown;
        this.configuration = configuration;
    }

    public void setUp() {
        pushGroupManager = (InternalPushGroupManager) PushInternalContext.getInstance()
                .getAttribute(PushGroupManager.class.getName());
        getBrowser();
        pushGroupManager.addBlockingConnectionServer(browserID, this);
        pushGroupManager.addNotificationReceiver(this);
    }

    protected Browser newBrowser(final String browserID) {
        return new Browser(browserID);
    }

    public void service(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        final String[] _pushIDs = request.getParameterValues("id");
        final HeldRequest _heldRequest = new HeldRequest(
                new HashSet<String>(_pushIDs == null ? Arrays.<String>asList() : Arrays.asList(_pushIDs)));
        final String _sequence = request.getParameter("sequence");
        getBrowser().setSequenceNumber(_sequence == null ? 0 : Long.parseLong(_sequence));
        final boolean _idle;
        synchronized (lock) {
            pushGroupManager.cancelExpiryTimeouts(browserID);
            if (heldRequest != null) {
                answer(heldRequest, "");
            }
            heldRequest = _heldRequest;
            if (shutdown) {
                answer(_heldRequest, "");
            } else {
                takePendingNotifications(_heldRequest);
            }
            if (_heldRequest.answer == null) {
                monitoringScheduler.schedule(new TimerTask() {
                    public void run() {
                        BlockingConnectionServer.this.run();
                    }
                }, heartbeat.getLongValue());
            }
            while (_heldRequest.answer == null) {
                lock.wait();
            }
            if (heldRequest == _heldRequest) {
                heldRequest = null;
            }
            _idle = heldRequest == null;
        }
        if (_idle) {
            pushGroupManager.startExpiryTimeouts(browserID);
        }
        response.setContentType("text/plain");
        response.setHeader("Cache-Control", "no-cache");
        final PrintWriter _writer = response.getWriter();
        _writer.print(_heldRequest.answer);
        _writer.flush();
    }

    public void receive(final Set<String> pushIDSet) {
        synchronized (lock) {
            if (heldRequest != null && !Collections.disjoint(heldRequest.pushIDSet, pushIDSet)) {
                takePendingNotifications(heldRequest);
            }
        }
    }

    /**
     * The heartbeat: answers a request held for the heartbeat interval with no push ID.
     */
    public void run() {
        synchronized (lock) {
            if (heldRequest != null
                    && System.currentTimeMillis() - heldRequest.startTime >= heartbeat.getLongValue()) {
                answer(heldRequest, "");
            }
        }
    }

    public void shutdown() {
        pushGroupManager.removeNotificationReceiver(this);
        pushGroupManager.removeBlockingConnectionServer(browserID);
        if (terminateBlockingConnectionOnShutdown) {
            synchronized (lock) {
                shutdown = true;
                if (heldRequest != null) {
                    answer(heldRequest, "");
                }
            }
        }
    }

    void backOff(final long delay) {
        synchronized (lock) {
            if (heldRequest != null) {
                answer(heldRequest, "back-off " + delay);
            }
        }
    }

    /**
     * The browser this server answers, added to the push group manager when it is not known.
     */
    private Browser getBrowser() {
        if (pushGroupManager.getBrowser(browserID) == null) {
            pushGroupManager.addBrowser(newBrowser(browserID));
        }
        return pushGroupManager.getBrowser(browserID);
    }

    private void takePendingNotifications(final HeldRequest held) {
        final Set<String> _pushIDSet = new HashSet<String>();
        for (final NotificationEntry _entry : pushGroupManager.getPendingNotificationSet()) {
            if (held.pushIDSet.contains(_entry.getPushID())) {
                _pushIDSet.add(_entry.getPushID());
            }
        }
        if (!_pushIDSet.isEmpty()) {
            pushGroupManager.removePendingNotifications(_pushIDSet);
            final StringBuilder _answer = new StringBuilder();
            for (final String _pushID : _pushIDSet) {
                _answer.append(_pushID).append("\n");
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Browser '" + browserID + "' notified: " + _pushIDSet);
            }
            answer(held, _answer.toString());
        }
    }

    private void answer(final HeldRequest held, final String answer) {
        if (held.answer == null) {
            held.answer = answer;
            lock.notifyAll();
        }
    }

    private static class HeldRequest {
        private final Set<String> pushIDSet;
        private final long startTime = System.currentTimeMillis();
        private String answer;

        private HeldRequest(final Set<String> pushIDSet) {
            this.pushIDSet = pushIDSet;
        }
    }
}
