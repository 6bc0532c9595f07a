/*
 * Wraps one string that names a conversation and gives it value semantics, since equals, hashCode
 * and toString use only that string. It is also Parcelable: writeToParcel writes the string as its
 * only field, and CREATOR reads it back through the private Parcel constructor.
 */
package com.dortatra.wcl;

import android.os.Parcel;
import android.os.Parcelable;

/** Identifies a conversation.
 */
public class ConversationId implements Parcelable {

    /** Needed for parcelable */
    @SuppressWarnings("hiding")
    public static final Parcelable.Creator<ConversationId> CREATOR = new Parcelable.Creator<ConversationId>() {

        public ConversationId createFromParcel(Parcel in) {
            return new ConversationId(in);
        }

        public ConversationId[] newArray(int size) {
            return new ConversationId[size];
        }
        
    };
    
    protected String m_id;
    
    public ConversationId()
    {
        // Starts as an empty string rather than null, so hashCode and equals have a string to
        // call.
        m_id = "";
    }

    public ConversationId(String conversationId)
    {
        m_id = conversationId;
    }

    /** Construct a conversation identifier from a URI.
     */
    public ConversationId(URI uri)
    {
        m_id = uri.toString(1);
    }

    private ConversationId(Parcel in)
    {
        m_id = in.readString();
    }

    public String getId() {return m_id;}

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }
    
    @Override
    public String toString() {
        return m_id;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }

        if(!(o instanceof ConversationId)) {
            return false;
        }

        ConversationId other = (ConversationId)o;

        // Two ids built from the same string, such as new ConversationId("a") and one read back
        // from a parcel holding "a", compare equal and hash alike.
        return m_id.equals(other.m_id);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(m_id);
    }
    
}
