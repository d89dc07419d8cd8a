package com.lanvevan.tracker.model;

import java.util.List;

/**
 * The feedback the account has sent (listFeedback), newest first, each with the supplier's reply
 * once there is one (an empty reply and a replytime of 0 until then).
 */
public class FeedbackListEntry {
    private int code;
    private List<RecordBean> record;

    public List<RecordBean> getRecord() {
        return record;
    }

    public static class RecordBean {
        private long feedbackid;
        private String content;
        private long createtime;
        private String reply;
        private long replytime;

        public long getFeedbackid() {
            return feedbackid;
        }

        public String getContent() {
            return content;
        }

        public long getCreatetime() {
            return createtime;
        }

        public String getReply() {
            return reply;
        }

        public long getReplytime() {
            return replytime;
        }
    }
}
