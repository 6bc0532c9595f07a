/*
 * Shows one contact's shared content. The activity reads the phone number extra, builds a contact
 * URI and reads an optional group chat subject. With a call id extra, it resolves that id through
 * two asynchronous lookups: native id to network ids, then network ids to history entries. It then
 * builds the fragment and attaches it on the UI thread. Back first leaves the fragment's edit
 * mode. Choosing a share type returns it as the activity result.
 */
package com.calmetra.wmc.chats.ui.sharedcontent;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.api.SyncAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Activity that presents shared files.
 */
public class SharedContentActivity extends AbstractFragActivity implements SharedContentListener {

    private SharedContentFragment sharedContentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // These entry animations are mirrored by the reverse pair applied in finish().
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_content_activity);

        Intent intent = getIntent();
        // With no phone number extra there is no contact to show, so the activity closes and
        // onCreate returns before touching the number.
        if (intent == null || intent.getExtras() == null
                || !intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
            Logger.error("SharedContentActivity", "Missing msisdn in extras)");
            finish();
            return;
        }

        URI contactUri;
        // Any exception while turning the number into a URI is treated as an invalid number and
        // ends the activity.
        try {
            contactUri = COMLibApp.comLibInstance().uri()
                    .builder(intent.getStringExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")).build();
        } catch (Exception e) {
            Logger.error("SharedContentActivity", "Invalid msisdn");
            finish();
            return;
        }

        // Stays empty when the extra is absent.
        String groupChatSubject = "";
        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_GROUP_CHAT_SUBJECT")) {
            groupChatSubject = intent.getStringExtra("com.ixvoza.messaging.intent.extra.EXTRA_GROUP_CHAT_SUBJECT");
        }

        if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALL_ID")) {

            // The default 0 doubles as the invalid value, so a missing or zero call id both end
            // the activity.
            Integer nativeId = intent.getIntExtra("com.ixvoza.messaging.intent.extra.EXTRA_CALL_ID", 0);
            if (nativeId == 0) {
                Logger.error("SharedContentActivity", "Invalid call id");
                finish();
                return;
            }

            final URI finalContactUri = contactUri;
            // groupChatSubject may be reassigned above, so this final copy lets the anonymous
            // callbacks capture it.
            final String finalGroupChatSubject = groupChatSubject;
            ArrayList<Long> nativeIds = new ArrayList<>();
            nativeIds.add(nativeId.longValue());
            // The fragment is created only inside these callbacks. Until they finish,
            // sharedContentFragment stays null, which onBackPressed allows for.
            SyncAPI.GetNetworkIdsCallback callback = new SyncAPI.GetNetworkIdsCallback() {
                @Override
                public void onFinished(Map<Long, String> map) {
                    ArrayList<String> ids = new ArrayList<>();
                    // A null map is handled like an empty one.
                    if (map != null) {
                        ids.addAll(map.values());
                    }

                    // With no network ids, the fragment gets a null entry id instead of 0.
                    if (ids.size() == 0) {
                        sharedContentFragment = SharedContentFragment.newInstance(finalContactUri, null, finalGroupChatSubject);
                        showMultipleClientsDialogIfNeeded();
                    } else {
                        COMLibApp.comLibCoreInstance().apis().history()
                                .loadEntriesNetworkIds(new HistoryAPI.ChatLoadedCallback() {
                                    @Override
                                    public void onChatLoaded(List<HistoryEntry> entries) {
                                        // Falls back to 0 when history returns null or nothing.
                                        // When several entries come back, only the first entry's
                                        // id is used.
                                        int entryId = 0;
                                        if (entries != null && entries.size() != 0) {
                                            entryId = entries.get(0).getHistoryId().getEntryId();
                                        }

                                        sharedContentFragment = SharedContentFragment.newInstance(finalContactUri, entryId, finalGroupChatSubject);
                                        showMultipleClientsDialogIfNeeded();
                                    }
                                }, 8, ids);
                    }
                }
            };

            COMLibApp.comLibInstance().apis().sync().getNetworkIdsFromNativeIds(callback, 8, nativeIds);

        } else {
            // The non-call path uses the overload without an entry id. Called on the main thread,
            // the runnable below runs at once.
            sharedContentFragment = SharedContentFragment.newInstance(contactUri, groupChatSubject);
            showMultipleClientsDialogIfNeeded();
        }
    }

    /**
     * Attaches the shared content fragment to the layout on the UI thread.
     */
    private void showMultipleClientsDialogIfNeeded() {
        // The lookup callbacks may run off the main thread, so the fragment transaction is posted
        // to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A lookup that ends once the activity is finished or destroyed has nowhere to
                // show the fragment. One that ends after the state was saved still shows it.
                if (AppUtils.isActivityFinished(SharedContentActivity.this)) {
                    return;
                }
                // The listener is attached before the transaction, so it is in place when the
                // fragment is added.
                sharedContentFragment.setSharedEventsListener(SharedContentActivity.this);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fl_shared_content,
                        sharedContentFragment);
                transaction.commitAllowingStateLoss();
                // Runs the replace immediately rather than on a later loop pass.
                getSupportFragmentManager().executePendingTransactions();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // While the fragment is in edit mode, back only leaves edit mode. A null fragment, during
        // the lookup, falls through to closing.
        if (sharedContentFragment != null && sharedContentFragment.isInEditMode()) {
            sharedContentFragment.hideEditModeLayout();
        } else {
            finish();
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so these animations replace the default exit transition.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public void sharedContentBlockContact(Contact contact, boolean fromCall) {
        //Not used in share content
    }

    @Override
    public void sharedContentUnblockContact(Contact contact) {
        //Not used in share content
    }

    @Override
    public void onSharedContentBackPressed() {
        setIgnorePauseApplication(true);
        finish();
    }

    @Override
    public void startShare(int contentType) {
        // The caller receives the chosen content type under the share extra, with RESULT_OK.
        Intent intent = new Intent();
        intent.putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", contentType);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void openChatInput() {

    }

    @Override
    public void onSharedContentItemsDeleted() {

    }

    @Override
    public void sharedContentCreateInviteFriendDialog(String number) {
    }

    @Override
    public void addContact() {
    }

    @Override
    public void showBackgroundSelectionDialog() {
    }
}
