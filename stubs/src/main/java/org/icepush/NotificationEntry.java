/*
 * Stand-in for the push framework's NotificationEntry: a push to a push ID not yet answered.
 */
package org.icepush;

public class NotificationEntry {

    private final String pushID;
    private final String groupName;
    private final PushConfiguration pushConfiguration;

    public NotificationEntry(final String pushID, final String groupName, final PushConfiguration pushConfiguration) {
        this.pushID = pushID;
        this.groupName = groupName;
        this.pushConfiguration = pushConfiguration;
    }

    public String getPushID() {
        return pushID;
    }

    public String getGroupName() {
        return groupName;
    }

    public PushConfiguration getPushConfiguration() {
        return pushConfiguration;
    }

    public boolean equals(final Object object) {
        return object instanceof NotificationEntry
                && pushID.equals(((NotificationEntry) object).pushID)
                && groupName.equals(((NotificationEntry) object).groupName);
    }

    public int hashCode() {
        return pushID.hashCode() * 31 + groupName.hashCode();
    }

    public String toString() {
        return "NotificationEntry[pushID: '" + pushID + "', groupName: '" + groupName + "']";
    }
}
