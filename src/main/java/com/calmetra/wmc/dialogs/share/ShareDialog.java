package com.calmetra.wmc.dialogs.share;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.dortatra.wcl.Location;
import com.calmetra.wmc.R;
import com.calmetra.wmc.dialogs.CustomDialogFragment;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogItem;
import com.calmetra.wmc.dialogs.DialogManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The share sheet of a chat, shown at the bottom of the screen.
 * <p>Types 6 and 7 list the dialog's items as share options, six to a page ({@link ShareOptionsFragment});
 * with a send action, the latest photos and videos of the device are offered above them, and a picked
 * one is sent through that action. Type 10 previews the one file or location of the dialog with a send
 * button. Swiping the sheet down cancels it.
 */
public class ShareDialog extends CustomDialogFragment implements ShareOptionsFragment.OptionsProvider,
        ShareMediaAdapter.OnItemClickListener2, ShareMediaLoader.OnMediaLoadedListener, SwipeListener {

    /**
     * Options shown on one page of the pager.
     */
    static final int OPTIONS_PER_PAGE = 6;

    private ShareMediaAdapter mediaAdapter;
    private RecyclerView mediaList;
    private TextView sendButton;

    public ShareDialog() {
        logTag = ShareDialog.class.getSimpleName();
    }

    public ShareDialog(DialogConfig params) {
        super(params);
        logTag = ShareDialog.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shellui_share_dialog, container, false);
        if (mDialogParams == null) {
            return view;
        }

        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        } else {
            setShowsDialog(false);
        }
        setCancelable(!mDialogParams.isPersistent());
        setDialogTitle(view);

        sendButton = (TextView) view.findViewById(R.id.tv_share_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        if (mDialogParams.getDialogType() == 10) {
            setupPreview(view);
        } else {
            setupOptions(view);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A sheet along the bottom edge
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            WindowManager.LayoutParams attrs = dialog.getWindow().getAttributes();
            attrs.gravity = Gravity.BOTTOM;
            attrs.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialog.getWindow().setAttributes(attrs);
        }
    }

    @Override
    public void onDestroyView() {
        if (ShareOptionsFragment.optionsProvider == this) {
            ShareOptionsFragment.setListener(null);
        }
        ShareMediaLoader.getInstance().setMediaLoadedListener(null);
        super.onDestroyView();
    }

    private void setupOptions(View view) {
        ShareOptionsFragment.setListener(this);

        SwipeViewPager pager = (SwipeViewPager) view.findViewById(R.id.vp_share_options);
        pager.setVisibility(View.VISIBLE);
        pager.setSwipeListener(this);
        final int pages = Math.max(1, (getItems().size() + OPTIONS_PER_PAGE - 1) / OPTIONS_PER_PAGE);
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                int count = Math.min(OPTIONS_PER_PAGE, getItems().size() - position * OPTIONS_PER_PAGE);
                return ShareOptionsFragment.newInstance(position, count, position == 0);
            }

            @Override
            public int getCount() {
                return pages;
            }
        });

        // Recent photos and videos, when the chat can send one right away
        if (mDialogParams.getShareSendAction() != null) {
            mediaList = (RecyclerView) view.findViewById(R.id.rv_share_media);
            mediaList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            mediaAdapter = new ShareMediaAdapter(this);
            mediaList.setAdapter(mediaAdapter);

            ShareMediaLoader loader = ShareMediaLoader.getInstance();
            loader.setMediaLoadedListener(this);
            if (loader.getMedia() != null) {
                onMediaLoaded(loader.getMedia());
            }
            loader.loadMedia();
        }
    }

    private void setupPreview(View view) {
        TextView preview = (TextView) view.findViewById(R.id.tv_share_preview);
        preview.setVisibility(View.VISIBLE);
        Location location = mDialogParams.getLocation();
        if (location != null) {
            preview.setText(!TextUtils.isEmpty(location.getAddress()) ? location.getAddress()
                    : location.getLatitude() + ", " + location.getLongitude());
        } else if (mDialogParams.getFilePath() != null) {
            preview.setText(new File(mDialogParams.getFilePath()).getName());
        }
        sendButton.setVisibility(mDialogParams.getShareSendAction() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Hands the picked media (or the previewed item) to the dialog's send action; the sheet closes
     * when the action reports it sent.
     */
    void send() {
        if (mDialogParams == null || mDialogParams.getShareSendAction() == null) {
            return;
        }
        boolean sent;
        if (mDialogParams.getDialogType() == 10) {
            sent = mDialogParams.getShareSendAction().onSendButtonPressed(mDialogParams.getFilePath(),
                    mDialogParams.getMediaType(), false, false);
        } else {
            ShareMedia media = mediaAdapter != null ? mediaAdapter.getSelectedMedia() : null;
            if (media == null) {
                return;
            }
            sent = mDialogParams.getShareSendAction().onSendButtonPressed(media.path, media.mediaType, false, false);
        }
        if (sent) {
            DialogManager.dismissDialog(this);
        }
    }

    private List<DialogItem> getItems() {
        List<DialogItem> items = mDialogParams != null ? mDialogParams.getItems() : null;
        return items != null ? items : Collections.<DialogItem>emptyList();
    }

    private DialogItem getItem(int category, int optionsIndex) {
        int index = category * OPTIONS_PER_PAGE + optionsIndex;
        List<DialogItem> items = getItems();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /* Media strip */

    @Override
    public void onMediaLoaded(List<ShareMedia> media) {
        if (mediaAdapter == null || media == null) {
            return;
        }
        mediaAdapter.setItems(media);
        mediaList.setVisibility(mediaAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(ShareMedia item, int index) {
        // A second tap on the picked item unpicks it
        mediaAdapter.setSelected(mediaAdapter.getSelected() == index ? -1 : index);
        mediaAdapter.notifyDataSetChanged();
        sendButton.setVisibility(mediaAdapter.getSelected() != -1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSwipeBottom() {
        onCancel(getDialog());
        dismissAllowingStateLoss();
    }

    /* Options of the pages */

    @Override
    public int getItemIconResId(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item != null ? item.getIconId() : 0;
    }

    @Override
    public Drawable getItemIconDrawable(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item != null ? item.getIconDrawable() : null;
    }

    @Override
    public String getItemTitle(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item != null ? item.getMainText() : "";
    }

    @Override
    public void itemPressed(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        if (item != null && item.getAction() != null) {
            item.getAction().onSelection(this);
        }
    }

    @Override
    public boolean isPlugin(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item != null && "isplugin".equalsIgnoreCase(item.getTag());
    }

    @Override
    public boolean allowedDuringCall(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item == null || item.isAllowedDuringCall();
    }

    @Override
    public String getColour(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item != null ? item.getColour() : null;
    }

    @Override
    public boolean isFeatured(int category, int optionsIndex) {
        DialogItem item = getItem(category, optionsIndex);
        return item != null && item.isFeatured();
    }
}
