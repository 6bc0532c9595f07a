package com.calmetra.wmc.utils;

/**
 * A deleted history entry as web access is told of it: its first, second and third values (the
 * callers use entry type, entry id and whether it was a plug-in message).
 */
public class DeletedEntryInfo<A, B, C> {

    public final A first;
    public final B second;
    public final C third;

    public DeletedEntryInfo(A first, B second, C third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
