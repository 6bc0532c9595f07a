/*
 * Hosts the gallery composer screen. onCreate slides the screen in from the bottom, applies the
 * dark theme and layout, then reads the recipient URI from the intent, sets up the action bar
 * title and back action, and attaches one GalleryComposerFragment into R.id.fl_fragment_root. The
 * fragment is looked up by its class-name tag first, so after recreation the restored instance is
 * reused. The activity keeps that fragment in composerFragment and sends it back presses, the
 * saved tech type and camera results. Glide's memory cache is cleared when the activity is
 * destroyed.
 */
package com.calmetra.wmc.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.GroupChatAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.Values;

public class GalleryComposerActivity extends AbstractFragActivity {

    /**
     * Recipient read from the intent extra. It may be null, in which case the title falls back to
     * the intent's subject extra.
     */
    private URI recipientUri;

    /**
     * The single composer fragment. It is set in showMultipleClientsDialogIfNeeded and used by
     * back handling, state save and restore, and activity results.
     */
    private GalleryComposerFragment composerFragment;

    private ActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Override enter animation
        overridePendingTransition(R.anim.activity_slide_in_bottom_with_alpha, 0);

        super.onCreate(savedInstanceState);
        // The theme is set before setContentView, so the layout is inflated with the dark theme.
        setTheme(R.style.Theme_Dark);
        setContentView(R.layout.gallery_composer_activity);

        // Must run after setContentView, because the action bar setup looks up R.id.ab_actionbar
        // in the inflated layout.
        showMultipleClientsDialogIfNeeded();
    }

    private void showMultipleClientsDialogIfNeeded() {
        // Get the recipient uri from intent extra (if exists)
        recipientUri = (URI) getIntent().getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
        // recipientUri has to be assigned before this call, because the action bar title is chosen
        // from it.
        initPermissionState();

        // After a configuration change the fragment manager has already restored the previous
        // fragment under this tag, so looking it up avoids adding a second one.
        composerFragment = (GalleryComposerFragment) getSupportFragmentManager()
                .findFragmentByTag(GalleryComposerFragment.class.getName());
        if (composerFragment == null) {
            composerFragment = new GalleryComposerFragment();
            // Added without a back-stack entry, so it stays as the screen's root content.
            replaceFragment(composerFragment, false, GalleryComposerFragment.class.getName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (composerFragment != null) {
            // Saves the fragment's current tech type so that onRestoreInstanceState can hand it
            // back after recreation.
            outState.putString("KEY_CURRENT_TECH", composerFragment.getTechType());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Runs after onCreate, so composerFragment is the instance set up there and gets the
        // saved tech type instead of its default.
        if (composerFragment != null) {
            composerFragment.setTechType(savedInstanceState.getString("KEY_CURRENT_TECH"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Adds the given fragment to the fragment root.
     *
     * @param fragment
     *            Fragment to open.
     *
     * @param addToBackstack
     *            True to add the transaction to the back stack, false otherwise.
     *
     * @param tag
     *            Fragment tag.
     */
    protected void replaceFragment(Fragment fragment, boolean addToBackstack, String tag) {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Uses add, not replace, so any fragment already in fl_fragment_root stays attached.
        transaction.add(R.id.fl_fragment_root, fragment, tag);
        if (addToBackstack) {
            transaction.addToBackStack(null);
        }
        // commit schedules the transaction rather than running it at once, so the fragment is not
        // yet attached when this method returns.
        transaction.commit();
    }

    /**
     * Sets up the action bar: title, colors, icons and back action.
     */
    private void initPermissionState() {
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        // Three title cases. A group chat URI uses the subject fetched from the group chat API. A
        // plain recipient uses the formatted contact name. No recipient uses the intent's subject
        // extra.
        if (GroupChatUtils.isGroupChatURI(recipientUri)) {
            // Title comes from the group chat subject, set asynchronously
            COMLibApp.comLibInstance().apis().groupChat().getGroupChatInfo(new GroupChatAPI.GroupChatInfoCallback() {
                @Override
                public void onGroupChatInfo(GroupChatInfo groupChatInfo) {
                    // An empty or null subject falls back to the start-group-chat label. For
                    // example, subject "" gives gallery_send_to filled with that label.
                    String titleTextForSendMsg = getString(R.string.gallery_send_to, TextUtils.isEmpty(groupChatInfo.getSubject()) ?
                            getString(R.string.recent_start_group_chat) : groupChatInfo.getSubject());
                    final SpannableString title = EmoticonsManager.getInstance().replaceEmoticonsWithImages(
                            GalleryComposerActivity.this, titleTextForSendMsg, R.dimen.emoticon_default, false);
                    // The callback is not guaranteed to run on the main thread, so setting the
                    // title is posted to the UI thread.
                    UiThreadUtils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            actionBar.setTitle(title);
                        }
                    });
                }
            }, recipientUri, false);

        } else if (recipientUri != null) {
            actionBar.setTitle(getString(R.string.gallery_send_to, ContactUtils.getContactNameFormatted(recipientUri)));
        } else {
            // No recipient: use the subject passed in the intent
            String subject = getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.SUBJECT");
            String text = getString(R.string.gallery_send_to, (TextUtils.isEmpty(subject) ? getString(R.string.recent_start_group_chat) : subject));
            // Emoticon text in the subject is turned into inline images sized by
            // R.dimen.emoticon_default, as in the group chat branch.
            SpannableString spannedTitle = EmoticonsManager.getInstance().replaceEmoticonsWithImages(this, text,
                    R.dimen.emoticon_default, false);
            actionBar.setTitle(spannedTitle);
        }

        // These styling calls run right away in all three branches. Only the group chat title is
        // applied later.
        actionBar.setTitleColor(ContextCompat.getColor(this, R.color.white));
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarGalleryBackIconWhite));
        actionBar.setBackgroundResource(R.drawable.gallery_action_bar_bg);

        // Hide the status rollout
        actionBar.hideStatusRollout(false, null, null);

        // Hides the line below the action bar
        actionBar.showLineBelow(false);

        // The back action has no drawable of its own (0). Tapping it goes through onBackPressed to
        // the fragment.
        actionBar.setBackAction(new IAction() {
            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public void performAction(final View view) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the fragment alone. super.onBackPressed is not called, so this
        // activity does not finish on back by itself.
        composerFragment.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears Glide's process-wide in-memory image cache, not just the images this screen
        // loaded.
        Glide.get(this).clearMemory();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_CODE_CAMERA_PICTURE, REQUEST_CODE_CAMERA_PICTURE_CUSTOM,
        // REQUEST_CODE_CAMERA_VIDEO, REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE and
        // REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO are forwarded, and only on RESULT_OK. Cancelled or
        // failed results, and any other code, are dropped.
        switch (requestCode) {
            case Values.REQUEST_CODE_CAMERA_PICTURE: {
                if (composerFragment != null && resultCode == RESULT_OK) {
                    composerFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
            case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM: {
                if (composerFragment != null && resultCode == RESULT_OK) {
                    composerFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
            // These three codes share one body by falling through.
            case Values.REQUEST_CODE_CAMERA_VIDEO:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE:
            case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO: {
                if (composerFragment != null && resultCode == RESULT_OK) {
                    composerFragment.onActivityResult(requestCode, resultCode, data);
                }
            }
            break;
            default: {
                // No Op
            }
        }
    }
}
