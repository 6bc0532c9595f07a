/*
 * Gson model for the message object, which holds a single card and a carousel under separate keys.
 * Any key not sent stays null, so readers test each getter to learn which form arrived.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class MessageSchema {

    @SerializedName("generalPurposeCard")
    private GeneralPurposeCardSchema mGeneralPurposeCardSchema;
    @SerializedName("generalPurposeCardCarousel")
    private GeneralPurposeCardCarouselSchema mGeneralPurposeCardCarouselSchema;

    public GeneralPurposeCardSchema getChatbotGeneralPurposeCard() {
        return mGeneralPurposeCardSchema;
    }

    public GeneralPurposeCardCarouselSchema getChatbotGeneralPurposeCardCarousel() {
        return mGeneralPurposeCardCarouselSchema;
    }
}
