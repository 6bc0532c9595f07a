/*
 * Top-level Gson wrapper for a suggestion response: the response key holds a ResponseSchema, which
 * carries a reply and an action under separate keys. Both levels have setters, so a response can
 * be assembled in code as well as parsed. An absent key leaves its field null.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class RootResponseSchema {

    @SerializedName("response")
    private ResponseSchema mResponseSchema;

    public ResponseSchema getResponse() {
        return mResponseSchema;
    }

    public void setResponse(ResponseSchema responseSchema) {
        mResponseSchema = responseSchema;
    }

    public static class ResponseSchema {

        @SerializedName("reply")
        private ReplySchema mReplySchema;
        @SerializedName("action")
        private ActionSchema mActionSchema;

        public ReplySchema getReply() {
            return mReplySchema;
        }

        public ActionSchema getAction() {
            return mActionSchema;
        }

        public void setReply(ReplySchema replySchema) {
            mReplySchema = replySchema;
        }

        public void setAction(ActionSchema actionSchema) {
            mActionSchema = actionSchema;
        }
    }
}
