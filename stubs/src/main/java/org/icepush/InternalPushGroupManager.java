/*
 * Stand-in for the push framework's InternalPushGroupManager: the browsers, push IDs, expiry
 * timeouts and pending notifications behind a PushGroupManager.
 */
package org.icepush;

import java.util.Map;
import java.util.Set;

public interface InternalPushGroupManager extends PushGroupManager {

    void addBlockingConnectionServer(final String browserID, final BlockingConnectionServer server);

    void removeBlockingConnectionServer(final String browserID);

    boolean addBrowser(final Browser browser);

    Browser getBrowser(final String browserID);

    boolean removeBrowser(final Browser browser);

    Map<String, Browser> getBrowserMap();

    boolean startExpiryTimeout(final String pushID);

    boolean startExpiryTimeout(final String pushID, final String browserID, final long sequenceNumber);

    boolean cancelExpiryTimeout(final String pushID);

    void startExpiryTimeouts(final String browserID);

    void cancelExpiryTimeouts(final String browserID);

    void clearPendingNotification(final String pushID);

    void clearPendingNotifications(final Set<String> pushIDSet);

    void removePendingNotification(final String pushID);

    void removePendingNotifications(final Set<String> pushIDSet);

    Set<NotificationEntry> getPendingNotificationSet();

    Group getGroup(final String groupName);

    boolean removeGroup(final String groupName);

    PushID getPushID(final String pushID);

    Map<String, PushID> getPushIDMap();

    boolean removePushID(final String pushID);
}
