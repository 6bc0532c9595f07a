package com.ixvoza.callplus.phone.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.CallLog.Calls;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.adapter.CallInfoAdapter;
import com.ixvoza.callplus.phone.service.AudioPlayerService;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The details of a number's calls: each call of the group the call log or the missed-call
 * notification opened, with what was shared with it (subject, picture, location, message).
 * <p>
 * Extras: "number", "numberlabel", "countryiso", "group_ids" (the call log ids),
 * "view_open_trigger".
 */
public class CallInfoActivity extends BaseFragmentActivity {

    private static final String LOGTAG = CallInfoActivity.class.getName();

    private static final String[] CALL_LOG_PROJECTION = {Calls._ID, Calls.NUMBER, Calls.CACHED_NAME,
            Calls.CACHED_NUMBER_LABEL, Calls.CACHED_NUMBER_TYPE, Calls.TYPE, Calls.DATE, Calls.DURATION};

    /** What call-plus stored for each call, by call log id. */
    public HashMap<String, CallLogItem> callLogMap = new HashMap<>();

    private CallInfoAdapter mAdapter;
    private AudioPlayerService mAudioPlayerService;

    private final ServiceConnection mAudioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mAudioPlayerService = ((AudioPlayerService.LocalBinder) service).getService();
            mAdapter.setAudioService(mAudioPlayerService);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mAudioPlayerService = null;
            mAdapter.setAudioService(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calling_call_info_activity);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        String number = getIntent().getStringExtra("number");
        CharSequence label = getIntent().getCharSequenceExtra("numberlabel");
        getCallplusActionBar().setTitle(TextUtils.isEmpty(number) ? getString(R.string.c_unknown) : number);
        TextView labelView = (TextView) findViewById(R.id.calling_call_info_label);
        labelView.setText(label);

        mAdapter = new CallInfoAdapter(this, null);
        ListView list = (ListView) findViewById(R.id.calling_call_info_list);
        list.setAdapter(mAdapter);

        loadCalls(getIntent().getStringArrayListExtra("group_ids"));
    }

    /** Loads the calls with the given call log ids (newest first) and what was shared with them. */
    private void loadCalls(ArrayList<String> ids) {
        callLogMap = DBUtils.createHashMapFromCallPlusDB(getContentResolver(), false);
        if (ids == null || ids.isEmpty()) {
            mAdapter.swapCursor(null);
            return;
        }
        StringBuilder selection = new StringBuilder(Calls._ID).append(" IN (");
        for (int i = 0; i < ids.size(); i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        selection.append(')');
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(Calls.CONTENT_URI, CALL_LOG_PROJECTION, selection.toString(),
                    ids.toArray(new String[0]), Calls.DATE + " DESC");
        } catch (SecurityException e) {
            Logger.w(LOGTAG, "No access to the call log", e);
        }
        Cursor old = mAdapter.swapCursor(cursor);
        if (old != null) {
            old.close();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        bindService(new Intent(this, AudioPlayerService.class), mAudioConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        unbindService(mAudioConnection);
        mAudioPlayerService = null;
        mAdapter.setAudioService(null);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Cursor old = mAdapter.swapCursor(null);
        if (old != null) {
            old.close();
        }
        super.onDestroy();
    }
}
