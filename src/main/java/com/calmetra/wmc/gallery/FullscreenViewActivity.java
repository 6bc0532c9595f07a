/*
 * Hosts one FullscreenGalleryFragment and an action bar whose buttons are chosen from the
 * launching intent. onCreate plays the entry transition, inflates the layout, builds the action
 * bar and its actions, records the display size and the bubble and phone-number extras, and then
 * installs the fragment. Share, forward and delete buttons only forward the tap to the fragment.
 * The open-shared-media button either starts SharedContentActivity or hands a flag back to the
 * caller, and then closes this screen. finish plays the matching exit transition.
 */
package com.calmetra.wmc.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentActivity;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FullscreenViewActivity extends AbstractFragActivity
{
    private ActionBar actionBar;

    private FullscreenGalleryFragment galleryFragment;

    private int width;
    private int height;
    private boolean showOpenSharedAction;
    private boolean fromBubble;
    private String phoneNumber;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the pair applies to this activity's entrance.
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_fullscreen_activity);

        // Despite its name, this builds the action bar and picks its actions from the intent. It
        // runs before fromBubble and phoneNumber are read, which is fine because the
        // open-shared-media action reads them only when tapped.
        showMultipleClientsDialogIfNeeded();

        // Index 0 is stored as the width and index 1 as the height; getWidth and getHeight expose
        // them.
        int[] displayDimensions = AppUtils.getDisplayDimensions(this);
        width = displayDimensions[0];
        height = displayDimensions[1];

        fromBubble = getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_FROM_BUBBLE", false);
        phoneNumber = getIntent().getStringExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");

        galleryFragment = new FullscreenGalleryFragment();
        // Not added to the back stack, so Back leaves the activity instead of popping the
        // fragment.
        replaceFragment(galleryFragment, false);
    }

    protected void replaceFragment(Fragment fragment, boolean addToBackStack)
    {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_fragment_root, fragment);
        if (addToBackStack)
            transaction.addToBackStack(null);
        transaction.commit();
    }

    private void showMultipleClientsDialogIfNeeded()
    {
        actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowSubtitleEnabled(false);
        actionBar.hideStatusRollout(false, null, null);
        actionBar.showLineBelow(false);

        actionBar.setBackgroundResource(R.drawable.gallery_action_bar_bg);
        // The up arrow behaves like the system Back key.
        actionBar.setHomeAsUpAction(new IAction()
        {
            @Override
            public void performAction(View view)
            {
                onBackPressed();
            }

            @Override
            public int getDrawable()
            {
                // No drawable is supplied here; the visible back icon is set separately with
                // setBackSmallIcon.
                return 0;
            }
        });
        actionBar.setBackSmallIcon(WmcApplication.getAttributeId(R.attr.actionBarGalleryBackIconWhite));

        // Both optional buttons default to visible. With no intent or no item list, files stays
        // null and setupActions adds no buttons at all.
        boolean showDeleteAction = true;
        showOpenSharedAction = true;
        ArrayList<GalleryItem> files = null;
        Intent intent = getIntent();
        if (intent != null)
        {
            int startingPosition = 0;
            // If the extra is missing, the position stays 0. If it is present and equal to -1 it
            // is reset to 0; any other value is used as given, so an extra of 3 selects the fourth
            // item.
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION") && (startingPosition =
                    intent.getIntExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_START_POSITION", -1)) == -1)
                startingPosition = 0;

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST"))
            {
                files = intent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.EXTRA_INTERNAL_GALLERY_ITEMS_LIST");
                // A list holding exactly one MMS item hides the open-shared-media button.
                if (files != null && files.size() == 1 && files.get(0).isMms())
                    showOpenSharedAction = false;

                // The size check keeps the lookup in range. For example, with 2 items and position
                // 2 the block is skipped and delete stays visible.
                if (files != null && files.size() > startingPosition)
                {
                    GalleryItem file = files.get(startingPosition);
                    // Delete is hidden when the starting item was shared during a call.
                    showDeleteAction = !file.sharedDuringACall();
                }
            }
        }

        setupActions(showDeleteAction, files);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is passed through AppUtils.extractRequestCodeValue before being
        // forwarded. Only RESULT_OK results reach the fragment.
        int code = AppUtils.extractRequestCodeValue(requestCode);
        if (galleryFragment != null && resultCode == RESULT_OK)
            galleryFragment.onActivityResult(code, resultCode, data);
    }

    protected void setupActions(boolean showDeleteAction, List<GalleryItem> files)
    {
        // Clearing first means a repeated call rebuilds the buttons instead of duplicating them.
        actionBar.removeAllActions();

        if (files != null && !files.isEmpty())
        {
            // The first item's showActions gates only open-shared-media and delete. Share and
            // forward are added for any non-empty list, always in the order: open-shared, delete,
            // share, forward.
            if (files.get(0).showActions())
            {
                if (showOpenSharedAction)
                    actionBar.addAction(createOpenSharedMediaAction());
                if (showDeleteAction)
                    actionBar.addAction(startComLibService());
            }

            actionBar.addAction(initPermissionState());
            actionBar.addAction(checkPermissionChanges());
        }
    }

    @Override
    public void finish()
    {
        super.finish();

        // Called after super.finish so the exit animation replaces the default one.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    public int getHeight()
    {
        return height;
    }

    public int getWidth()
    {
        return width;
    }

    public ActionBar getActionBarView()
    {
        return actionBar;
    }

    /**
     * Builds the share button; a tap calls performShare on the fragment if it exists.
     */
    private IAction initPermissionState()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                if (galleryFragment != null)
                    galleryFragment.performShare();
            }

            @Override
            public int getDrawable()
            {
                return WmcApplication.getAttributeId(R.attr.actionBarShareIconWhite);
            }
        };
    }

    /**
     * Builds the forward button, which delegates to performForward on the fragment.
     */
    private IAction checkPermissionChanges()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                if (galleryFragment != null)
                    galleryFragment.performForward();
            }

            @Override
            public int getDrawable()
            {
                return WmcApplication.getAttributeId(R.attr.actionBarForwardIconWhite);
            }
        };
    }

    /**
     * Builds the delete button, which delegates to performDelete on the fragment.
     */
    private IAction startComLibService()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                if (galleryFragment != null)
                    galleryFragment.performDelete();
            }

            @Override
            public int getDrawable()
            {
                return WmcApplication.getAttributeId(R.attr.actionBarDeleteIconWhite);
            }
        };
    }

    private IAction createOpenSharedMediaAction()
    {
        return new IAction()
        {
            @Override
            public void performAction(View view)
            {
                // When opened from a bubble, a new SharedContentActivity is started for the stored
                // phone number. Otherwise the caller receives RESULT_OK with open_shared_media set
                // to true. In both cases this screen then finishes.
                if (fromBubble)
                {
                    Intent intent = new Intent(FullscreenViewActivity.this, SharedContentActivity.class);
                    intent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER", phoneNumber);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("open_shared_media", true);
                    setResult(RESULT_OK, intent);
                }

                finish();
            }

            @Override
            public int getDrawable()
            {
                return WmcApplication.getAttributeId(R.attr.actionBarOpenSharedMediaIcon);
            }
        };
    }
}
