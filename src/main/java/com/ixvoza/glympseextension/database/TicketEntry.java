/*
 * Holds one tickets_table row as read or written by BrirotoDao. Its identity rests on the ticket
 * URI alone: equals and hashCode compare only uri, so two entries for the same ticket in different
 * states are equal and collapse into one in a HashSet.
 */
package com.ixvoza.glympseextension.database;

public class TicketEntry {
    private String uri;
    private int status;
    private long insertionTime;
    /**
     * Stays 0 until an expire time is stored, matching the column default.
     */
    private long expireTime;
    /**
     * Decimal text of createEntry's int hash, and the key used by markEntrySent and
     * updateExpireTime.
     */
    private String objectId;
    private String sender;
    private String receiver;
    /**
     * Neither readEntry nor createEntry fills this; it stays null until setDestination is called.
     */
    private Destination destination;
    private String code;
    /**
     * 1 for true and 0 for false, as stored in entry_expire_on_arrival.
     */
    private int expireOnArrival;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public void setDestination(Destination destination) {
        this.destination = destination;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getInsertionTime() {
        return insertionTime;
    }

    public void setExpireOnArrival(int expireOnArrival) {
        this.expireOnArrival = expireOnArrival;
    }

    public void setInsertionTime(long insertionTime) {
        this.insertionTime = insertionTime;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getSender() {
        return sender;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getUri() {
        return uri;
    }

    public Destination getDestination() {
        return destination;
    }

    @Override
    public boolean equals(Object obj) {
        // getClass is used rather than instanceof, so a subclass instance never equals a
        // TicketEntry. Two entries with null uri count as equal.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TicketEntry other = (TicketEntry) obj;
        if (uri != null) {
            return uri.equals(other.uri);
        } else if (other.uri != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes uri only, consistent with equals; a null uri hashes to 0.
        return uri != null ? uri.hashCode() : 0;
    }

    public int getExpireOnArrival() {
        return expireOnArrival;
    }
}
