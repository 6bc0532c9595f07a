/*
 * Gson target for a JSON object whose suggestions array is read into a list of SuggestionSchema;
 * getSuggestions returns null when that key is absent.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RootSuggestions {

    @SerializedName("suggestions")
    private List<SuggestionSchema> mChatbotSuggestions;

    public List<SuggestionSchema> getSuggestions() {
        return mChatbotSuggestions;
    }
}
