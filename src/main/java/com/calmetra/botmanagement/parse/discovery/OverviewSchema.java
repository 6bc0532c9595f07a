/*
 * Maps the overview JSON's four sections, each a BotsListSchema. A section whose key is absent
 * stays null, and parseOverview then leaves the matching catalog list unset instead of failing.
 */
package com.calmetra.botmanagement.parse.discovery;

import com.google.gson.annotations.SerializedName;

/**
 * Class that represents the JSON with a catalog of chatbots items
 */
class OverviewSchema {

    @SerializedName("featured")
    private BotsListSchema mFeatured;

    @SerializedName("recommended")
    private BotsListSchema mRecommended;

    @SerializedName("top")
    private BotsListSchema mTop;

    @SerializedName("new")
    private BotsListSchema mNew;

    BotsListSchema getFeatured() {
        return mFeatured;
    }

    BotsListSchema getRecommended() {
        return mRecommended;
    }

    BotsListSchema getTop() {
        return mTop;
    }

    BotsListSchema getNew() {
        return mNew;
    }
}
