/*
 * Value holder for a plugin's id, installed flag, version string, path and mimetype, assembled
 * with the nested Builder and exposed through getters only.
 */
package com.calmetra.wmc.webaccess.objects;

public class WebPlugin {

    private String id;
    /**
     * Boxed, so getInstalled returns null when the builder never set it.
     */
    private Boolean installed;
    /**
     * An opaque string that nothing here parses or compares.
     */
    private String version;
    private String path;
    private String mimetype;

    public WebPlugin(Builder builder) {
        id = builder.id;
        installed = builder.installed;
        version = builder.version;
        path = builder.path;
        mimetype = builder.mimetype;
    }

    public String getId() {
        return id;
    }

    public Boolean getInstalled() {
        return installed;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public String getMimetype() {
        return mimetype;
    }

    /**
     * Setters chain and may be called in any order. Any field that is never set becomes null in
     * the built plugin.
     */
    public static class Builder {

        private String id;
        private Boolean installed;
        private String version;
        private String path;
        private String mimetype;

        public WebPlugin build() {
            return new WebPlugin(this);
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setInstalled(Boolean installed) {
            this.installed = installed;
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

        public Builder setMimetype(String mimetype) {
            this.mimetype = mimetype;
            return this;
        }
    }
}
