/*
 * Holds one page of a Gson-parsed chatbot list: the entries plus the paging counts from
 * "itemsReturned", "startIndex" and "totalItems". ChatbotDiscoveryParser reads the entries through
 * getChatbots, both for each overview section and for standalone lists.
 */
package com.calmetra.botmanagement.parse.discovery;

import com.google.gson.annotations.SerializedName;
import com.calmetra.botmanagement.parse.information.ChatbotSimpleSchema;

import java.util.List;

/**
 * Class that represents a JSON of a chatbots list - e.g. featured chatbots list, recommended chatbots list, ...
 */
public class BotsListSchema {

    @SerializedName("bots")
    private List<ChatbotSimpleSchema> mChatbots;

    @SerializedName("itemsReturned")
    private Integer mItemsReturned;

    /**
     * The offset comes from the "startIndex" key, unlike CategoriesSchema, which reads "offset".
     */
    @SerializedName("startIndex")
    private Integer mOffset;

    @SerializedName("totalItems")
    private Integer mTotalItems;

    List<ChatbotSimpleSchema> getChatbots() {
        return mChatbots;
    }

    public Integer getItemsReturned() {
        return mItemsReturned;
    }

    public Integer getOffset() {
        return mOffset;
    }

    public Integer getTotalItems() {
        return mTotalItems;
    }
}
