/*
 * Shows one sticker library, looked up in StickerManager by the id given to newInstance: its
 * thumbnail, title, description, price label, a download button with a progress bar, and a preview
 * grid backed by StoreDetailsStickerGridAdapter. After finding its library, the fragment listens
 * to StickerManager download events and to connectivity broadcasts, and it releases both in
 * onDestroy. UI changes from the callbacks are posted with runOnUiThread, so they run on the UI
 * thread whichever thread a callback comes from. Each setup and each resume gives the activity's
 * action bar exactly one share action.
 */
package com.calmetra.wmc.store.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.components.StickerLibrary;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.emoticons.StickerLibraryDownloadListener;
import com.calmetra.wmc.emoticons.StickerManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.IntentCreator;

/**
 * Shows one sticker library and keeps its download button, progress bar and preview grid in step
 * with StickerManager download events.
 */
public class StoreDetailsStickerFragment extends BaseFragment implements StickerLibraryDownloadListener {
    /**
     * Bundle key under which newInstance stores the library id and onActivityCreated reads it
     * back.
     */
    private static final String LIBRARY_ID = "library_id";

    private Activity mActivity;
    private GridView mGridView;
    private IAction mShareAction;
    private StickerLibrary mStickerLibrary;
    /**
     * Created and registered in setUIComponents. onDestroy unregisters it only if it was set.
     */
    private BroadcastReceiver mNetworkConnectionChangeBroadcastReceiver;

    /**
     * Passing the id through the arguments lets the fragment rebuild from the same id when the
     * system recreates it.
     */
    public static StoreDetailsStickerFragment newInstance(String libraryId) {
        StoreDetailsStickerFragment fragment = new StoreDetailsStickerFragment();
        Bundle args = new Bundle();
        args.putString(LIBRARY_ID, libraryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.store_sticker_details_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mActivity is cached here. updateLibraryProgress, refreshActionBarActions and the
        // download callbacks all return early while it is still null.
        mActivity = getActivity();
        if (getArguments() != null) {
            // If the id is missing or unknown, mStickerLibrary stays null. Then no listener is
            // added, the views are left unfilled, and the callbacks ignore every event.
            mStickerLibrary = StickerManager.getInstance().getStickerLibrary(getArguments().getString(LIBRARY_ID));
            if (mStickerLibrary != null) {
                // The listener is added before setUIComponents reads the current progress, so
                // progress reported after that read still reaches the views.
                StickerManager.getInstance().addOnLibraryDownloadListener(this);
                setUIComponents();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Events keep arriving until this point. Once the view is gone, getView returns null and
        // updateLibraryProgress returns early.
        StickerManager.getInstance().removeOnLibraryDownloadListener(this);

        // Unregistering network evaluation
        if (mNetworkConnectionChangeBroadcastReceiver != null) {
            mActivity.unregisterReceiver(mNetworkConnectionChangeBroadcastReceiver);
        }
    }

    private void setUIComponents() {
        // onActivityCreated runs after onCreateView, so the view normally exists here.
        View view = getView();
        if (view == null) {
            return;
        }

        refreshActionBarActions();

        ImageView preview = (ImageView) view.findViewById(R.id.iv_preview);
        ImageView featured = (ImageView) view.findViewById(R.id.iv_featured);
        TextView title = (TextView) view.findViewById(R.id.tv_title);
        TextView subTitle = (TextView) view.findViewById(R.id.tv_subtitle);
        TextView price = (TextView) view.findViewById(R.id.tv_price);

        // The thumbnail is decoded only when its file is already in the FileStore. Otherwise the
        // preview image is whatever the layout sets.
        FileStorePath fileStorePath = new FileStorePath(mStickerLibrary.getThumbnailStore(), FileStorePath.View.ORIGINAL);
        if (FileStore.exists(fileStorePath)) {
            String filePath = FileStore.fullpath(fileStorePath);
            // Decoded to the width and height in the preview view's layout params.
            Bitmap bitmap = ImageResizer.decodeSampledUpBitmapFromFile(filePath,
                    preview.getLayoutParams().width, preview.getLayoutParams().height);
            preview.setImageBitmap(bitmap);
        }

        if (mStickerLibrary.isFeatured()) {
            featured.setVisibility(View.VISIBLE);
        } else {
            featured.setVisibility(View.GONE);
        }

        title.setText(mStickerLibrary.getTitle());

        if (TextUtils.isEmpty(mStickerLibrary.getDescription())) {
            subTitle.setVisibility(View.GONE);
        } else {
            subTitle.setText(mStickerLibrary.getDescription());
            subTitle.setVisibility(View.VISIBLE);
        }

        // The price label always reads the free-price string. Only its visibility changes with the
        // download state.
        price.setText(R.string.store_price_free);

        // Brings the button and progress bar to the current state before any new event arrives, so
        // reopening during a download shows the progress already made.
        float progress = StickerManager.getInstance().getLibraryDownloadProgress(mStickerLibrary.getId());
        updateLibraryProgress(progress);

        mGridView = (GridView) view.findViewById(R.id.gv_store);
        mGridView.setAdapter(new StoreDetailsStickerGridAdapter(mActivity, mStickerLibrary));

        // On each connectivity broadcast, evaluateNetworkConnection refreshes the grid if the
        // device is online, so previews missed while offline are tried again.
        mNetworkConnectionChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                evaluateNetworkConnection();
            }
        };
        mActivity.registerReceiver(mNetworkConnectionChangeBroadcastReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Progress is a percentage cast to int for the bar, so 37.8 shows as 37. Three states are
     * handled. Downloaded shows the done icon and hides the price and the bar. Progress above 0
     * shows the bar, hides the price and disables the button. Anything else shows the download
     * icon and enables a click that starts the download.
     */
    private void updateLibraryProgress(final float progress) {
        final View view = getView();
        // The views are looked up on the calling thread and captured by the posted Runnable.
        if (mActivity == null || view == null) return;

        final TextView price = (TextView) view.findViewById(R.id.tv_price);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pb_store_download);
        final ImageView download = (ImageView) view.findViewById(R.id.iv_download);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress((int) progress);
                // The click listener is cleared first, so only the not-downloaded branch leaves a
                // handler attached.
                download.setOnClickListener(null);

                if (mStickerLibrary.isDownloaded()) {
                    download.setImageResource(
                            WmcApplication.getAttributeId(R.attr.drawableStoreDownloaded));
                    download.setEnabled(false);
                    download.setClickable(false);

                    price.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                } else {
                    if (progress > 0) {
                        progressBar.setVisibility(View.VISIBLE);
                        // INVISIBLE rather than GONE keeps the price's space in the layout while
                        // the bar is shown.
                        price.setVisibility(View.INVISIBLE);
                        download.setEnabled(false);
                        download.setClickable(false);

                        download.setImageResource(
                                WmcApplication.getAttributeId(R.attr.drawableStoreDownloading));
                    } else {
                        download.setImageResource(
                                WmcApplication.getAttributeId(R.attr.drawableStoreDownload));
                        download.setEnabled(true);
                        download.setClickable(true);

                        download.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After this call, StickerManager events drive this method through
                                // onDownloadProgress and the completion callback.
                                StickerManager.getInstance().downloadLibrary(mStickerLibrary);
                            }
                        });
                        price.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshActionBarActions();
    }

    /**
     * Called from setUIComponents and onResume. Removing every action first keeps the share action
     * from being added twice.
     */
    private void refreshActionBarActions() {
        if (mActivity == null) {
            return;
        }

        ActionBar actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);

        // Remove all previous actions
        actionBar.removeAllActions();

        actionBar.addAction(getShareAction());
    }

    /**
     * Created once and reused, so repeated refreshes add the same instance.
     */
    private IAction getShareAction() {
        if (mShareAction != null) {
            return mShareAction;
        }

        mShareAction = new IAction() {
            @Override
            public void performAction(View v) {
                // The "[1]" placeholder in the share message is replaced by the invite link from
                // the tell-a-friend configuration.
                startActivity(IntentCreator.sendText(mActivity.getString(R.string.store_share_sticker_subject), mActivity.getString(R.string.store_share_sticker_message).replace(
                        "[1]",
                        ConfigurationCache.INSTANCE.getTellAFriendConfig().getInviteLink())));
            }

            @Override
            public int getDrawable() {
                return WmcApplication.getAttributeId(R.attr.actionBarStoreShare);
            }
        };

        return mShareAction;
    }

    /**
     * Offline changes are ignored. The adapter's notifyDataSetChanged also clears its set of
     * loaded previews, so each cell is loaded and counted again.
     */
    private void evaluateNetworkConnection() {
        // If device goes online when it tries preview download, refresh its values
        if (PlatformService.isConnected()) {
            ((StoreDetailsStickerGridAdapter) mGridView.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onSickerLibraryDownloadComplete(String urn, boolean success) {
        // A failed completion changes nothing here.
        if (!success) {
            return;
        }

        // Events for other libraries are filtered out by comparing the urn with this library's id.
        if (mActivity != null && mStickerLibrary != null && urn.equals(mStickerLibrary.getId())) {
            // Marking the library downloaded makes updateLibraryProgress take its downloaded
            // branch, which hides the bar and disables the button.
            mStickerLibrary.setDownloaded(true);
            updateLibraryProgress(100.0f);
        }
    }

    @Override
    public void onDownloadStateChange(String urn, final int downloadState) {
        if (mActivity == null || mStickerLibrary == null || !urn.equals(mStickerLibrary.getId())) {
            return;
        }

        // Toasts are shown from the UI thread. updateLibraryProgress posts its own Runnable as
        // well.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The not-downloaded state and the failed or unavailable states show different
                // messages. Both reset progress to 0, which brings back the enabled download
                // button. Other states are left to the progress and completion callbacks.
                switch (downloadState) {
                    case StickerManager.STATE_NOT_DOWNLOADED:
                        Toast.makeText(mActivity, mActivity.getString(R.string.store_unable_to_download),
                                Toast.LENGTH_SHORT).show();
                        updateLibraryProgress(0.0f);
                        break;

                    case StickerManager.STATE_DOWNLOAD_FAILED:
                    case StickerManager.STATE_STORE_NOT_AVAILABLE:
                        Toast.makeText(mActivity, mActivity.getString(R.string.store_error_occured),
                                Toast.LENGTH_SHORT).show();
                        updateLibraryProgress(0.0f);
                        break;

                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onDownloadProgress(String urn, float progress) {
        // No mActivity check is needed here because updateLibraryProgress does it.
        if (mStickerLibrary == null || !urn.equals(mStickerLibrary.getId())) {
            return;
        }

        updateLibraryProgress(progress);
    }
}
