/*
 * Stand-in for the messaging library's AbstractMessageHandler.
 */
package com.icesoft.net.messaging;

public abstract class AbstractMessageHandler implements MessageHandler {

    private final MessageSelector messageSelector;

    protected AbstractMessageHandler(final MessageSelector messageSelector) {
        this.messageSelector = messageSelector;
    }

    public MessageSelector getMessageSelector() {
        return messageSelector;
    }
}
