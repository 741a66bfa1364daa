/*
 * Adds to the base browser the UUID of whatever handled its latest sequence update. Each
 * setSequenceNumber call reads that UUID from the push internal context and stores it, and the
 * copy constructor and string form carry it along.
 */
package com.icesoft.push;

import java.io.Serializable;
import java.util.UUID;
import java.util.logging.Logger;

import org.icepush.PushInternalContext;

public class Browser extends org.icepush.Browser implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(Browser.class.getName());

    private UUID lastHandledBy;

    protected Browser(final Browser browser) {
        super(browser);

        this.lastHandledBy = browser.getLastHandledBy();
    }

    protected Browser(final String id) {
        super(id);
    }

    public boolean setSequenceNumber(final long sequenceNumber) {
        final boolean _modified = super.setSequenceNumber(sequenceNumber);

        // Runs after the superclass update whatever its outcome, but only the superclass flag is
        // returned, not whether the UUID changed.
        setLastHandledBy((UUID) PushInternalContext.getInstance().getAttribute(UUID.class.getName() + "$eps"));

        return _modified;
    }

    protected UUID getLastHandledBy() {
        return lastHandledBy;
    }

    protected String membersAsString() {
        return "lastHandledBy: '" + getLastHandledBy() + "', "
                + super.membersAsString();
    }

    /**
     * True only on a real change: null to null or equal UUIDs give false, while a non-null value
     * replaced by null gives true.
     */
    protected boolean setLastHandledBy(final UUID lastHandledBy) {
        if ((this.lastHandledBy == null && lastHandledBy != null)
                || (this.lastHandledBy != null && !this.lastHandledBy.equals(lastHandledBy))) {
            this.lastHandledBy = lastHandledBy;

            return true;
        } else {
            return false;
        }
    }
}
