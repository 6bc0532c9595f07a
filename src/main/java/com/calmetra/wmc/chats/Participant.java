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
     * Orders by descending participant ID. With equal IDs, orders by ascending URI hash.
     * A null URI throws.
     */
    @Override
    public int compareTo(@NonNull Participant otherParticipant) {
        int returnValue = 1;
        if (mParticipantId == otherParticipant.mParticipantId) {
            returnValue = Integer.compare(mParticipantUri.hashCode(),
                    otherParticipant.mParticipantUri.hashCode());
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
