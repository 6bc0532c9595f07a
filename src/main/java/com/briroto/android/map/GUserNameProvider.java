package com.briroto.android.map;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GCommon;

/**
 * Gives the name that the map shows for a user.
 */
public interface GUserNameProvider extends GCommon {
    String getUserName(GUser user);
}
