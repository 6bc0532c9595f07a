package com.calmetra.wmc.chats;

import android.support.annotation.NonNull;

import com.dortatra.wcl.URI;

/**
 * Class that represents a participant.
 */
public class Participant implements Comparable<Participant> {

    private long mParticipantId;

    private URI mParticipantUri;

    public Participant(long participantId, URI participantUri) {
        this.mParticipantId = participantId;
        this.mParticipantUri = participantUri;
    }

    /**
     * Orders by descending participant ID. With equal IDs, the result is 0 when this URI's hash is
     * not greater than the other's and 1 otherwise, never -1. A null URI throws.
     */
    @Override
    public int compareTo(@NonNull Participant otherParticipant) {
        int returnValue = 1;
        if (mParticipantId == otherParticipant.mParticipantId) {
            if (mParticipantUri.hashCode() <= otherParticipant.mParticipantUri.hashCode()) {
                returnValue = 0;
            }
        } else if (mParticipantId > otherParticipant.mParticipantId) {
            returnValue = -1;
        }
        return returnValue;
    }

    public long getParticipantId() {
        return mParticipantId;
    }

    public URI getParticipantUri() {
        return mParticipantUri;
    }
}
