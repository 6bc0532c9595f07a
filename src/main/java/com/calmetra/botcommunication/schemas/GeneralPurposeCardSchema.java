/*
 * Gson model for a single card: a layout with orientation and image alignment strings, and one
 * ContentSchema under the content key.
 */
package com.calmetra.botcommunication.schemas;

import com.google.gson.annotations.SerializedName;

public class GeneralPurposeCardSchema {

    @SerializedName("layout")
    private LayoutSchema mLayoutSchema;
    /**
     * A single object here; the carousel maps the same content key to a list.
     */
    @SerializedName("content")
    private ContentSchema mChatbotContentSchema;

    public LayoutSchema getLayout() {
        return mLayoutSchema;
    }

    public ContentSchema getContent() {
        return mChatbotContentSchema;
    }

    public static class LayoutSchema {

        /**
         * Both layout values stay raw strings; nothing here checks them against allowed values.
         */
        @SerializedName("cardOrientation")
        private String mCardOrientation;
        @SerializedName("imageAlignment")
        private String mImageAlignment;

        public String getCardOrientation() {
            return mCardOrientation;
        }

        public String getImageAlignment() {
            return mImageAlignment;
        }
    }
}
