/*
 * Adds to the base manager interface the two sequence-guarded expiry calls that
 * DynamicPushGroupManager forwards.
 */
package com.icesoft.push;

public interface InternalPushGroupManager extends org.icepush.InternalPushGroupManager {

    boolean cancelExpiryTimeoutIfOlder(final String pushID, final long sequenceNumber);

    void restartExpiryTimeoutIfOlder(final String pushID, final long sequenceNumber);
}
