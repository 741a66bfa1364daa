/*
 * Stand-in for the push framework's NotificationBroadcaster: a push group manager tells its
 * receivers which push IDs a push reached.
 */
package org.icepush;

import java.util.Set;

public interface NotificationBroadcaster {

    interface Receiver {

        void receive(final Set<String> pushIDSet);
    }
}
