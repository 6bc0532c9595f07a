/*
 * Column projection for phone lookups, paired with constants giving each column's position in
 * _PROJECTION; reordering the array means renumbering the constants so that cursor reads stay
 * aligned.
 */
package com.ixvoza.callplus.utils.phone;

final class PhoneQuery {

    public static final String[] _PROJECTION = new String[] { 
        "_id",          // 0
        "display_name", // 1
        "type",         // 2
        "label",        // 3
        "number",       // 4
        "photo_id",     // 5
        "lookup",       // 6
        "photo_uri",    // 7
     };

    public static final int PERSON_ID = 0;

    public static final int NAME = 1;

    public static final int PHONE_TYPE = 2;

    public static final int LABEL = 3;

    /**
     * Reads the "number" column.
     */
    public static final int MATCHED_NUMBER = 4;

    public static final int PHOTO_ID = 5;

    public static final int LOOKUP_KEY = 6;

    public static final int PHOTO_URI = 7;
}
