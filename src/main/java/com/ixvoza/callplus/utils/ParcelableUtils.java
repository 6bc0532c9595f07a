/*
 * Writes booleans and nullable Doubles to a Parcel using a one-byte flag format that only the
 * matching read methods here understand.
 */
package com.ixvoza.callplus.utils;

import android.os.Parcel;

public class ParcelableUtils {

    /**
     * true is written as 0x1f and false as 0x0f. readBoolean treats any byte other than 0x0f as
     * true, so reads and writes must stay paired in order.
     */
    public static void writeBoolean(Parcel parcel, boolean value){
        parcel.writeByte(value ? (byte) 0x1f : (byte) 0x0f);
    }

    public static boolean readBoolean(Parcel parcel){
        return parcel.readByte() != (byte) 0x0f;
    }

    /**
     * A null value is written as a single false flag with no double after it. readDouble mirrors
     * this by reading the double only after a true flag.
     */
    public static void writeDouble(Parcel parcel, Double value) {
        writeBoolean(parcel, value != null);
        if (value != null) {
            parcel.writeDouble(value);
        }
    }

    public static Double readDouble(Parcel parcel) {
        boolean isNotNull = readBoolean(parcel);
        return isNotNull ? parcel.readDouble() : null;
    }

}
