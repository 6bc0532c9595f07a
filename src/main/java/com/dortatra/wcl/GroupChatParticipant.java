/*
 * Mutable holder that pairs a participant URI with a participation state. Both fields stay null
 * until their setters run, and because they are protected, subclasses and classes in this package
 * can reach them directly.
 */
package com.dortatra.wcl;

public class GroupChatParticipant {

    protected URI m_uri;
    protected GroupChatParticipantState m_state;

    public URI getUri() {
        return m_uri;
    }

    public void setUri(URI uri) {
        this.m_uri = uri;
    }

    public GroupChatParticipantState getState() {
        return m_state;
    }

    public void setState(GroupChatParticipantState state) {
        this.m_state = state;
    }

    public enum GroupChatParticipantState {

        GCP_STATE_INVITED,
        GCP_STATE_CONNECTED,
        GCP_STATE_DISCONNECTED,
        GCP_STATE_LEFT,
        GCP_STATE_ADDED;

        /**
         * Maps the codes 0 to 4 onto the constants in declaration order, so 1 gives
         * GCP_STATE_CONNECTED. Any other value, such as 5 or -1, falls through to null. Because
         * the method is private, only code inside the enum can call it.
         */
        private static GroupChatParticipantState fromInt(int e){
            switch(e){
                case 0:
                    return GCP_STATE_INVITED;
                case 1:
                    return GCP_STATE_CONNECTED;
                case 2:
                    return GCP_STATE_DISCONNECTED;
                case 3:
                    return GCP_STATE_LEFT;
                case 4:
                    return GCP_STATE_ADDED;
            }
            return null;
        }

    }
}
