package com.ixvoza.callplus.phone.activity;

/**
 * A screen with the call-plus action bar (R.id.cp_action_bar in its layout); it is
 * BaseFragmentActivity under the name some settings screens use.
 */
public abstract class ToolbarActivity extends BaseFragmentActivity {
}
