package com.ixvoza.callplus.phone.activity;

import com.ixvoza.callplus.incallui.CallPlusInCallActivity;

/**
 * The in-call sharing screen under the name the confirm-location screen knows it by; it is
 * CallPlusInCallActivity.
 */
public class InCallSharingActivity extends CallPlusInCallActivity {
}
