package com.lanvevan.tracker.model;

/**
 * One message (messageDetail), with the fields of a message list row.
 */
public class MessageDetailEntry {
    private int code;
    private MessageListEntry.RecordBean record;

    public MessageListEntry.RecordBean getRecord() {
        return record;
    }
}
