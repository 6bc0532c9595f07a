package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.Place;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationController;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;
import java.io.File;

/**
 * Shared base for chat screens. It builds the file-transfer composer preview for locations, vCards
 * and files, and tracks whether the chat is sent as SMS or MMS.
 */
public abstract class BaseChatFragment extends BaseFragment implements AdapterView.OnItemLongClickListener,
        ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback, VCardControllerCallback,
        CapabilitiesControllerCallback, FileTransferControllerCallback, ContactsControllerCallback,
        PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback {

    private LinearLayout mFtPreviewWrapper;
    private ImageView mFtPreview;
    private FontTextView mFtText1;
    private FontTextView mFtText2;

    /**
     * Set once the composer views and the close listener are wired, so setup is not repeated.
     */
    private boolean mFileTransferComposerInitialized;

    protected LocationController mLocationController;
    protected FileTransferController mFileTransferController;

    protected FragmentActivity mActivity;

    ProcessingLocationThread mLocationThread;

    private String mMessageForward;
    private int mMessageForwardEntryType;

    public enum ShareAction {
        NONE, PHOTO, VIDEO, GALLERY, VCARD, AUDIO, LOCATION, CURRENT_LOCATION, IMAGE_FILE, VIDEO_FILE, AUDIO_FILE, FILE, STICKER
    }

    public enum InputComposer {
        TEXT, FILE_TRANSFER;
    }

    protected InputComposer mCurrentInputComposerType;
    /**
     * Chats start as SMS until a preview or the close button changes the tech type.
     */
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;

    /**
     * This is a scratch value reused by every theme-attribute lookup in this class.
     */
    protected TypedValue tv = new TypedValue();

    @SuppressLint("WrongViewCast")
    private void initFileTransferComposer() {
        // The view lookups and the close listener are set up only once per fragment, guarded by
        // the flag. If the view does not exist yet, nothing is stored and the flag stays false, so
        // a later call tries again.
        if (getView() != null && !mFileTransferComposerInitialized) {
            View fileTransRoot = getView().findViewById(R.id.ll_file_transfer_preview_wrapper);
            fileTransRoot.setVisibility(View.VISIBLE);
            mFtPreviewWrapper = (LinearLayout) getView().findViewById(R.id.ll_file_transfer_preview_wrapper);
            mFtPreview = (ImageView) getView().findViewById(R.id.iv_file_transfer_image_preview);
            mFtText1 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text1);
            mFtText2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            LinearLayout closeInputComposer = (LinearLayout) getView().findViewById(R.id.ll_input_composer_close);
            closeInputComposer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing the attachment always returns to the text composer. Only MMS is
                    // reset to SMS, because MMS is chosen here solely when an attachment is added.
                    // Other tech types keep their value.
                    BaseChatFragment.this.mCurrentInputComposerType = InputComposer.TEXT;

                    if (mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                        BaseChatFragment.this.mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                    }
                    // Any pending forward is cleared along with the attachment, with -1 as the
                    // cleared entry type.
                    mMessageForward = "";
                    mMessageForwardEntryType = -1;
                    updateSendButtonState(true);
                }
            });

            mFileTransferComposerInitialized = true;
        }
    }

    @Override
    public void addLocationPreview(Location location) {
        // This runs before the checks below, so the composer views may be set up even when the
        // preview is then refused.
        initFileTransferComposer();
        // All four must be present. Otherwise no dialog or thread is started and only a warning is
        // logged.
        if (mActivity != null && !mActivity.isFinishing() && mLocationController != null && mFileTransferController != null) {
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File transfer in progress")
                    .title(mActivity.getString(R.string.chat_file_transfer_processing_location))
                    .viewType(DialogParams.ViewType.PROGRESS)
                    .persistent(true)
                    .addButton(mActivity.getString(R.string.dialog_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    // This reads the field when the button is tapped, not when the
                                    // dialog is built. It therefore cancels whichever thread is
                                    // stored at that moment, normally the one started below.
                                    mLocationThread.cancel();
                                }
                            }).build();

            // The progress dialog is shown before the thread starts. The thread is given the same
            // dialog id, which ties it to this dialog.
            DialogManager.createDialog(params);
            mLocationThread = new ProcessingLocationThread(params.getDialogId(), location);
            mLocationThread.start();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Cannot add Location Preview");
        }
    }

    @Override
    public void addLocationPreview(Place place) {
        initFileTransferComposer();

        if (mActivity != null && !mActivity.isFinishing() && mLocationController != null && mFileTransferController != null) {
            DialogParams params = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
                    .dialogId("File transfer in progress")
                    .title(mActivity.getString(R.string.chat_file_transfer_processing_location))
                    .viewType(DialogParams.ViewType.PROGRESS)
                    .persistent(true)
                    .addButton(mActivity.getString(R.string.dialog_cancel),
                            CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
                                @Override
                                public void onSelection(DialogFragment dialog) {
                                    DialogManager.dismissDialog(dialog);
                                    mLocationThread.cancel();
                                }
                            }).build();

            DialogManager.createDialog(params);
            mLocationThread = new ProcessingLocationThread(params.getDialogId(), place);
            mLocationThread.start();
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Cannot add Location Preview");
        }
    }

    /**
     * Fills the composer with the location's map, or a themed placeholder when there is no map,
     * and switches to the file-transfer composer. Tapping the preview opens the location.
     */
    private void setLocationLayout(LocationController.LocationInfo locationInfo, Location location) {
        if (mActivity != null && getView() != null) {
            GifView preview = (GifView) getView().findViewById(R.id.iv_file_transfer_image_preview);
            ImageView playOverlay = (ImageView) getView().findViewById(R.id.iv_file_transfer_video_preview_overlay_input);
            playOverlay.setVisibility(View.GONE);

            // The preview is square, with both sides set from the same dimension.
            int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_default_ft_preview_height_input);
            preview.setMHeight(imageSize);
            preview.setMWidth(imageSize);

            if (locationInfo.getMap() != null) {
                preview.setImageBitmap(locationInfo.getMap());
            } else {
                // Because references are resolved, tv.resourceId is the drawable the theme
                // attribute points to. tv is a shared field, so it is read right after each
                // resolve.
                mActivity.getTheme().resolveAttribute(R.attr.imageLocationSample, tv, true);
                preview.setImageResource(tv.resourceId);
            }

            FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            text2.setText(locationInfo.getAddress());

            // Update composer view state
            mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
            // Only SMS and MMS chats are switched. The preference picks SMS, which sends a
            // download link, or MMS. Any other tech type is left unchanged.
            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                FontTextView tvTechType = (FontTextView) getView().findViewById(R.id.tv_mms_message);

                if (Preferences.getSmsWithDownloadLink(mActivity)) {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_sms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                } else {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_mms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
                }
            }

            updateInputComposer();

            // The location preview opens the shared location when tapped.
            preview.setOnClickListener(openLocationClickListener(location));
        }
    }

    @Override
    public void addVCardPreview(VCard vCard, long contactId) {
        if (mActivity != null && getView() != null) {
            initFileTransferComposer();
            GifView preview = (GifView) getView().findViewById(R.id.iv_file_transfer_image_preview);

            // A vCard without a photo falls back to the themed vCard icon.
            Bitmap bitmapDecoded = VCardUtils.getPhotoBitmap(vCard);
            if (bitmapDecoded == null) {
                int attrId = WmcApplication.getAttributeId(R.attr.imageViewVCardIcon);
                bitmapDecoded = BitmapFactory.decodeResource(getResources(), attrId);
            }

            int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_default_ft_preview_height_input);
            preview.setMHeight(imageSize);
            preview.setMWidth(imageSize);

            preview.setImageBitmap(bitmapDecoded);

            ImageView playOverlay = (ImageView) getView().findViewById(R.id.iv_file_transfer_video_preview_overlay_input);
            playOverlay.setVisibility(View.GONE);

            FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);
            text2.setText(VCardUtils.getName(vCard));

            // The controller keeps the action and the card, so a later send knows what to deliver.
            mFileTransferController.setShareAction(ShareAction.VCARD);
            mFileTransferController.setVCard(vCard);

            // Update composer view state
            mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                FontTextView tvTechType = (FontTextView) getView().findViewById(R.id.tv_mms_message);

                if (Preferences.getSmsWithDownloadLink(mActivity)) {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_sms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                } else {
                    tvTechType.setText(mActivity.getString(R.string.chat_tech_mms));
                    mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
                }
            }

            updateInputComposer();

            // The vCard preview opens the contact when tapped.
            preview.setOnClickListener(openContactClickListener(contactId));

            // runOnUiThread posts the work when called off the UI thread. The view is checked
            // again because it may be gone by the time the task runs.
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity != null && getView() != null) {
                            hideStatusRolloutAfterSharePreview();
                        }
                    }
                });
            }
        }
    }

    /**
     * This may be called from any thread, so all view work is moved onto the UI thread. The view
     * is checked there again before use.
     */
    @Override
    public void addFilePreview(final String filePath, final boolean isSticker) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mActivity != null && getView() != null) {
                        initFileTransferComposer();

                        final GifView preview = (GifView) getView().findViewById(R.id.iv_file_transfer_image_preview);
                        ImageView playOverlay = (ImageView) getView().findViewById(R.id.iv_file_transfer_video_preview_overlay_input);
                        FrameLayout previewBase = (FrameLayout) getView().findViewById(R.id.fl_file_transfer_image_preview);
                        FontTextView text1 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text1);
                        FontTextView text2 = (FontTextView) getView().findViewById(R.id.tv_input_composer_text2);

                        // The background is restored on every call because the sticker branch
                        // removes it. Without this, a file shown after a sticker would have no
                        // background.
                        previewBase.setBackgroundResource(R.drawable.vf_chat_ft_bg);

                        final int imageSize = mActivity.getResources().getDimensionPixelSize(R.dimen.chat_default_ft_preview_height_input);
                        preview.setMHeight(imageSize);
                        preview.setMWidth(imageSize);
                        preview.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        if (MimeTypeUtils.isImageMediaType(filePath)) {
                            // A sticker sets only the action and never the controller's file path.
                            // That is why the open-file listener further down is attached only for
                            // non-stickers.
                            if (isSticker) {
                                mFileTransferController.setShareAction(ShareAction.STICKER);
                            } else {
                                mFileTransferController.setFilePath(filePath);
                                mFileTransferController.setShareAction(ShareAction.IMAGE_FILE);
                            }

                            if (isSticker) {
                                FileStorePath thumbnailPath = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
                                // The sticker is loaded from the original file at preview size.
                                preview.setMaxRepeat(3);
                                preview.setImagePath(FileStore.fullpath(thumbnailPath), imageSize, imageSize,
                                        false, false, true);
                                // While it is playing, set null onClickListener
                                preview.setOnClickListener(null);

                                previewBase.setBackgroundResource(0); // no bg
                                // The fade runs from alpha 0 to 1 over 1000 ms. The listener can
                                // be added after startAnimation because the animation only begins
                                // on the next draw, after this runnable returns.
                                final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                                alphaAnimation.setDuration(1000);
                                preview.startAnimation(alphaAnimation);

                                alphaAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        preview.startAnimation();
                                        preview.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                preview.startAnimation();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });
                            } else {
                                // The image is decoded at roughly preview size to limit memory,
                                // then rotated. If decoding fails (null), a themed placeholder and
                                // the file name are shown instead.
                                Bitmap bitmap = ImageResizer.decodeSampledBitmapFromFile(filePath, imageSize, imageSize);
                                bitmap = Utils.handleRotation(filePath, bitmap, -1);

                                if (bitmap != null) {
                                    preview.setImageBitmap(bitmap);
                                } else {
                                    File file = new File(filePath);
                                    mActivity.getTheme().resolveAttribute(R.attr.imageSample, tv, true);
                                    preview.setImageResource(tv.resourceId);
                                    text1.setText(file.getName());
                                }
                            }

                            playOverlay.setVisibility(View.GONE);
                            // Any previous size choice is reset. For images, updateImageSize runs
                            // again after the composer is updated.
                            mFileTransferController.resetImageSizePosition();
                        } else if (MimeTypeUtils.isVideoMediaType(filePath)) {
                            mFileTransferController.setShareAction(ShareAction.VIDEO_FILE);
                            mFileTransferController.setFilePath(filePath);

                            File file = new File(filePath);
                            // When no frame can be taken, the result is null and the video icon
                            // plus file name are shown. The size label is shown in both cases.
                            Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
                            if (bitmap != null) {
                                preview.setImageBitmap(bitmap);
                            } else {
                                mActivity.getTheme().resolveAttribute(R.attr.imageViewVideoIcon, tv, true);
                                preview.setImageResource(tv.resourceId);
                                text1.setText(file.getName());
                            }

                            // File.length() returns 0 for a missing file, so the label then shows
                            // a zero size rather than failing.
                            text2.setText(Utils.getFileSizeLabel(file.length()));
                            playOverlay.setVisibility(View.VISIBLE);
                        } else if (MimeTypeUtils.isAudioMediaType(filePath)) {
                            mFileTransferController.setFilePath(filePath);
                            mFileTransferController.setShareAction(ShareAction.AUDIO_FILE);

                            mActivity.getTheme().resolveAttribute(R.attr.imageViewAudioIcon, tv, true);
                            preview.setImageResource(tv.resourceId);

                            File file = new File(filePath);
                            text1.setText(file.getName());
                            text2.setText(Utils.getFileSizeLabel(file.length()));
                            playOverlay.setVisibility(View.GONE);
                        } else {
                            // File other type
                            mFileTransferController.setFilePath(filePath);
                        }

                        // Update composer view state
                        mCurrentInputComposerType = InputComposer.FILE_TRANSFER;
                        if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS) {
                            FontTextView tvTechType = (FontTextView) getView().findViewById(R.id.tv_mms_message);

                            // Unlike the location and vCard paths, the sticker flag is passed into
                            // the preference lookup.
                            if (Preferences.getSmsWithDownloadLink(mActivity, isSticker)) {
                                tvTechType.setText(mActivity.getString(R.string.chat_tech_sms));
                                mTechType = ChatUtils.TECH_TYPE.TECH_SMS;
                            } else {
                                tvTechType.setText(mActivity.getString(R.string.chat_tech_mms));
                                mTechType = ChatUtils.TECH_TYPE.TECH_MMS;
                            }
                        }

                        updateInputComposer();

                        // Image sizing runs only after the composer has switched to file transfer.
                        if (MimeTypeUtils.isImageMediaType(filePath)) {
                            updateImageSize();
                        }

                        if (!isSticker) {
                            preview.setOnClickListener(openFileClickListener(mFileTransferController.getFilePath()));
                        }

                        // This code is already on the UI thread, so runOnUiThread runs the task at
                        // once.
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    hideStatusRolloutAfterSharePreview();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the status indicator once a share preview is shown in the composer.
     */
    private void hideStatusRolloutAfterSharePreview() {
        // Subclasses other than these two keep their status indicator.
        if (this instanceof SingleChatFragment) {
            ((SingleChatFragment) this).hideStatusRollout();
        } else if (this instanceof MessageComposerFragment) {
            ((MessageComposerFragment) this).animateHideStatusIndicator();
        }
    }

    @Override
    public void hideFileTransferInputComposer() {
        // Unlike the close button, this leaves the tech type and the pending forward unchanged.
        mCurrentInputComposerType = InputComposer.TEXT;

        updateInputComposer();
    }

}
