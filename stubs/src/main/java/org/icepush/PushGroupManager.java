/*
 * Stand-in for the push framework's PushGroupManager: groups of push IDs and pushes to them.
 */
package org.icepush;

import java.util.Map;

public interface PushGroupManager {

    boolean addMember(final String groupName, final String pushID);

    boolean removeMember(final String groupName, final String pushID);

    void push(final String groupName);

    void push(final String groupName, final PushConfiguration pushConfiguration);

    void backOff(final String browserID, final long delay);

    Map<String, Group> getGroupMap();

    Map<String, String[]> getGroupPushIDsMap();

    void addNotificationReceiver(final NotificationBroadcaster.Receiver receiver);

    void removeNotificationReceiver(final NotificationBroadcaster.Receiver receiver);

    void scan(final String[] confirmedPushIDs);

    void shutdown();
}
