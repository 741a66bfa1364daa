/*
 * Serves push-group calls for this web application by publishing typed messages through a
 * CoreMessageService instead of keeping group, browser or push-ID state locally. The constructor
 * builds a scheduled thread pool, builds the message service on it and starts it, or closes the
 * service, stops the pool and throws if setup fails. Member changes, back-off, clearing pending
 * notifications and push each fill a MessagePayload and publish it under a message type name with
 * one shared property set, prefixing group names with the context path. Lookups and expiry-timeout
 * calls throw UnsupportedOperationException, some registration hooks do nothing, and shutdown
 * releases the service before the pool.
 */
package com.icesoft.push;

import com.icesoft.net.messaging.MessageServiceClient;
import com.icesoft.net.messaging.jms.JMSAdapter;
import com.icesoft.push.messaging.CoreMessageService;
import com.icesoft.push.messaging.MessagePayload;
import com.icesoft.util.Properties;
import com.icesoft.util.ThreadFactory;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.AbstractPushGroupManager;
import org.icepush.Configuration;
import org.icepush.Group;
import org.icepush.NotificationBroadcaster;
import org.icepush.NotificationEntry;
import org.icepush.PushConfiguration;
import org.icepush.PushGroupManager;
import org.icepush.servlet.ServletContextConfiguration;

public class RemotePushGroupManager extends AbstractPushGroupManager
        implements InternalPushGroupManager, org.icepush.InternalPushGroupManager, PushGroupManager {
    private static final Logger LOGGER =
            Logger.getLogger(RemotePushGroupManager.class.getName());

    private static final int DEFAULT_THREAD_POOL_SIZE = 10;

    /**
     * Set up and started in the constructor; every publishing method and shutdown go through it.
     */
    private final CoreMessageService coreMessageService;
    private final ScheduledThreadPoolExecutor executor;

    /**
     * Servlet context path, prepended by getNamespacedGroupName to group names that don't start
     * with "/".
     */
    private final String applicationNameSpace;

    /**
     * Shared by every publish call; its one property, destination_servletContextPath, is set to
     * "eps" in the constructor and not changed anywhere in this class.
     */
    private final Properties messageProperties;

    public RemotePushGroupManager(
            final ServletContext servletContext,
            final CoreMessageService.EPSListener epsListener)
            throws Exception {
        // Attributes are read under the "com.icesoft.push" prefix from the servlet context; only
        // threadPoolSize is read here, and the whole configuration is also handed to
        // CoreMessageService.
        Configuration configuration =
                new ServletContextConfiguration("com.icesoft.push",
                        servletContext);
        ThreadFactory _threadFactory = new ThreadFactory();
        _threadFactory.setPrefix("ICEpush Thread");
        // Pool size comes from threadPoolSize, defaulting to 10. The pool must exist before the
        // message service, because the service takes it as a constructor argument.
        executor = new ScheduledThreadPoolExecutor(
                configuration.getAttributeAsInteger("threadPoolSize",
                        DEFAULT_THREAD_POOL_SIZE),
                _threadFactory);

        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE,
                    "ICEpush - Thread Pool: " + executor.getCorePoolSize());
        }

        // Built on a MessageServiceClient over a JMSAdapter for this servlet context, and sharing
        // the pool above.
        coreMessageService = new CoreMessageService(
                new MessageServiceClient(
                        "ICEpush MSC", new JMSAdapter(servletContext),
                        servletContext),
                executor, configuration, true, servletContext, epsListener);
        // The service is started only when setUpNow reports success. Otherwise the constructor
        // throws a bare Exception, so no instance is returned and the remaining fields are never
        // set.
        if (coreMessageService.setUpNow()) {
            coreMessageService.start();
        } else {
            // Nothing else holds this instance, so it releases what it made before failing.
            coreMessageService.close();
            executor.shutdownNow();
            throw new Exception();
        }

        messageProperties = new Properties();
        messageProperties.setStringProperty("destination_servletContextPath",
                "eps");

        // For the root application the context path is empty, so a group "news" becomes "/news".
        applicationNameSpace = servletContext.getContextPath();
    }

    /**
     * Does nothing, since this class keeps no blocking connections.
     */
    @Override
    public void addBlockingConnectionServer(
            final String browserID, final org.icepush.BlockingConnectionServer blockingConnectionServer)
            throws
            UnsupportedOperationException {
    }

    /**
     * Returns false without storing the browser; there is no local browser map to add it to.
     */
    @Override
    public boolean addBrowser(final org.icepush.Browser browser)
            throws UnsupportedOperationException {
        return false;
    }

    /**
     * Publishes an AddGroupMember message with the namespaced group and the push ID. It always
     * returns false, whatever happens to the published message.
     */
    @Override
    public boolean addMember(final String groupName, final String pushID) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setGroupName(getNamespacedGroupName(groupName));
        _messagePayload.setPushIDString(pushID);
        coreMessageService.publish(_messagePayload, messageProperties,
                "AddGroupMember");

        return false;
    }

    @Override
    public void addNotificationReceiver(
            final NotificationBroadcaster.Receiver notificationBroadcasterReceiver)
            throws UnsupportedOperationException {
    }

    /**
     * Publishes a BackOff message carrying the browser ID and delay; no group name is involved, so
     * there is no namespacing.
     */
    @Override
    public void backOff(final String browserID, final long delay) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setBrowserID(browserID);
        _messagePayload.setDelay(delay);
        coreMessageService.publish(_messagePayload, messageProperties,
                "BackOff");
    }

    /**
     * From here on, lookups and expiry-timeout calls throw UnsupportedOperationException, because
     * this class holds no browser, push-ID or group state to act on.
     */
    @Override
    public boolean cancelExpiryTimeout(final String pushID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean cancelExpiryTimeoutIfOlder(
            final String pushID, final long sequenceNumber)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelExpiryTimeouts(final String browserID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Wraps the single ID in a one-element set and sends the same ClearPendingNotifications type
     * as the set-based method, so receivers see one payload shape.
     */
    @Override
    public void clearPendingNotification(final String pushID) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setPushIDSet(new HashSet<String>(Arrays.asList(pushID)));
        coreMessageService.publish(_messagePayload, messageProperties,
                "ClearPendingNotifications");
    }

    /**
     * The caller's set is placed in the payload as given.
     */
    @Override
    public void clearPendingNotifications(final Set<String> pushIDSet) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setPushIDSet(pushIDSet);
        coreMessageService.publish(_messagePayload, messageProperties,
                "ClearPendingNotifications");
    }

    @Override
    public org.icepush.Browser getBrowser(final String browserID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, org.icepush.Browser> getBrowserMap()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Group getGroup(final String groupName)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, Group> getGroupMap() throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, String[]> getGroupPushIDsMap()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Set<NotificationEntry> getPendingNotificationSet()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public org.icepush.PushID getPushID(final String pushID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, org.icepush.PushID> getPushIDMap()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Publishes a Push message for the namespaced group with no push configuration attached.
     */
    @Override
    public void push(final String groupName) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setGroupName(getNamespacedGroupName(groupName));
        coreMessageService.publish(_messagePayload, messageProperties, "Push");
    }

    /**
     * The configuration is copied into a SerializablePushConfiguration, which keeps only
     * serializable attribute values; any other attributes are left out of the pushed
     * configuration.
     */
    @Override
    public void push(final String groupName, final PushConfiguration pushConfiguration) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setGroupName(getNamespacedGroupName(groupName));
        _messagePayload.setPushConfiguration(
                new SerializablePushConfiguration(pushConfiguration));
        coreMessageService.publish(_messagePayload, messageProperties, "Push");
    }

    @Override
    public void removeBlockingConnectionServer(String browserID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeBrowser(final org.icepush.Browser browser)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean removeGroup(final String groupName)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Counterpart of addMember that sends RemoveGroupMember; it also always returns false.
     */
    @Override
    public boolean removeMember(final String groupName, final String pushId) {
        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setGroupName(getNamespacedGroupName(groupName));
        _messagePayload.setPushIDString(pushId);
        coreMessageService.publish(_messagePayload, messageProperties,
                "RemoveGroupMember");

        return false;
    }

    @Override
    public void removeNotificationReceiver(
            final NotificationBroadcaster.Receiver notificationBroadcasterReceiver)
            throws UnsupportedOperationException {
    }

    @Override
    public boolean removePushID(final String pushID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removePendingNotification(final String pushID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removePendingNotifications(final Set<String> pushIDSet)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void restartExpiryTimeoutIfOlder(
            final String pushID, final long sequenceNumber)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void scan(final String[] confirmedPushIDs)
            throws UnsupportedOperationException {
        // Intentionally a no-op.
    }

    /**
     * Stops, tears down and closes the message service before shutting down the pool it was built
     * on. shutdownNow also interrupts pool tasks that are still running.
     */
    @Override
    public void shutdown() {
        coreMessageService.stop();
        coreMessageService.tearDownNow();
        coreMessageService.close();
        executor.shutdownNow();
    }

    @Override
    public boolean startExpiryTimeout(final String pushID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean startExpiryTimeout(
            final String pushID, final String browserID,
            final long timeout)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void startExpiryTimeouts(final String browserID)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Example with context path "/app": "news" becomes "/app/news", while "/shared/news" is
     * returned unchanged. groupName must be non-null, because startsWith is called on it.
     */
    private String getNamespacedGroupName(final String groupName) {
        if (!groupName.startsWith("/")) {
            return applicationNameSpace + "/" + groupName;
        } else {
            return groupName;
        }
    }
}
