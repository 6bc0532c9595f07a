/*
 * Pairs a state string with a Long timestamp, built through the nested Builder and held per
 * participant by WebConversation and WebEntry.
 */
package com.calmetra.wmc.webaccess.objects;

public class WebState {

    private String state;
    /**
     * Boxed, so null when setStateTimestamp was not called.
     */
    private Long stateTimestamp;

    public WebState(Builder builder) {
        state = builder.state;
        stateTimestamp = builder.stateTimestamp;
    }

    public String getState() {
        return state;
    }

    public Long getStateTimestamp() {
        return stateTimestamp;
    }

    public static class Builder {

        private String state;
        private Long stateTimestamp;

        public WebState build() {
            return new WebState(this);
        }

        public Builder setState(String state) {
            this.state = state;
            return this;
        }

        public Builder setStateTimestamp(Long stateTimestamp) {
            this.stateTimestamp = stateTimestamp;
            return this;
        }

    }
}
