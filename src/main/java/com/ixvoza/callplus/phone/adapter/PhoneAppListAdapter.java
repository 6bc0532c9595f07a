package com.ixvoza.callplus.phone.adapter;

import android.content.Context;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * The other phone apps for the phone app chooser; it is ChoosePhoneAppAdapter.
 */
public class PhoneAppListAdapter extends ChoosePhoneAppAdapter {

    public PhoneAppListAdapter(List<ResolveInfo> phoneApps, Context context) {
        super(phoneApps, context);
    }
}
