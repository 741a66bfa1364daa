package com.icesoft.push.messaging;

import java.io.Serializable;
import java.util.List;
import java.util.logging.Logger;

import org.icepush.PushConfiguration;

public class MessagePayload implements Serializable {

    private static final Logger LOGGER =
            Logger.getLogger(MessagePayload.class.getName());

    private String groupName;
    private String notifyBackURI;
    private PushConfiguration pushConfiguration;
    private String pushId;
    private List pushIdList;
    private String[] pushIds;

    public MessagePayload() {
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

    public String getPushId() {
        return pushId;
    }

    public List getPushIdList() {
        return pushIdList;
    }

    public String[] getPushIds() {
        return pushIds;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public void setNotifyBackURI(final String notifyBackURI) {
        this.notifyBackURI = notifyBackURI;
    }

    public void setPushConfiguration(
            final PushConfiguration pushConfiguration) {
        this.pushConfiguration = pushConfiguration;
    }

    public void setPushId(final String pushId) {
        this.pushId = pushId;
    }

    public void setPushIdList(final List pushIdList) {
        this.pushIdList = pushIdList;
    }

    public void setPushIds(final String[] pushIds) {
        this.pushIds = pushIds;
    }

}
