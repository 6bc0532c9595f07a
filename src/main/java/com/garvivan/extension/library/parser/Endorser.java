/*
 * Holds one endorser's name, hash text and raw hash bytes, and copies the byte array on
 * construction and on clone so that instances never share it.
 */
package com.garvivan.extension.library.parser;

public class Endorser implements Cloneable {

    public String name;
    public String hash;
    public byte[] hashValue;

    public Endorser(String name, String hash, byte[] hashValue) {
        super();
        this.name = name;
        this.hash = hash;
        if (hashValue == null){
            this.hashValue = null;
        }else {
            this.hashValue = new byte[hashValue.length];
            System.arraycopy(hashValue, 0, this.hashValue, 0, hashValue.length);
        }
    }

    /**
     * Empty only when all three fields are null; empty strings or a zero-length array still count
     * as content.
     */
    public boolean isEmpty() {
        return name == null && hash==null && hashValue==null;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies the array reference, so the array is replaced below to keep the copy
        // independent.
        Endorser endorser = (Endorser)super.clone();
        if (hashValue == null){
            endorser.hashValue = null;
        }else {
            endorser.hashValue = new byte[hashValue.length];
            System.arraycopy(hashValue, 0, endorser.hashValue, 0, hashValue.length);
        }
        return endorser;
    }
}
