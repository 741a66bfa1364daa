/*
 * Extends the base push id with the sequence number of its current expiry timeout, where -1 means
 * none is recorded. It also lets an id ask the registered group manager to restart its timeout
 * when a newer sequence arrives.
 */
package com.icesoft.push;

import java.io.Serializable;
import java.util.logging.Logger;

import org.icepush.PushGroupManager;
import org.icepush.PushInternalContext;

public class PushID extends org.icepush.PushID implements Serializable {

    private static final long serialVersionUID = -8715751288425858051L;

    private static final Logger LOGGER = Logger.getLogger(PushID.class.getName());

    private long expiryTimeoutSequenceNumber;

    {
        expiryTimeoutSequenceNumber = -1;
    }

    public PushID(final String pushID, final long pushIDTimeout) {
        super(pushID, pushIDTimeout);
    }

    protected long getExpiryTimeoutSequenceNumber() {
        return expiryTimeoutSequenceNumber;
    }

    protected String membersAsString() {
        return "expiryTimeoutSequenceNumber: '" + getExpiryTimeoutSequenceNumber() + "', "
                + super.membersAsString();
    }

    /**
     * Looks up the manager stored in the push internal context under the PushGroupManager class
     * name. The cast requires it to implement this package's interface, as both managers here do.
     */
    protected void restartExpiryTimeoutIfOlder(final long sequenceNumber) {
        ((InternalPushGroupManager) PushInternalContext.getInstance().getAttribute(PushGroupManager.class.getName()))
                .restartExpiryTimeoutIfOlder(getID(), sequenceNumber);
    }

    protected void setExpiryTimeoutSequenceNumber(final long expiryTimeoutSequenceNumber) {
        this.expiryTimeoutSequenceNumber = expiryTimeoutSequenceNumber;
    }
}
