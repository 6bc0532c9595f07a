/*
 * Holds one sticker's name along with thumbnail and image strings, filled through the nested
 * Builder and listed inside WebStickerLibrary.
 */
package com.calmetra.wmc.webaccess.objects;

public class WebSticker {

    private String name;
    private String thumbnail;
    private String image;

    public WebSticker(Builder builder) {
        name = builder.name;
        thumbnail = builder.thumbnail;
        image = builder.image;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getImage() {
        return image;
    }

    public static class Builder {

        private String name;
        private String thumbnail;
        private String image;

        /**
         * Each call creates a new sticker from the builder's current values, and any field that
         * was never set is null.
         */
        public WebSticker build() {
            return new WebSticker(this);
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }
    }
}
