/*
 * Gson target for one suggestion, holding a reply object and an action object; each stays null
 * when its key is absent from the JSON.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class SuggestionSchema {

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
}
