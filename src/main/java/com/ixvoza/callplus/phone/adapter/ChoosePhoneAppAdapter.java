package com.ixvoza.callplus.phone.adapter;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.utils.Logger;

import java.util.List;

/**
 * The other phone apps, each with its icon and name; tapping one opens it.
 */
public class ChoosePhoneAppAdapter extends BaseAdapter {

    private static final String LOGTAG = ChoosePhoneAppAdapter.class.getName();

    private final List<ResolveInfo> mPhoneApps;
    private final Context mContext;
    private final PackageManager mPackageManager;

    public ChoosePhoneAppAdapter(List<ResolveInfo> phoneApps, Context context) {
        mPhoneApps = phoneApps;
        mContext = context;
        mPackageManager = context.getPackageManager();
    }

    @Override
    public int getCount() {
        return mPhoneApps == null ? 0 : mPhoneApps.size();
    }

    @Override
    public ResolveInfo getItem(int position) {
        return mPhoneApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.activity_list_item, parent, false);
        final ResolveInfo app = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(app.loadLabel(mPackageManager));
        ((ImageView) view.findViewById(android.R.id.icon)).setImageDrawable(app.loadIcon(mPackageManager));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhoneApp(app);
            }
        });
        return view;
    }

    /** Opens the phone app's dialer. */
    void openPhoneApp(ResolveInfo app) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setComponent(new ComponentName(app.activityInfo.packageName, app.activityInfo.name));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(LOGTAG, "Cannot open " + app.activityInfo.packageName, e);
        }
    }
}
