/*
 * Identifies a participant by a peer string, an alias and a contact id, built through the nested
 * Builder and used as the address type in conversations and entries.
 */
package com.calmetra.wmc.webaccess.objects;

public class WebUri {

    private String peer;
    private String alias;
    /**
     * A Long like WebEntry.contactId, and null when setContactId was not called.
     */
    private Long contactId;

    public WebUri(Builder builder) {
        peer = builder.peer;
        alias = builder.alias;
        contactId = builder.contactId;
    }

    public String getPeer() {
        return peer;
    }

    public String getAlias() {
        return alias;
    }

    public Long getContactId() {
        return contactId;
    }

    public static class Builder {

        private String peer;
        private String alias;
        private Long contactId;

        public WebUri build() {
            return new WebUri(this);
        }

        public Builder setPeer(String peer) {
            this.peer = peer;
            return this;
        }

        public Builder setAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder setContactId(Long contactId) {
            this.contactId = contactId;
            return this;
        }
    }
}
