/*
 * Stand-in for the push framework's default push group manager: keeps groups, push IDs, browsers,
 * expiry timeouts and pending notifications in this JVM, and hands pushes to the listening
 * blocking connection servers.
 */
package org.icepush;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.servlet.ServletContextConfiguration;

public class LocalPushGroupManager extends AbstractPushGroupManager implements InternalPushGroupManager, PushGroupManager {

    private static final Logger LOGGER = Logger.getLogger(LocalPushGroupManager.class.getName());

    private final ConcurrentMap<String, PushID> pushIDMap = new ConcurrentHashMap<String, PushID>();
    private final ConcurrentMap<String, Browser> browserMap = new ConcurrentHashMap<String, Browser>();
    private final ConcurrentMap<String, Group> groupMap = new ConcurrentHashMap<String, Group>();
    private final ConcurrentMap<String, BlockingConnectionServer> blockingConnectionServerMap =
            new ConcurrentHashMap<String, BlockingConnectionServer>();
    private final ConcurrentMap<String, TimerTask> expiryTimeoutMap = new ConcurrentHashMap<String, TimerTask>();
    private final Set<NotificationEntry> pendingNotificationSet = new CopyOnWriteArraySet<NotificationEntry>();
    private final Set<NotificationBroadcaster.Receiver> receiverSet =
            new CopyOnWriteArraySet<NotificationBroadcaster.Receiver>();
    private final Timer expiryTimer = new Timer("Push ID expiry", true);
    private final long pushIDTimeout;

    public LocalPushGroupManager(final ServletContext servletContext) {
        pushIDTimeout = new ServletContextConfiguration("org.icepush", servletContext)
                .getAttributeAsLong("pushIdTimeout", 120000L);
    }

    public void addBlockingConnectionServer(final String browserID, final BlockingConnectionServer server) {
        blockingConnectionServerMap.put(browserID, server);
    }

    public void removeBlockingConnectionServer(final String browserID) {
        blockingConnectionServerMap.remove(browserID);
    }

    public boolean addBrowser(final Browser browser) {
        return browserMap.putIfAbsent(browser.getID(), browser) == null;
    }

    public Browser getBrowser(final String browserID) {
        return browserMap.get(browserID);
    }

    public boolean removeBrowser(final Browser browser) {
        return browserMap.remove(browser.getID()) != null;
    }

    public Map<String, Browser> getBrowserMap() {
        return Collections.unmodifiableMap(browserMap);
    }

    public boolean addMember(final String groupName, final String pushID) {
        boolean _new = false;
        if (!pushIDMap.containsKey(pushID)) {
            _new = pushIDMap.putIfAbsent(pushID, newPushID(pushID)) == null;
        }
        final String _browserID = pushIDMap.get(pushID).getBrowserID();
        if (!browserMap.containsKey(_browserID)) {
            browserMap.putIfAbsent(_browserID, newBrowser(_browserID));
        }
        browserMap.get(_browserID).getPushIDSet().add(pushID);
        Group _group = groupMap.get(groupName);
        if (_group == null) {
            groupMap.putIfAbsent(groupName, new Group(groupName));
            _group = groupMap.get(groupName);
        }
        if (_new && !blockingConnectionServerMap.containsKey(_browserID)) {
            startExpiryTimeout(pushID);
        }
        return _group.addPushID(pushID);
    }

    public boolean removeMember(final String groupName, final String pushID) {
        final Group _group = groupMap.get(groupName);
        if (_group == null || !_group.removePushID(pushID)) {
            return false;
        }
        if (_group.isEmpty()) {
            groupMap.remove(groupName);
        }
        return true;
    }

    public void push(final String groupName) {
        push(groupName, null);
    }

    public void push(final String groupName, final PushConfiguration pushConfiguration) {
        final Group _group = groupMap.get(groupName);
        if (_group == null) {
            return;
        }
        final Set<String> _pushIDSet = new HashSet<String>();
        for (final String _pushID : _group.getPushIDs()) {
            pendingNotificationSet.add(new NotificationEntry(_pushID, groupName, pushConfiguration));
            _pushIDSet.add(_pushID);
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Push to group '" + groupName + "': " + _pushIDSet);
        }
        for (final NotificationBroadcaster.Receiver _receiver : receiverSet) {
            _receiver.receive(_pushIDSet);
        }
    }

    public void backOff(final String browserID, final long delay) {
        final BlockingConnectionServer _server = blockingConnectionServerMap.get(browserID);
        if (_server != null) {
            _server.backOff(delay);
        }
    }

    public void addNotificationReceiver(final NotificationBroadcaster.Receiver receiver) {
        receiverSet.add(receiver);
    }

    public void removeNotificationReceiver(final NotificationBroadcaster.Receiver receiver) {
        receiverSet.remove(receiver);
    }

    public boolean startExpiryTimeout(final String pushID) {
        final PushID _pushID = pushIDMap.get(pushID);
        return _pushID != null && startExpiryTimeout(pushID, _pushID.getBrowserID(), -1);
    }

    public boolean startExpiryTimeout(final String pushID, final String browserID, final long sequenceNumber) {
        if (!pushIDMap.containsKey(pushID)) {
            return false;
        }
        final TimerTask _timeout = new TimerTask() {
            public void run() {
                if (expiryTimeoutMap.remove(pushID, this)) {
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.log(Level.FINE, "Push ID '" + pushID + "' expired.");
                    }
                    removePushID(pushID);
                }
            }
        };
        if (expiryTimeoutMap.putIfAbsent(pushID, _timeout) != null) {
            return false;
        }
        expiryTimer.schedule(_timeout, pushIDTimeout);
        return true;
    }

    public boolean cancelExpiryTimeout(final String pushID) {
        final TimerTask _timeout = expiryTimeoutMap.remove(pushID);
        return _timeout != null && _timeout.cancel();
    }

    public void startExpiryTimeouts(final String browserID) {
        final Browser _browser = browserMap.get(browserID);
        if (_browser != null) {
            for (final String _pushID : _browser.getPushIDSet()) {
                startExpiryTimeout(_pushID, browserID, _browser.getSequenceNumber());
            }
        }
    }

    public void cancelExpiryTimeouts(final String browserID) {
        final Browser _browser = browserMap.get(browserID);
        if (_browser != null) {
            for (final String _pushID : _browser.getPushIDSet()) {
                cancelExpiryTimeout(_pushID);
            }
        }
    }

    /**
     * Keeps the push ID from expiring: a running expiry timeout starts over.
     */
    public void touchPushID(final String pushID, final Long timestamp) {
        if (cancelExpiryTimeout(pushID)) {
            startExpiryTimeout(pushID);
        }
    }

    public void clearPendingNotification(final String pushID) {
        removePendingNotification(pushID);
    }

    public void clearPendingNotifications(final Set<String> pushIDSet) {
        removePendingNotifications(pushIDSet);
    }

    public void removePendingNotification(final String pushID) {
        removePendingNotifications(Collections.singleton(pushID));
    }

    public void removePendingNotifications(final Set<String> pushIDSet) {
        for (final NotificationEntry _entry : pendingNotificationSet) {
            if (pushIDSet.contains(_entry.getPushID())) {
                pendingNotificationSet.remove(_entry);
            }
        }
    }

    public Set<NotificationEntry> getPendingNotificationSet() {
        return Collections.unmodifiableSet(pendingNotificationSet);
    }

    public Group getGroup(final String groupName) {
        return groupMap.get(groupName);
    }

    public Map<String, Group> getGroupMap() {
        return Collections.unmodifiableMap(groupMap);
    }

    public Map<String, String[]> getGroupPushIDsMap() {
        final Map<String, String[]> _groupPushIDsMap = new HashMap<String, String[]>();
        for (final Group _group : groupMap.values()) {
            _groupPushIDsMap.put(_group.getName(), _group.getPushIDs());
        }
        return _groupPushIDsMap;
    }

    public boolean removeGroup(final String groupName) {
        return groupMap.remove(groupName) != null;
    }

    public PushID getPushID(final String pushID) {
        return pushIDMap.get(pushID);
    }

    public Map<String, PushID> getPushIDMap() {
        return Collections.unmodifiableMap(pushIDMap);
    }

    public boolean removePushID(final String pushID) {
        final PushID _pushID = pushIDMap.remove(pushID);
        if (_pushID == null) {
            return false;
        }
        cancelExpiryTimeout(pushID);
        for (final Group _group : groupMap.values()) {
            removeMember(_group.getName(), pushID);
        }
        removePendingNotification(pushID);
        final Browser _browser = browserMap.get(_pushID.getBrowserID());
        if (_browser != null) {
            _browser.getPushIDSet().remove(pushID);
        }
        return true;
    }

    /**
     * The confirmed push IDs are alive: their expiry timeouts start over.
     */
    public void scan(final String[] confirmedPushIDs) {
        for (final String _pushID : confirmedPushIDs) {
            touchPushID(_pushID, System.currentTimeMillis());
        }
    }

    public void shutdown() {
        expiryTimer.cancel();
        expiryTimeoutMap.clear();
    }

    protected Browser newBrowser(final String browserID) {
        return new Browser(browserID);
    }

    protected PushID newPushID(final String id) {
        return new PushID(id, pushIDTimeout);
    }

    protected ConcurrentMap<String, PushID> getModifiablePushIDMap() {
        return pushIDMap;
    }

    protected ConcurrentMap<String, Browser> getModifiableBrowserMap() {
        return browserMap;
    }

    protected long getPushIDTimeout() {
        return pushIDTimeout;
    }
}
