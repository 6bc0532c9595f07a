/*
 * Holds a favorites cursor, a most-contacted cursor and contact info keyed by string.
 */
package com.ixvoza.callplus.phone.fragment;

import android.database.Cursor;

import com.ixvoza.callplus.utils.CallPlusContactInfo;

import java.util.HashMap;

public final class FavoritesLoaderResult {

    Cursor favoritesCursor;
    Cursor mostContactedCursor;
    HashMap<String, CallPlusContactInfo> contactsMap;

}
