/*
 * Supplies the names shown for users. The current user is always shown with the "me" string, and
 * any user with no usable name is shown with the "friend" string. getDisplayName first tries the
 * contact name saved for the sender of a database ticket entry, then falls back to getUserName.
 * getUserName uses the user's nickname.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.Context;
import android.text.TextUtils;

import com.briroto.android.api.GUser;
import com.briroto.android.map.GUserNameProvider;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;

class UserNameProvider implements GUserNameProvider {

    private Context context;

    UserNameProvider(Context context) {
        this.context = context;
    }

    /**
     * When user is non-null and not the current user, record must not be null, because its sender
     * is looked up. A null user skips straight to the "friend" string.
     */
    String getDisplayName(GUser user, TicketEntry record) {
        String userName = null;
        if (user != null) {
            // if this is our user (the current one)
            if (user.isSelf()) return context.getString(R.string.g_me);
            userName = BrirotoDao.getContactDisplayName(context, record.getSender());
            if (TextUtils.isEmpty(userName)) {
                userName = getUserName(user);
            }
        }

        if (TextUtils.isEmpty(userName)) {
            userName = context.getString(R.string.g_text_friend);
        }

        return userName;
    }

    @Override
    public String getUserName(GUser user) {
        String userName = null;
        if (user != null) {
            // if this is our user (the current one)
            if (user.isSelf()) return context.getString(R.string.g_me);
            // Nickname is the only source here. An empty nickname falls through to the "friend"
            // string below.
            userName = user.getNickname();
            if (TextUtils.isEmpty(userName)) {
                userName = user.getNickname();
            }
        }

        if (TextUtils.isEmpty(userName)) {
            userName = context.getString(R.string.g_text_friend);
        }

        return userName;
    }

}
