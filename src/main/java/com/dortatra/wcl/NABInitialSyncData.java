package com.dortatra.wcl;

/**
 * Result of the address book's initial sync for one technology, handed over by the engine in
 * NABAPI.EventInitialSyncDoneCallback. No caller reads its contents.
 */
public class NABInitialSyncData {
}
