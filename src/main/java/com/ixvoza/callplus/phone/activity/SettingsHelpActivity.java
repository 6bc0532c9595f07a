/*
 * Shows the help and about screen, and every option in it either opens a page or a wizard or
 * resets stored hint flags. onCreate shows or hides the wizard and message-plus rows according to
 * whether the network is allowed. onClick then routes each clicked view by its id. Most routes
 * also queue an analytics event through SmapiManager after starting the target activity. The
 * wizards and the privacy URL come from the common library's app API, which is looked up on every
 * click.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.smapi.EventViewOpen;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.Constants;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;

public class SettingsHelpActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_settings_help);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        getCallplusActionBar().setTitle(R.string.c_general_settings_help);

        // The wizard row, the message-plus about row and their two dividers are switched as a
        // group. Both branches set visibility explicitly, so the result never depends on the
        // layout's defaults.
        if (!TelephonyUtils.isNetworkAllowed(getApplicationContext())) {
            findViewById(R.id.settings_help_wizard).setVisibility(View.GONE);
            findViewById(R.id.settings_intro_divider).setVisibility(View.GONE);
            findViewById(R.id.settings_about_msg_plus).setVisibility(View.GONE);
            findViewById(R.id.settings_about_divider).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.settings_help_wizard).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_intro_divider).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_about_msg_plus).setVisibility(View.VISIBLE);
            findViewById(R.id.settings_about_divider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The common library API is fetched before branching even though only the wizard, message-plus
     * and privacy branches use it.
     */
    public void onClick(View view) {
        // get common lib API
        IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();

        if (view.getId() == R.id.settings_help_wizard) {
            mMPLusApi.launchCallPlusWizard(this);
        }
        else if (view.getId() == R.id.settings_help_hints) {
            // Turns every tooltip and tutorial flag back on and clears the "don't show again"
            // flag, so all hints appear again. commit() writes synchronously, so the flags are
            // stored before the confirmation toast is shown.
            SharedPreferences.Editor editor =
                    getSharedPreferences(Constants.SP_NAME, MODE_PRIVATE).edit();
            editor.putBoolean("SETTINGS_TOOLTIP_CALLOG_DETAILS", true);
            editor.putBoolean("SETTINGS_TOOLTIP_INCALL_VIDEOSHARE", true);
            editor.putBoolean("SETTINGS_TOOLTIP_OVERLAY_ICON_FIRSTIME", true);
            editor.putBoolean("SETTINGS_TUTORIAL_MAIN", true);
            editor.putBoolean("SETTINGS_TUTORIAL_CALL_COMPOSER", true);
            editor.putBoolean("SETTINGS_TUTORIAL_INCALL", true);
            editor.putBoolean("SETTINGS_SHOW_DID_YOU_KNOW", true);
            editor.putBoolean("SETTINGS_SHOW_DONT_SHOW_AGAIN", false);
            editor.commit();
            Toast.makeText(this, getString(R.string.c_hints_and_tips_reset), Toast.LENGTH_SHORT)
                    .show();
        } else if (view.getId() == R.id.settings_help_faqs) {
            Logger.d(this.getClass().getName(),"FAQS url:" + getString(R.string.c_faqs_url));
            // The FAQ address is a string resource, opened by whatever app handles ACTION_VIEW for
            // that URI.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.c_faqs_url)));
            startActivity(intent);

            // track faqs view
            EventViewOpen smapiEvent = new EventViewOpen("faqs", "TRIGGER_SETTINGS_REQUEST");
            SmapiManager.addEventAsync(smapiEvent);
        } else if (view.getId() == R.id.settings_help_tec) {
            // The URL resource depends on the device capabilities (see
            // getAppropriateTermsAndConditionsRes), so the logged and opened URL can differ
            // between devices.
            int terms_and_conditions_res = getAppropriateTermsAndConditionsRes();
            Logger.d(this.getClass().getName(),"T&C url:" + getString(terms_and_conditions_res));
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(getString(terms_and_conditions_res)));
            startActivity(intent);

            // track term and conditions view
            EventViewOpen smapiEvent = new EventViewOpen("terms-and-conditions", "TRIGGER_SETTINGS_REQUEST");
            SmapiManager.addEventAsync(smapiEvent);
        } else if (view.getId() == R.id.settings_about_msg_plus) {
            mMPLusApi.launchMessagePlusWizard(this);

            // track message plus app view
            EventViewOpen smapiEvent = new EventViewOpen("wizard", "TRIGGER_SETTINGS_REQUEST");
            SmapiManager.addEventAsync(smapiEvent);
        } else if (view.getId() == R.id.settings_help_privacy) {
            // Unlike the FAQ and terms branches, the privacy URL comes from the common API rather
            // than a resource, and no analytics event is queued for it.
            String privacyUrl = mMPLusApi.getPrivacyUrl();
            Logger.d(this.getClass().getName(),"Privacy url:" + privacyUrl);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(privacyUrl));
            startActivity(intent);
        }
    }

    /**
     * Returns a string resource id, not the URL itself. For example, when haveAlternativeUX() is
     * true it returns c_terms_and_conditions_url_vbd; otherwise it returns
     * c_terms_and_conditions_url.
     */
    public int getAppropriateTermsAndConditionsRes() {
        boolean isDeviceVBD = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
        return isDeviceVBD ? R.string.c_terms_and_conditions_url_vbd : R.string.c_terms_and_conditions_url;
    }

    /**
     * The action bar home item closes the screen, the same as the navigation listener set in
     * onCreate; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
