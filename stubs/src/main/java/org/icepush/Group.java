/*
 * Stand-in for the push framework's Group: a named set of push IDs.
 */
package org.icepush;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Group {

    private final String name;
    private final Set<String> pushIDSet = new CopyOnWriteArraySet<String>();

    public Group(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String[] getPushIDs() {
        return pushIDSet.toArray(new String[0]);
    }

    boolean addPushID(final String pushID) {
        return pushIDSet.add(pushID);
    }

    boolean removePushID(final String pushID) {
        return pushIDSet.remove(pushID);
    }

    boolean isEmpty() {
        return pushIDSet.isEmpty();
    }
}
