package com.calmetra.wmc.components;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * Class that represents an action which will launch another activity.
 */
public class IntentAction extends AbstractAction {

    private final String TAG = "IntentAction";

    private Intent mIntent;

    private Fragment mContextActivity;

    private int mRequestCode;

    /**
     * Constructor for the IntentAction
     *
     * @param contextActivity
     *            The fragment which initiated this action
     * @param intent
     *            Intent to start
     * @param actionID
     *            ID of the performed action.
     */
    public IntentAction(Fragment contextActivity, Intent intent, int actionID) {
        super(actionID);

        mContextActivity = contextActivity;
        mIntent = intent;
        // A request code of -1 means no result comes back through onActivityResult.
        mRequestCode = -1;
    }

    /**
     * Constructor for the IntentAction
     *
     * @param contextActivity
     *            The fragment which initiated this action
     * @param intent
     *            Intent to start
     * @param actionID
     *            ID of the performed action.
     * @param requestCode
     *            The integer request code originally supplied with the startActivityForResult call.
     *            The actual request code sent may be modified.
     */
    public IntentAction(Fragment contextActivity, Intent intent, int actionID, int requestCode) {
        // The delegated constructor sets the request code to -1 first; this constructor then
        // replaces it with the supplied value.
        this(contextActivity, intent, actionID);

        mRequestCode = requestCode;
    }

    @Override
    public void performAction(View view) {
        try {
            // Try to open the corresponding intent
            mContextActivity.startActivityForResult(mIntent, mRequestCode);
        } catch (ActivityNotFoundException e) {
            // A missing target activity is only logged at error level, and the action fails
            // quietly. Any other exception from the launch still propagates.
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, e.getMessage());
        }
    }
}
