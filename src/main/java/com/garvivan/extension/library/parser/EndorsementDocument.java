/*
 * Mutable holder for one endorsement's identifiers, hash, publisher fingerprint bytes, package
 * name and two version codes.
 */
package com.garvivan.extension.library.parser;

public class EndorsementDocument {

    public String application;
    public String entity;
    public String privacyAddress;
    public String hash;
    public byte publisherFingerprint[];
    public String packageName;
    public int versionCode;
    public int maxVersionCode;

}
