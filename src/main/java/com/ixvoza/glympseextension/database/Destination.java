/*
 * Carries a saved destination's label, address, coordinates, receiver and insertion time from the
 * destination queries to their callers. It has accessors only and keeps Object's identity
 * equality.
 */
package com.ixvoza.glympseextension.database;

/**
 * Holder for one destinations_table row, filled by BrirotoDao.readDestination.
 */
public class Destination {
    private String receiver;
    private String place;
    private String address;
    /**
     * Milliseconds since the epoch, as written by saveDestination.
     */
    private long insertionTime;
    /**
     * Boxed, so an unset coordinate reads as null; readDestination sets both coordinates from
     * their TEXT columns.
     */
    private Double latitude;
    private Double longitude;

    public String getPlace() {
        return place;
    }

    public void setInsertionTime(long insertionTime) {
        this.insertionTime = insertionTime;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getInsertionTime() {
        return insertionTime;
    }

    public String getReceiver() {
        return receiver;
    }

    public String getAddress() {
        return address;
    }
}
