/*
 * Tracks which peer instances are alive and shares browser state among them over messaging. Each
 * instance has a random UUID; start schedules a task that every second publishes a Status message
 * with this instance's browsers, a timestamp and the UUID, then calls scan. handleStatus takes one
 * peer's status, refreshes its Record, tracks clock skew by node address and merges its browsers
 * into the local push group manager. scan treats peers silent for over 5 s as gone and
 * handleShutdown drops them; shutdown stops the task and publishes a Shutdown message. The push
 * group manager, message service and this object must be registered in PushInternalContext before
 * start.
 */
package com.icesoft.push;

import com.icesoft.push.messaging.MessagePayload;
import com.icesoft.push.messaging.PushMessageService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.icepush.Configuration;
import org.icepush.PushGroupManager;
import org.icepush.PushInternalContext;

public class StatusManager {
    private static final Logger LOGGER =
            Logger.getLogger(StatusManager.class.getName());

    /**
     * Random identity of this instance; it is registered in PushInternalContext and sent in every
     * Status and Shutdown message.
     */
    private final UUID uuid = UUID.randomUUID();

    /**
     * Orders UUIDs by their most significant bits, then their least, each compared as signed
     * longs; getHigherKey sorts with it to pick a successor.
     */
    private final Comparator<UUID> uuidComparator;
    /**
     * Known instances by UUID, this one included. Its iterators tolerate the removals that
     * handleShutdown makes during scan's loop.
     */
    private final ConcurrentHashMap<UUID, Record> uuidRecordMap;
    /**
     * Maps node address to the last observed skew in ms, holding only nodes currently over the
     * threshold.
     */
    private final Map<String, Long> clockSkewMap;
    private final long clockSkewThreshold;

    private final InternalPushGroupManager internalPushGroupManager;

    private final ScheduledThreadPoolExecutor executor;

    /**
     * Starts at 0, so the first call to scan always runs.
     */
    private long lastScanTimestamp;

    /**
     * Time of the last full clock-skew log; logClockSkewsConditionally compares against it.
     */
    private long logTimestamp;

    /**
     * Handle of the periodic status task; null before start and after stop.
     */
    private ScheduledFuture scheduledFuture;

    public StatusManager(
            final ScheduledThreadPoolExecutor executor,
            final Configuration configuration) {
        if (LOGGER.isLoggable(Level.FINE)) {
            LOGGER.log(Level.FINE, "Enterprise Push Server UUID '" + uuid + "'");
        }
        // Registered under the key "java.util.UUID$eps" so other code can read it.
        PushInternalContext.getInstance()
                .setAttribute(UUID.class.getName() + "$eps", uuid);

        uuidComparator = new Comparator<UUID>() {
            @Override
            public int compare(UUID uuid1, UUID uuid2) {
                // Example: high bits of -5 and 3 give -1, because the comparison is signed. Equal
                // high bits fall through to the low bits, and 0 is returned only when both halves
                // match.
                if (uuid1.getMostSignificantBits() <
                        uuid2.getMostSignificantBits()) {
                    return -1;
                } else if (uuid1.getMostSignificantBits() >
                        uuid2.getMostSignificantBits()) {
                    return 1;
                } else if (uuid1.getLeastSignificantBits() <
                        uuid2.getLeastSignificantBits()) {
                    return -1;
                } else if (uuid1.getLeastSignificantBits() >
                        uuid2.getLeastSignificantBits()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
        uuidRecordMap = new ConcurrentHashMap<UUID, Record>();
        // This instance's own record has no node address and is never touched; scan skips it by
        // UUID.
        uuidRecordMap.put(uuid, new Record(uuid, null));
        clockSkewMap = new HashMap<String, Long>();
        // The push group manager is read once here, so it must already be registered in
        // PushInternalContext.
        internalPushGroupManager =
                (InternalPushGroupManager) PushInternalContext.getInstance()
                        .getAttribute(PushGroupManager.class.getName());

        this.executor = executor;

        // Defaults to 250 ms; differences at or below it are not recorded as skew.
        clockSkewThreshold = configuration.getAttributeAsLong(
                "clockSkewThreshold", 250L);
    }

    public UUID getUUID() {
        return uuid;
    }

    /**
     * Removes the failed instance's record. The successor is computed only for logging, and a null
     * node address, as on this instance's own record, is shown as localhost.
     */
    public void handleShutdown(final UUID failureUUID) {
        if (LOGGER.isLoggable(Level.INFO)) {
            LOGGER.log(Level.INFO,
                    "Handle shutdown for EPS instance '" + failureUUID + "@" +
                            uuidRecordMap.get(failureUUID).nodeAddress + "'");
        }

        // getHigherKey runs before the removal, so the failed UUID is still in the sorted list and
        // its neighbour can be found.
        UUID _successorUUID = getHigherKey(failureUUID);

        if (LOGGER.isLoggable(Level.INFO)) {
            String _successorNodeAddress =
                    uuidRecordMap.get(_successorUUID).nodeAddress;
            LOGGER.log(Level.INFO, "EPS instance '" + failureUUID + "@" +
                    uuidRecordMap.get(failureUUID).nodeAddress +
                    "' to be taken over by EPS instance '" + _successorUUID +
                    "@" +
                    (_successorNodeAddress != null ? _successorNodeAddress :
                            "localhost") + "'.");
        }

        uuidRecordMap.remove(failureUUID);
    }

    /**
     * Handles one peer's status: registers or refreshes its Record, updates its clock skew and
     * merges the peer's browsers into local state.
     */
    public void handleStatus(
            final String remoteNodeAddress, final UUID remoteUUID,
            final long remoteTimestamp,
            final Map<String, Browser> remoteBrowserMap) {
        Record _record = uuidRecordMap.get(remoteUUID);
        if (_record == null) {
            uuidRecordMap.put(remoteUUID, _record =
                    new Record(remoteUUID, remoteNodeAddress));
        }
        // Refreshing the timestamp keeps scan from treating this peer as disappeared for another 5
        // s.
        _record.touch();

        long _now = System.currentTimeMillis();
        // Example: now 10,000 and remote 9,600 give 400 ms, which is over the default 250, so the
        // node is recorded.
        long _difference = Math.abs(_now - remoteTimestamp);
        if (_difference > clockSkewThreshold) {
            if (LOGGER.isLoggable(Level.FINE)) {
                LOGGER.log(Level.FINE, "Remote: '" + remoteNodeAddress +
                        "', Difference: " + _difference + " ms.");
            }

            // A newly skewed node logs the whole table at once; a node already in the map triggers
            // a log only if the last one is 60 s old.
            if (clockSkewMap.put(remoteNodeAddress, _difference) == null) {
                logClockSkews();
            } else {
                logClockSkewsConditionally();
            }
        } else if (clockSkewMap.remove(remoteNodeAddress) != null) {
            logClockSkews();
        }

        for (String _remoteBrowserID : remoteBrowserMap.keySet()) {
            Browser _localBrowser = (Browser) internalPushGroupManager
                    .getBrowser(_remoteBrowserID);
            Browser _remoteBrowser = remoteBrowserMap.get(_remoteBrowserID);
            // For a browser known locally, the remote timeouts are adopted only if the remote
            // sequence number is higher; an equal or lower one leaves local state unchanged.
            if (_localBrowser != null) {
                org.icepush.Browser.Status _localBrowserStatus =
                        _localBrowser.getStatus();
                org.icepush.Browser.Status _remoteBrowserStatus =
                        _remoteBrowser.getStatus();
                long remoteSequenceNumber =
                        _remoteBrowserStatus.getSequenceNumber();
                if (_localBrowser.getSequenceNumber() < remoteSequenceNumber) {
                    _localBrowserStatus.setConnectionRecreationTimeout(
                            _remoteBrowserStatus.getConnectionRecreationTimeout());
                    _localBrowserStatus.setBackupConnectionRecreationTimeout(
                            _remoteBrowserStatus
                                    .getBackupConnectionRecreationTimeout());

                    // Each push ID of the remote browser that also exists locally has its expiry
                    // restarted if older than the remote sequence number; IDs unknown locally are
                    // skipped.
                    for (String _remotePushIDString : _remoteBrowser
                            .getPushIDSet()) {
                        PushID _pushID = (PushID) internalPushGroupManager
                                .getPushID(_remotePushIDString);
                        if (_pushID != null) {
                            _pushID.restartExpiryTimeoutIfOlder(
                                    remoteSequenceNumber);
                        }
                    }
                }
            } else {
                // For a browser unknown locally, a new Browser built from the remote one is added.
                internalPushGroupManager.addBrowser(new Browser(_remoteBrowser));
            }
        }
    }

    /**
     * Stops the task first so that no Status message follows the Shutdown message. If no
     * PushMessageService is registered, nothing is published.
     */
    public void shutdown() {
        stop();

        MessagePayload _messagePayload = new MessagePayload();
        _messagePayload.setUUID(uuid);
        PushMessageService _pushMessageService =
                (PushMessageService) PushInternalContext.getInstance()
                        .getAttribute(PushMessageService.class.getName());
        if (_pushMessageService != null) {
            _pushMessageService.publishNow(_messagePayload, "Shutdown");
        }
    }

    public void start() {
        // The first run comes after 1 s, and later runs every 1 s.
        scheduledFuture = executor.scheduleAtFixedRate(
                newStatusTask(), 1000, 1000,
                TimeUnit.MILLISECONDS);
    }

    public void stop() {
        if (scheduledFuture != null) {
            // Cancels with interruption; resetting the field to null lets stop be called again
            // without effect and lets start run later.
            scheduledFuture.cancel(true);
            scheduledFuture = null;
        }
    }

    /**
     * Factory for the periodic task; the default task publishes status over messaging.
     */
    protected StatusTask newStatusTask() {
        return new MessagingStatusTask();
    }

    /**
     * Runs only if more than 5,000 ms have passed since the last scan. After a scan at 10,000, a
     * call at 15,000 is skipped and one at 16,000 runs.
     */
    protected void scan() {
        long _now = System.currentTimeMillis();
        if (_now - lastScanTimestamp > 5000)
        {
            lastScanTimestamp = _now;

            for (Map.Entry<UUID, Record> _entry : uuidRecordMap.entrySet()) {
                UUID _uuid = _entry.getKey();
                if (!uuid.equals(_uuid)) {
                    Record _record = _entry.getValue();
                    // Remote instances silent for too long are treated as gone.
                    if (_now - _record.timestamp > 5000)
                    {
                        if (LOGGER.isLoggable(Level.WARNING)) {
                            LOGGER.log(Level.WARNING,
                                    "EPS instance '" + _uuid + "@" +
                                            _record.nodeAddress +
                                            "' has disappeared.");
                        }

                        // Removes the entry while the loop is still iterating, which the
                        // concurrent map permits.
                        handleShutdown(_entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Sorts all known UUIDs and returns the one after key, wrapping around: with A < B < C, C
     * yields A. If key is absent, indexOf gives -1 and the smallest UUID is returned; with one
     * entry, key is its own successor.
     */
    private UUID getHigherKey(final UUID key) {
        ArrayList<UUID> keyList = new ArrayList<UUID>(uuidRecordMap.keySet());
        Collections.sort(keyList, uuidComparator);

        int keyIndex = keyList.indexOf(key);

        keyIndex++;

        if (keyIndex >= keyList.size()) {
            return keyList.get(0);
        } else {
            return keyList.get(keyIndex);
        }
    }

    /**
     * Writes every current skew at FINE; logTimestamp is updated only when FINE is enabled.
     */
    private void logClockSkews() {
        if (LOGGER.isLoggable(Level.FINE)) {
            StringBuilder _stringBuilder = new StringBuilder();
            _stringBuilder.append("Clock Skews:\r\n\r\n");
            for (Map.Entry _mapEntry : clockSkewMap.entrySet()) {
                _stringBuilder.append("Remote: '").append(_mapEntry.getKey())
                        .append("', ").append("Difference: ")
                        .append(_mapEntry.getValue()).append(" ms.\r\n");
            }
            LOGGER.log(Level.FINE, _stringBuilder.toString());

            logTimestamp = System.currentTimeMillis();
        }
    }

    private void logClockSkewsConditionally() {
        // Already known skewed nodes cause at most one log per 60,000 ms.
        if (System.currentTimeMillis() - logTimestamp >= 60000) {
            logClockSkews();
        }
    }

    /**
     * Liveness entry for one instance; timestamp stays 0 until touch is called.
     */
    public static class Record {
        private final String nodeAddress;
        private final UUID uuid;

        private long timestamp;

        private Record(final UUID uuid, final String nodeAddress) {
            this.uuid = uuid;
            this.nodeAddress = nodeAddress;
        }

        private void touch() {
            timestamp = System.currentTimeMillis();
        }
    }

    protected interface StatusTask extends Runnable {
    }

    /**
     * Its instance initializer reads the push group manager, message service and StatusManager
     * from PushInternalContext, so all three must be registered before start creates the task.
     */
    private static class MessagingStatusTask implements Runnable, StatusTask {
        private static final Logger LOGGER =
                Logger.getLogger(MessagingStatusTask.class.getName());

        private final InternalPushGroupManager internalPushGroupManager;
        private final PushMessageService pushMessageService;

        private final StatusManager statusManager;

        {
            internalPushGroupManager =
                    (InternalPushGroupManager) PushInternalContext.getInstance()
                            .getAttribute(PushGroupManager.class.getName());
            pushMessageService =
                    (PushMessageService) PushInternalContext.getInstance()
                            .getAttribute(PushMessageService.class.getName());

            statusManager =
                    (StatusManager) PushInternalContext.getInstance().getAttribute(
                            StatusManager.class.getName());
        }

        @Override
        public void run() {
            try {
                MessagePayload messagePayload = new MessagePayload();
                // Each browser in the map must be this package's Browser because of the cast; a
                // new Browser built from it is published, keyed by its ID.
                Map<String, org.icepush.Browser> _browserStatusMapSource = internalPushGroupManager.getBrowserMap();
                Map<String, Browser> _browserStatusMapTarget = new HashMap<String, Browser>();
                for (org.icepush.Browser _browser : _browserStatusMapSource.values()) {
                    _browserStatusMapTarget.put(_browser.getID(),
                            new Browser((Browser) _browser));
                }
                messagePayload.setBrowserMap(_browserStatusMapTarget);
                messagePayload.setTimestamp(System.currentTimeMillis());
                messagePayload.setUUID(statusManager.getUUID());
                pushMessageService.publish(messagePayload, "Status");

                // Scan comes after the publish, so a failed publish also skips this round's scan.
                statusManager.scan();
            } catch (Exception exception) {
                if (LOGGER.isLoggable(Level.WARNING)) {
                    LOGGER.log(Level.WARNING,
                            "Exception caught on " + getClass().getName() +
                                    " Runnable.", exception);
                }
            }
        }
    }
}
