/*
 * Fronts a push group manager that can be swapped at run time. Every public operation takes the
 * shared reentrant lock, calls checkManager to bring the current delegate in line with the
 * requested kind, then forwards the call to that delegate. It starts by requesting the local
 * manager and builds the remote one up front. An EPS detection event only changes the request, so
 * the switch to remote happens on the next operation. Notification receivers are remembered here
 * so they can be carried over to whichever delegate becomes current.
 */
package com.icesoft.push;

import com.icesoft.push.messaging.CoreMessageService;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.AbstractPushGroupManager;
import org.icepush.ExtendedPushGroupManager;
import org.icepush.Group;
import org.icepush.NotificationBroadcaster;
import org.icepush.NotificationEntry;
import org.icepush.PushConfiguration;
import org.icepush.PushGroupManager;

@ExtendedPushGroupManager
public class DynamicPushGroupManager extends AbstractPushGroupManager implements CoreMessageService.EPSListener,
        org.icepush.InternalPushGroupManager, InternalPushGroupManager, PushGroupManager {

    private static final Logger LOGGER = Logger.getLogger(DynamicPushGroupManager.class.getName());

    /**
     * Kinds of delegate: requestedManager says which one should serve calls and currentManager
     * which one does.
     */
    private enum Manager {

        LOCAL,
        REMOTE
    }

    /**
     * Guards the request, the current delegate and the receiver set. It must be reentrant because
     * checkManager locks it again while a caller already holds it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Every receiver registered through this class, kept so a switch can re-register each one on
     * the new delegate; being a set, adding the same receiver twice stores it once.
     */
    private final Set<NotificationBroadcaster.Receiver> receiverSet = new HashSet<NotificationBroadcaster.Receiver>();
    /**
     * Kept only to build the local delegate when LOCAL is first installed.
     */
    private final ServletContext servletContext;
    /**
     * Set to LOCAL in the constructor and to REMOTE by detected; nothing in this class sets it
     * back to LOCAL.
     */
    private Manager requestedManager;
    /**
     * Null until the first checkManager call, so that first call always differs from the request
     * and installs a delegate.
     */
    private Manager currentManager;

    /**
     * Created lazily by checkManager the first time LOCAL is installed.
     */
    private InternalPushGroupManager localPushGroupManager;
    /**
     * Built in the constructor, so it exists before any EPS event arrives.
     */
    private InternalPushGroupManager remotePushGroupManager;

    /**
     * Whichever of the two delegates serves calls. It only changes inside checkManager, under the
     * lock.
     */
    private InternalPushGroupManager currentPushGroupManager;

    /**
     * Builds the remote delegate right away with this instance as its second argument, and any
     * exception it throws fails this constructor. The local delegate waits for the first
     * operation.
     */
    public DynamicPushGroupManager(final ServletContext servletContext) throws Exception {
        this.servletContext = servletContext;

        this.requestedManager = Manager.LOCAL;
        this.remotePushGroupManager = new RemotePushGroupManager(this.servletContext, this);
    }

    /**
     * Like every forwarding method below, this holds the lock across checkManager and the
     * delegated call, so the delegate chosen is the one used and a concurrent switch waits until
     * the call returns.
     */
    public void addBlockingConnectionServer(final String browserID, final org.icepush.BlockingConnectionServer server) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.addBlockingConnectionServer(browserID, server);
        } finally {
            lock.unlock();
        }
    }

    public boolean addBrowser(final org.icepush.Browser browser) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.addBrowser(browser);
        } finally {
            lock.unlock();
        }
    }

    public boolean addMember(final String groupName, final String pushID) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.addMember(groupName, pushID);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The receiver is recorded before forwarding, so a later switch also moves it to the new
     * delegate.
     */
    public void addNotificationReceiver(final NotificationBroadcaster.Receiver receiver) {
        lock.lock();
        try {
            checkManager();
            this.receiverSet.add(receiver);
            currentPushGroupManager.addNotificationReceiver(receiver);
        } finally {
            lock.unlock();
        }
    }

    public void backOff(final String browserID, final long delay) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.backOff(browserID, delay);
        } finally {
            lock.unlock();
        }
    }

    public boolean cancelExpiryTimeout(final String pushID) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.cancelExpiryTimeout(pushID);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both delegates offer this method because currentPushGroupManager is typed to this package's
     * interface.
     */
    public boolean cancelExpiryTimeoutIfOlder(final String pushID, final long sequenceNumber) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.cancelExpiryTimeoutIfOlder(pushID, sequenceNumber);
        } finally {
            lock.unlock();
        }
    }

    public void cancelExpiryTimeouts(final String browserID) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.cancelExpiryTimeouts(browserID);
        } finally {
            lock.unlock();
        }
    }

    public void clearPendingNotification(final String pushID) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.clearPendingNotification(pushID);
        } finally {
            lock.unlock();
        }
    }

    public void clearPendingNotifications(final Set<String> pushIDSet) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.clearPendingNotifications(pushIDSet);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Only records the request. The delegate is swapped lazily by the next operation's
     * checkManager, which also moves the receivers.
     */
    public void detected(final CoreMessageService.EPSEvent event) {
        lock.lock();
        try {
            requestedManager = Manager.REMOTE;
        } finally {
            lock.unlock();
        }
    }

    public org.icepush.Browser getBrowser(final String browserID) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getBrowser(browserID);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns whatever the current delegate returns, so a map obtained before a switch comes from
     * the old delegate.
     */
    public Map<String, org.icepush.Browser> getBrowserMap() {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getBrowserMap();
        } finally {
            lock.unlock();
        }
    }

    public Group getGroup(final String groupName) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getGroup(groupName);
        } finally {
            lock.unlock();
        }
    }

    public Map<String, Group> getGroupMap() {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getGroupMap();
        } finally {
            lock.unlock();
        }
    }

    public Map<String, String[]> getGroupPushIDsMap() {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getGroupPushIDsMap();
        } finally {
            lock.unlock();
        }
    }

    public Set<NotificationEntry> getPendingNotificationSet() {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getPendingNotificationSet();
        } finally {
            lock.unlock();
        }
    }

    public org.icepush.PushID getPushID(final String pushIDString) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getPushID(pushIDString);
        } finally {
            lock.unlock();
        }
    }

    public Map<String, org.icepush.PushID> getPushIDMap() {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.getPushIDMap();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Both push overloads go to the current delegate: a push made before detected takes effect is
     * handled by the local one, and one made after by the remote one.
     */
    public void push(final String groupName) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.push(groupName);
        } finally {
            lock.unlock();
        }
    }

    public void push(final String groupName, final PushConfiguration config) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.push(groupName, config);
        } finally {
            lock.unlock();
        }
    }

    public void removeBlockingConnectionServer(final String browserID) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.removeBlockingConnectionServer(browserID);
        } finally {
            lock.unlock();
        }
    }

    public boolean removeBrowser(final org.icepush.Browser browser) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.removeBrowser(browser);
        } finally {
            lock.unlock();
        }
    }

    public boolean removeGroup(final String groupName) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.removeGroup(groupName);
        } finally {
            lock.unlock();
        }
    }

    public boolean removeMember(final String groupName, final String pushId) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.removeMember(groupName, pushId);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the receiver from the remembered set first, so a later switch does not re-add it to
     * the next delegate.
     */
    public void removeNotificationReceiver(final NotificationBroadcaster.Receiver receiver) {
        lock.lock();
        try {
            checkManager();
            this.receiverSet.remove(receiver);
            currentPushGroupManager.removeNotificationReceiver(receiver);
        } finally {
            lock.unlock();
        }
    }

    public void removePendingNotification(final String pushID) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.removePendingNotification(pushID);
        } finally {
            lock.unlock();
        }
    }

    public void removePendingNotifications(final Set<String> pushIDSet) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.removePendingNotifications(pushIDSet);
        } finally {
            lock.unlock();
        }
    }

    public boolean removePushID(final String pushID) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.removePushID(pushID);
        } finally {
            lock.unlock();
        }
    }

    /**
     * The sequence comparison itself happens in the delegate; this layer only picks the delegate
     * under the lock.
     */
    public void restartExpiryTimeoutIfOlder(final String pushID, final long sequenceNumber) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.restartExpiryTimeoutIfOlder(pushID, sequenceNumber);
        } finally {
            lock.unlock();
        }
    }

    public void scan(final String[] confirmedPushIDs) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.scan(confirmedPushIDs);
        } finally {
            lock.unlock();
        }
    }

    /**
     * checkManager runs first, so a pending switch is completed and only the delegate current
     * afterwards is shut down.
     */
    public void shutdown() {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.shutdown();
        } finally {
            lock.unlock();
        }
    }

    public boolean startExpiryTimeout(final String pushID) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.startExpiryTimeout(pushID);
        } finally {
            lock.unlock();
        }
    }

    public boolean startExpiryTimeout(final String pushID, final String browserID, final long sequenceNumber) {
        lock.lock();
        try {
            checkManager();
            return currentPushGroupManager.startExpiryTimeout(pushID, browserID, sequenceNumber);
        } finally {
            lock.unlock();
        }
    }

    public void startExpiryTimeouts(final String browserID) {
        lock.lock();
        try {
            checkManager();
            currentPushGroupManager.startExpiryTimeouts(browserID);
        } finally {
            lock.unlock();
        }
    }

    // Switches the delegate whenever the requested manager differs from the current one.
    private void checkManager() {
        lock.lock();
        try {
            // Nothing happens when the request is already installed, so after the first call this
            // costs one comparison per operation.
            if (currentManager != requestedManager) {
                switch (requestedManager) {
                    case LOCAL:
                        for (final NotificationBroadcaster.Receiver receiver : this.receiverSet) {
                            localPushGroupManager.addNotificationReceiver(receiver);
                        }
                        // The local delegate is created only once and reused on any later switch
                        // back to LOCAL.
                        if (localPushGroupManager == null) {
                            localPushGroupManager = new LocalPushGroupManager(servletContext);
                        }
                        currentPushGroupManager = localPushGroupManager;
                        currentManager = Manager.LOCAL;

                        break;
                    // Nothing on REMOTE creates a delegate; the remote one was built in the
                    // constructor.
                    case REMOTE:
                        // Receivers are moved from the local delegate to the remote one, so the
                        // local one stops delivering notifications once REMOTE is current.
                        for (final NotificationBroadcaster.Receiver receiver : this.receiverSet) {
                            localPushGroupManager.removeNotificationReceiver(receiver);
                            remotePushGroupManager.addNotificationReceiver(receiver);
                        }
                        // Only now does the remote delegate take calls. The local delegate stays
                        // in its field but no longer receives forwarded calls.
                        currentPushGroupManager = remotePushGroupManager;
                        currentManager = Manager.REMOTE;
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
