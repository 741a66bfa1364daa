/*
 * Holds the data for one push message as a serializable bean: browser and push ID identifiers, a
 * group name, a notify-back URI, a push configuration, a delay, a timestamp and a UUID. Setters
 * store references as given and getters return them, with no checks. Any field may therefore be
 * null, or zero for the longs, and callers share the stored collections and array.
 */
package com.icesoft.push.messaging;

import com.icesoft.push.Browser;
import com.icesoft.push.PushID;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.icepush.PushConfiguration;

/**
 * Serialization writes every field, so any Browser, PushID or PushConfiguration stored here must
 * itself be serializable for the payload to be written.
 */
public class MessagePayload implements Serializable {
    private static final Logger LOGGER =
        Logger.getLogger(MessagePayload.class.getName());

    private String browserID;
    private long delay;
    private String groupName;
    private String notifyBackURI;
    private PushConfiguration pushConfiguration;
    private PushID pushID;
    /**
     * pushID, pushIDString, pushIDSet and pushIDs are set independently; nothing keeps them
     * consistent with each other.
     */
    private String pushIDString;
    private Set<String> pushIDSet;
    private String[] pushIDs;
    private Map<String, Browser> browserMap;
    private long timestamp;
    private UUID uuid;

    /**
     * Leaves every reference null and both longs zero until the setters run.
     */
    public MessagePayload() {}

    public String getBrowserID() {
        return browserID;
    }

    public Map<String, Browser> getBrowserMap() {
        return browserMap;
    }

    public long getDelay() {
        return delay;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getNotifyBackURI() {
        return notifyBackURI;
    }

    public PushConfiguration getPushConfiguration() {
        return pushConfiguration;
    }

    public PushID getPushID() {
        return pushID;
    }

    public String getPushIDString() {
        return pushIDString;
    }

    public Set<String> getPushIDSet() {
        return pushIDSet;
    }

    /**
     * Returns the stored array itself, so writes to it change this payload.
     */
    public String[] getPushIDs() {
        return pushIDs;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setBrowserID(final String browserID) {
        this.browserID = browserID;
    }

    public void setBrowserMap(final Map<String, Browser> browserMap) {
        this.browserMap = browserMap;
    }

    public void setDelay(final long delay) {
        this.delay = delay;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public void setNotifyBackURI(final String notifyBackURI) {
        this.notifyBackURI = notifyBackURI;
    }

    public void setPushConfiguration(final PushConfiguration pushConfiguration) {
        this.pushConfiguration = pushConfiguration;
    }

    public void setPushID(final PushID pushID) {
        this.pushID = pushID;
    }

    public void setPushIDSet(final Set<String> pushIDSet) {
        this.pushIDSet = pushIDSet;
    }

    /**
     * Keeps the caller's array, so later changes the caller makes to it show up here and in
     * toString.
     */
    public void setPushIDs(final String[] pushIDs) {
        this.pushIDs = pushIDs;
    }

    public void setPushIDString(final String pushIDString) {
        this.pushIDString = pushIDString;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUUID(final UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Each value is wrapped in quotes. pushIDs is shown through a list so its elements print, as
     * in "pushIDs: '[a, b]'", or as null when unset.
     */
    public String toString() {
        // Reads through the getters; a null reference prints as the text null inside its quotes.
        return new StringBuilder()
            .append("MessagePayload[")
                .append("browserID: '").append(getBrowserID()).append("', ")
                .append("browserMap: '").append(getBrowserMap()).append("', ")
                .append("delay: '").append(getDelay()).append("', ")
                .append("groupName: '").append(getGroupName()).append("', ")
                .append("notifyBackURI: '").append(getNotifyBackURI()).append("', ")
                .append("pushConfiguration: '").append(getPushConfiguration()).append("', ")
                .append("pushID: '").append(getPushID()).append("', ")
                .append("pushIDSet: '").append(getPushIDSet()).append("', ")
                .append("pushIDs: '").append(getPushIDs() == null ? null : Arrays.asList(getPushIDs())).append("', ")
                .append("pushIDString: '").append(getPushIDString()).append("', ")
                .append("timestamp: '").append(getTimestamp()).append("', ")
                .append("uuid: '").append(getUUID()).append("'")
            .append("]")
            .toString();
    }
}
