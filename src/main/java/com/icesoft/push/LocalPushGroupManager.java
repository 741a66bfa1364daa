/*
 * Extends the base local manager so each push id records the sequence number of its running expiry
 * timeout. Cancel and restart requests carrying an older or equal sequence can then be ignored.
 * The factory methods create this package's PushID and Browser, which the casts in the expiry
 * methods depend on. All expiry methods share one reentrant lock, so a check and the cancel or
 * start that follows happen together.
 */
package com.icesoft.push;

import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.icepush.PushGroupManager;

public class LocalPushGroupManager
        extends org.icepush.LocalPushGroupManager
        implements org.icepush.InternalPushGroupManager, InternalPushGroupManager, PushGroupManager {

    private final static Logger LOGGER = Logger.getLogger(LocalPushGroupManager.class.getName());

    /**
     * Reentrant because the IfOlder methods call cancelExpiryTimeout and startExpiryTimeout while
     * already holding it.
     */
    private final ReentrantLock expiryTimeoutMapLock = new ReentrantLock();

    public LocalPushGroupManager(final ServletContext servletContext) {
        super(servletContext);
    }

    /**
     * Registers the id and its browser only if absent, so an existing entry is kept. It then
     * starts the expiry timeout on whichever entry the map holds before joining the group by
     * string id.
     */
    public void addMember(final String groupName, final PushID pushID) {
        final String _id = pushID.getID();

        final org.icepush.PushID _pushID = newPushID(_id);
        getModifiablePushIDMap().putIfAbsent(_id, _pushID);

        final String _browserID = _pushID.getBrowserID();
        final org.icepush.Browser _browser = newBrowser(_browserID);
        getModifiableBrowserMap().putIfAbsent(_browserID, _browser);

        getModifiablePushIDMap().get(_id).startExpiryTimeout();

        addMember(groupName, _id);
    }

    public boolean cancelExpiryTimeout(final String pushID) {
        expiryTimeoutMapLock.lock();
        try {
            final boolean _cancelled;
            // The stored sequence is reset to -1 only when the superclass actually cancelled a
            // timeout; the id may already be gone, hence the null check.
            if ((_cancelled = super.cancelExpiryTimeout(pushID))) {
                final PushID _pushID = (PushID) getPushID(pushID);

                if (_pushID != null) {
                    _pushID.setExpiryTimeoutSequenceNumber(-1);
                }
            }

            return _cancelled;
        } finally {
            expiryTimeoutMapLock.unlock();
        }
    }

    public boolean cancelExpiryTimeoutIfOlder(final String pushID, final long sequenceNumber) {
        expiryTimeoutMapLock.lock();
        try {
            boolean _cancelled = false;
            // Strict comparison: with a stored sequence of 5, a request with 5 leaves the timeout
            // alone and a request with 6 cancels it. The cast relies on newPushID creating this
            // package's PushID; an unknown or expired id is ignored.
            final PushID _pushID = (PushID) getPushID(pushID);
            if (_pushID != null && _pushID.getExpiryTimeoutSequenceNumber() < sequenceNumber) {
                _cancelled = cancelExpiryTimeout(pushID);
            }

            return _cancelled;
        } finally {
            expiryTimeoutMapLock.unlock();
        }
    }

    public void restartExpiryTimeoutIfOlder(final String pushID, final long sequenceNumber) {
        expiryTimeoutMapLock.lock();
        try {
            final PushID _pushID = (PushID) getPushID(pushID);
            // Cancel then start under one lock hold, so no other expiry call can interleave and
            // leave two timeouts or a stale sequence. An unknown or expired id is ignored.
            if (_pushID != null && _pushID.getExpiryTimeoutSequenceNumber() < sequenceNumber) {
                cancelExpiryTimeout(pushID);
                startExpiryTimeout(pushID, _pushID.getBrowserID(), sequenceNumber);
            }
        } finally {
            expiryTimeoutMapLock.unlock();
        }
    }

    /**
     * A sequence of -1 starts the timeout but records nothing, leaving whatever value is stored; a
     * failed start leaves it unchanged too.
     */
    public boolean startExpiryTimeout(final String pushID, final String browserID, final long sequenceNumber) {
        expiryTimeoutMapLock.lock();
        try {
            boolean _started;
            if ((_started = super.startExpiryTimeout(pushID, browserID, sequenceNumber)) && sequenceNumber != -1) {
                ((PushID) getPushID(pushID)).setExpiryTimeoutSequenceNumber(sequenceNumber);
            }

            return _started;
        } finally {
            expiryTimeoutMapLock.unlock();
        }
    }

    protected org.icepush.Browser newBrowser(final String browserID) {
        return new com.icesoft.push.Browser(browserID);
    }

    /**
     * Each id gets the manager's configured timeout. Producing this package's PushID is what makes
     * the casts above hold.
     */
    protected org.icepush.PushID newPushID(final String id) {
        return new PushID(id, getPushIDTimeout());
    }
}
