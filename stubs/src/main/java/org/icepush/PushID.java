/*
 * Stand-in for the push framework's PushID. A push ID reads "browserID:number", so it names its
 * browser; its expiry timeout is kept by the push group manager of this JVM.
 */
package org.icepush;

import java.io.Serializable;

public class PushID implements Serializable {

    private final String id;
    private final long pushIDTimeout;

    public PushID(final String id, final long pushIDTimeout) {
        this.id = id;
        this.pushIDTimeout = pushIDTimeout;
    }

    public String getID() {
        return id;
    }

    public String getBrowserID() {
        final int _index = id.indexOf(':');
        return _index == -1 ? id : id.substring(0, _index);
    }

    public long getPushIDTimeout() {
        return pushIDTimeout;
    }

    public void startExpiryTimeout() {
        ((InternalPushGroupManager) PushInternalContext.getInstance().getAttribute(PushGroupManager.class.getName()))
                .startExpiryTimeout(id);
    }

    protected String membersAsString() {
        return "id: '" + id + "', pushIDTimeout: '" + pushIDTimeout + "'";
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + membersAsString() + "]";
    }
}
