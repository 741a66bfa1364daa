/*
 * Stand-in for the push framework's Browser: a browser's ID, the sequence number of its last
 * listen request, its connection timeouts and the push IDs it holds.
 */
package org.icepush;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class Browser implements Serializable {

    private final String id;
    private final Status status;
    private final Set<String> pushIDSet;

    public Browser(final String id) {
        this.id = id;
        this.status = new Status();
        this.pushIDSet = new CopyOnWriteArraySet<String>();
    }

    protected Browser(final Browser browser) {
        this.id = browser.getID();
        this.status = new Status(browser.getStatus());
        this.pushIDSet = new CopyOnWriteArraySet<String>(browser.getPushIDSet());
    }

    public String getID() {
        return id;
    }

    public Set<String> getPushIDSet() {
        return pushIDSet;
    }

    public long getSequenceNumber() {
        return status.getSequenceNumber();
    }

    public boolean setSequenceNumber(final long sequenceNumber) {
        if (status.sequenceNumber == sequenceNumber) {
            return false;
        }
        status.sequenceNumber = sequenceNumber;
        return true;
    }

    public Status getStatus() {
        return status;
    }

    protected String membersAsString() {
        return "id: '" + id + "', sequenceNumber: '" + getSequenceNumber() + "', pushIDSet: '" + pushIDSet + "'";
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + membersAsString() + "]";
    }

    public static class Status implements Serializable {

        private long sequenceNumber = -1;
        private long connectionRecreationTimeout;
        private long backupConnectionRecreationTimeout;

        Status() {
        }

        Status(final Status status) {
            this.sequenceNumber = status.sequenceNumber;
            this.connectionRecreationTimeout = status.connectionRecreationTimeout;
            this.backupConnectionRecreationTimeout = status.backupConnectionRecreationTimeout;
        }

        public long getSequenceNumber() {
            return sequenceNumber;
        }

        public long getConnectionRecreationTimeout() {
            return connectionRecreationTimeout;
        }

        public void setConnectionRecreationTimeout(final long connectionRecreationTimeout) {
            this.connectionRecreationTimeout = connectionRecreationTimeout;
        }

        public long getBackupConnectionRecreationTimeout() {
            return backupConnectionRecreationTimeout;
        }

        public void setBackupConnectionRecreationTimeout(final long backupConnectionRecreationTimeout) {
            this.backupConnectionRecreationTimeout = backupConnectionRecreationTimeout;
        }
    }
}
