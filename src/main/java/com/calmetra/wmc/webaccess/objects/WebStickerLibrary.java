/*
 * Describes a sticker library: id, display order, version, path, title, two thumbnail strings, its
 * WebSticker list and a hidden flag, all set through the nested Builder and read back through
 * getters.
 */
package com.calmetra.wmc.webaccess.objects;

import java.util.List;

public class WebStickerLibrary {

    private String id;
    /**
     * Boxed Integer that is null when unset, so any comparison by order must handle null.
     */
    private Integer order;
    private String version;
    private String path;
    private String title;
    /**
     * thumbnailNormal and thumbnailActive are set independently, and neither falls back to the
     * other when null.
     */
    private String thumbnailNormal;
    private String thumbnailActive;
    /**
     * Holds the same list reference that was passed to setStickers, so later changes to that list
     * show here.
     */
    private List<WebSticker> stickers;
    /**
     * Boxed, so isHidden returns null rather than false when it was never set.
     */
    private Boolean hidden;

    public WebStickerLibrary(Builder builder) {
        id = builder.id;
        order = builder.order;
        version = builder.version;
        path = builder.path;
        title = builder.title;
        thumbnailNormal = builder.thumbnailNormal;
        thumbnailActive = builder.thumbnailActive;
        stickers = builder.stickers;
        hidden = builder.hidden;
    }

    public String getId() {
        return id;
    }

    public Integer getOrder() {
        return order;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailNormal() {
        return thumbnailNormal;
    }

    public String getThumbnailActive() {
        return thumbnailActive;
    }

    public List<WebSticker> getStickers() {
        return stickers;
    }

    public Boolean isHidden() {
        return hidden;
    }

    /**
     * Setters return the builder for chaining. build can be called more than once, and each result
     * shares the builder's stickers list.
     */
    public static class Builder {

        private String id;
        private Integer order;
        private String version;
        private String path;
        private String title;
        private String thumbnailNormal;
        private String thumbnailActive;
        private List<WebSticker> stickers;
        private Boolean hidden;

        public WebStickerLibrary build() {
            return new WebStickerLibrary(this);
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setOrder(Integer order) {
            this.order = order;
            return this;
        }

        public Builder setVersion(String version) {
            this.version = version;
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setThumbnailNormal(String thumbnailNormal) {
            this.thumbnailNormal = thumbnailNormal;
            return this;
        }

        public Builder setThumbnailActive(String thumbnailActive) {
            this.thumbnailActive = thumbnailActive;
            return this;
        }

        public Builder setStickers(List<WebSticker> stickers) {
            this.stickers = stickers;
            return this;
        }

        public Builder setHidden(Boolean hidden) {
            this.hidden = hidden;
            return this;
        }
    }
}
