package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

/**
 * The postback of a reply or action: the data sent back to the chatbot when it is chosen.
 */
public class PostbackSchema {

    @SerializedName("data")
    private String mData;

    public String getData() {
        return mData;
    }

    public void setData(String data) {
        mData = data;
    }
}
