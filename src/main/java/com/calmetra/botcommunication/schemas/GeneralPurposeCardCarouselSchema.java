/*
 * Gson model for a carousel of cards: one shared layout holding a card width string, and a list of
 * ContentSchema entries read from the content array in JSON order.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GeneralPurposeCardCarouselSchema {

    @SerializedName("layout")
    private CarouselLayoutSchema mCarouselLayoutSchema;
    /**
     * Maps the same content key as the single card, but here it is a JSON array; the field is null
     * when absent.
     */
    @SerializedName("content")
    private List<ContentSchema> mContentSchemaList;

    public CarouselLayoutSchema getCarouselLayout() {
        return mCarouselLayoutSchema;
    }

    public List<ContentSchema> getContentList() {
        return mContentSchemaList;
    }

    public static class CarouselLayoutSchema {

        @SerializedName("cardWidth")
        private String mCardWidth;

        public String getCardWidth() {
            return mCardWidth;
        }

    }
}
