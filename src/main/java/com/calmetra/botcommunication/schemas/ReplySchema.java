/*
 * Gson model for a reply suggestion: display text plus a nested postback object. Unlike most
 * schema classes it has setters, so code can fill one directly instead of only through Gson.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class ReplySchema {

    @SerializedName("displayText")
    private String mDisplayText;
    @SerializedName("postback")
    private PostbackSchema mPostbackSchema;

    public void setDisplayText(String displayText) {
        this.mDisplayText = displayText;
    }

    public void setPostbackSchema(PostbackSchema postbackSchema) {
        this.mPostbackSchema = postbackSchema;
    }

    public String getDisplayText() {
        return mDisplayText;
    }

    public PostbackSchema getPostback() {
        return mPostbackSchema;
    }

}
