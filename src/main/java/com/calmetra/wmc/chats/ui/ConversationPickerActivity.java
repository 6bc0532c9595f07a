/*
 * Lets the user choose a destination through a two-page pager of conversations and contacts, kept
 * in step with a two-tab header, or through an action-bar send button that opens a dialog for
 * typing a number. onCreate builds the pager and tabs first, then configures the action bar. The
 * tab setup reads the pager's current page, so the pager adapter must be set before the tabs are
 * built. A URI from the number dialog goes to openConversation, which uses the launching intent to
 * decide whether to return it as a picked number, open a chat, preview a file or open the gallery
 * composer.
 */
package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.ContactsTabContentFactory;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.gallery.FolderListFragment;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Conversation picker activity
 */
public class ConversationPickerActivity extends AbstractFragActivity {

    /**
     * Holds this same instance once onCreate runs; the helpers read strings, views and the
     * launching intent through it.
     */
    private Activity activity;
    private ViewPager viewPager;
    /**
     * Looked up again in checkPermissionChanges; the page listener, the tab listener and the
     * label-colouring loop all share it.
     */
    private TabHost tabHost;
    /**
     * Send button added to the action bar in initPermissionState; its icon comes from a theme
     * attribute, and tapping it opens the number dialog.
     */
    private IAction sendAction = new IAction() {

        @Override
        public int getDrawable() {
            return WmcApplication.getAttributeId(R.attr.actionBarSendMessageIcon);
        }

        @Override
        public void performAction(View view) {
            showSendMessageDialog();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        // Slides this activity in from the bottom and gives the outgoing activity no animation.
        overridePendingTransition(R.anim.activity_slide_in_bottom_with_alpha, 0);
        setContentView(R.layout.conversation_picker_activity);

        // Builds the pager and its tabs, then the action bar.
        if (activity != null) {
            showMultipleClientsDialogIfNeeded();
            initPermissionState();
        }
    }

    /**
     * Supplies the picker pages by position. Positions must match the tab tags "0" and "1" set in
     * checkPermissionChanges, because a tab change parses its tag into a page index.
     */
    private class ConversationPagerAdapter extends FragmentPagerAdapter {

        public ConversationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseFragment fragment = null;
            // Any position other than 0 or 1 gives null; getCount keeps positions within 0..1.
            switch (position) {
                case 0:
                    fragment = new ConversationPickerFragment();
                    break;
                case 1:
                    fragment = new ContactPickerFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return getPageTypesCount();
        }

    }

    /**
     * Page count shared with the adapter; changing it needs matching cases in getItem and matching
     * tabs in checkPermissionChanges.
     */
    public int getPageTypesCount() {
        return 2;
    }


    private void showMultipleClientsDialogIfNeeded() {
        viewPager = (ViewPager) findViewById(R.id.vp_conversation_picker);
        tabHost = (TabHost) findViewById(android.R.id.tabhost);

        viewPager.setAdapter(new ConversationPagerAdapter(getSupportFragmentManager()));
        // Keeps the tab header following swipes: the tab is updated when a page is selected and
        // again once scrolling settles to idle.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tabHost.setCurrentTab(viewPager.getCurrentItem());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (tabHost != null && state == ViewPager.SCROLL_STATE_IDLE) {
                    tabHost.setCurrentTab(viewPager.getCurrentItem());
                }
            }
        });
        // Runs after the adapter is set because it reads viewPager.getCurrentItem() to pick the
        // starting tab.
        checkPermissionChanges();
    }

    /**
     * Shows only a back arrow and a title, with the send action as the one added action.
     */
    private void initPermissionState() {
        ActionBar actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.showLineBelow(false);

        actionBar.setBackIcon(WmcApplication.getAttributeId(R.attr.actionBarBackIcon));
        // The back arrow goes through onBackPressed, so the external-launch rule applies to it
        // too.
        actionBar.setBackAction(new IAction() {

            @Override
            public int getDrawable() {
                return 0;
            }

            @Override
            public void performAction(View view) {
                onBackPressed();
            }
        });

        actionBar.setTitle(R.string.convesation_picker_title);
        actionBar.addAction(sendAction);
    }

    @Override
    public void onBackPressed() {
        // When launched with the external flag set to true, back opens the chat list instead of
        // the default handling; this branch does not finish the activity itself.
        if (getIntent() != null
                && getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false)) {
            startActivity(IntentUtils.openChatList(this));
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds one tab spec whose tag is the index as a string, so index 1 gives tag "1", which
     * onTabChanged parses back into page 1. Each indicator gets weight 0.5 so the two tabs share
     * the width. A true splitter flag hides the splitter view, and only the second tab passes
     * true.
     */
    private void addTab(LayoutInflater inflater, TabWidget tabWidget, int index, int text, boolean splitter) {
        final String tabText = activity.getString(text);
        TabHost.TabSpec spec = tabHost.newTabSpec(String.valueOf(index));
        View view = inflater.inflate(R.layout.tab_content, tabWidget, false);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));
        ((TextView) view.findViewById(R.id.tv_tab_name)).setText(tabText.toUpperCase(Locale.getDefault()));
        if (splitter) {
            view.findViewById(R.id.tv_tab_splitter)
                    .setVisibility(View.GONE);
        }
        spec.setIndicator(view);
        // TabHost requires content on every spec before addTab accepts it; the visible pages
        // themselves come from the ViewPager.
        spec.setContent(new ContactsTabContentFactory(activity));
        tabHost.addTab(spec);
    }

    /**
     * Rebuilds the header from scratch. setup() must run before tabs are added to a TabHost found
     * by id, and clearAllTabs keeps tabs from piling up if this runs again.
     */
    private void checkPermissionChanges() {
        if (activity == null) {
            return;
        }
        tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        if (tabHost != null) {
            tabHost.setup();
            tabHost.clearAllTabs();
            TabWidget tabWidget = (TabWidget) activity.findViewById(android.R.id.tabs);
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            addTab(inflater, tabWidget, 0, R.string.contacts_picker_conversation_tab, false);
            addTab(inflater, tabWidget, 1, R.string.contacts_picker_all_contacts_tab, true);

            // The starting tab and label colours are set before the change listener is attached,
            // so this first selection does not call setCurrentItem.
            tabHost.setCurrentTab(viewPager.getCurrentItem());
            startComLibService();

            // A tab tap recolours the labels and moves the pager to the page whose position equals
            // the tab tag.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String tabName) {
                    startComLibService();
                    viewPager.setCurrentItem(Integer.parseInt(tabName));
                }
            });
        }
    }

    /**
     * Colours each tab label, red for the current tab and grey for the others. The loop bound
     * comes from FolderListFragment rather than the tab count, so indices with no tab give a null
     * view and are skipped. tabHost must already hold its tabs.
     */
    private void startComLibService() {
        for (int i = 0; i < FolderListFragment.getNumberOfTypes(); i++) {
            View tabLayout = tabHost.getTabWidget().getChildTabViewAt(i);
            if (tabLayout != null) {
                if (i == tabHost.getCurrentTab()) {
                    ((TextView) tabLayout.findViewById(R.id.tv_tab_name)).setTextColor(activity
                            .getResources().getColor(R.color.vf_red_live));
                } else {
                    ((TextView) tabLayout.findViewById(R.id.tv_tab_name)).setTextColor(activity
                            .getResources().getColor(R.color.vf_clean_grey));
                }
            }
        }
    }

    /**
     * Used to send a new message by the action bar send button.
     */
    private void showSendMessageDialog() {
        DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                .dialogId("Send message")
                .title(activity.getString(R.string.enter_a_number))
                .viewType(2)
                .addButton(activity.getString(R.string.dialog_ok), 0, new SelectionListener() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Has three outcomes. Empty input shows a warning toast. A number accepted
                        // by PhoneNumberUtils hides the keyboard and opens the conversation.
                        // Anything else shows the second entry of the message array. None of these
                        // branches dismisses the dialog.
                        String msisdn = ((CustomButtonDialog) dialog).getEditTextValue();
                        if (TextUtils.isEmpty(msisdn)) {
                            Toast.makeText(activity, getString(R.string.dialog_msisdn_warn),
                                    Toast.LENGTH_SHORT).show();
                        } else if (PhoneNumberUtils.isValidNumber(msisdn)) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(
                                    ((CustomButtonDialog) dialog).getInputEditText().getWindowToken(), 0);
                            // Builds the URI from the typed number with COMLibApp's URI builder,
                            // then routes it through openConversation.
                            final URI uri = COMLibApp.comLibInstance().uri().builder(msisdn).build();

                            openConversation(uri);
                        } else {
                            Toast.makeText(activity, getResources()
                                            .getStringArray(R.array.dialog_msisdn_message)[1],
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .addButton(activity.getString(R.string.dialog_cancel), 2, new SelectionListener() {

                    @Override
                    public void onSelection(DialogFragment dialog) {
                        // Cancel only closes the dialog; the picker stays open.
                        dialog.dismiss();
                    }
                })
                .build());
    }

    private void openConversation(URI uri) {
        // For a phone-number pick request, the URI goes back as the activity result and the picker
        // closes, ignoring any gallery items.
        if ("com.ixvoza.messaging.intent.action.PICK_PHONE_NUMBER".equals(activity.getIntent().getAction())) {

            activity.setResult(Activity.RESULT_OK, IntentUtils.phoneNumberPickerResult(uri));
            activity.finish();
        } else {
            // The copy constructor needs a non-null list, so any launch that is not a pick must
            // carry this extra, even if it is empty.
            final ArrayList<GalleryItem> galleryItems =
                    new ArrayList<>(activity.getIntent().<GalleryItem>getParcelableArrayListExtra(
                            "com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"));

            // With one item, a null item, empty path or missing file ends here with nothing
            // opened. An existing file that is neither image nor video, such as a PDF, goes to the
            // file-transfer preview as a one-item list. An image or video falls through to the
            // composer.
            if (galleryItems.size() == 1) {
                final GalleryItem galleryItem = galleryItems.get(0);
                if (galleryItem == null || TextUtils.isEmpty(galleryItem.getPath())
                        || !new File(galleryItem.getPath()).exists()) {
                    return;
                }
                if (!MediaUtils.isVideoMediaType(galleryItem.getPath(), new MediaType(galleryItem.getMimeType()))
                        && !MediaUtils.isImageMediaType(galleryItem.getPath(),
                        new MediaType(galleryItem.getMimeType()))) {
                    startActivity(IntentUtils.showFileTransferPreview(activity, uri,
                            new ArrayList<>(Collections.singletonList(galleryItem))));
                    return;
                }
            } else if (galleryItems.isEmpty()) {
                if (GroupChatUtils.isGroupChatURI(uri)) {
                    startActivity(
                            IntentUtils.openGroupChat(activity, uri,
                                    activity.getIntent().getStringExtra(
                                            "com.ixvoza.messaging.intent.extra.CHAT_MESSAGE")));
                    return;
                } else {
                    startActivity(
                            IntentUtils.openChat(activity, uri,
                                    activity.getIntent().getStringExtra(
                                            "com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
                                    false));
                    return;
                }
            }

            // Reached for two or more items or for a single image or video; opens the gallery
            // composer for a result with request code 46, passing the prefilled message and the
            // external-launch flag.
            startActivityForResult(
                    IntentUtils.openGalleryComposer(activity, galleryItems, uri, null, null, null,
                            activity.getIntent()
                                    .getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE"),
                            activity.getIntent().getBooleanExtra(
                                    "com.ixvoza.messaging.intent.extra.FROM_EXTERNAL_INTENT", false),
                            null, -1, -1), 46);
        }
    }
}
