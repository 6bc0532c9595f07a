/*
 * Shows the call-composer content for the first call in the CallList (subject, location, picture
 * and importance controls) and a short-lived content bar for images or locations shared during the
 * call. refreshFromCall is the one place that turns a call's state and fields into view
 * visibility. The CallList.Listener callbacks drive it while the fragment is registered between
 * onResume and onPause, and onResume also calls it directly. A local broadcast receiver registered
 * in the same window updates the share badge and feeds onNewIncomingImage and
 * onNewIncomingLocation, which fill the content bar and open it. The bar's position is tracked in
 * mContentBarState, and a 5-second timer restarted on each open slides it closed again.
 */
package com.ixvoza.callplus.incallui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.incallui.Call;
import com.android.incallui.CallList;
import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.AnimUtils;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.LocationUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.callplus.utils.Utility;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.HistoryAPIUtils;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Every view field is looked up in onViewCreated, so refreshFromCall returns early while getView()
 * is still null, before any field is read.
 */
@TargetApi(Build.VERSION_CODES.M)
public class ComposerContentFragment extends Fragment implements CallList.Listener {

	private static final String LOGTAG = ComposerContentFragment.class.getName();
	/**
	 * Names of the local broadcast actions and extras the onResume receiver reacts to; USER must
	 * match the formatNumberToE164 form of the current call's number for a badge update to apply.
	 */
	public static final String BADGE_COUNT = "BADGE_COUNT";
	public static final String USER = "USER";
	public static final String ACTION_UPDATE_BADGE = "ACTION_UPDATE_BADGE";

	private ImageView mComposerImageView;
	private ImageView mImageToggleBtn;
	private View mShareContentView;

	private View mOutgoingImportanceView;
	private View mMarkImportantView;

	private View mSubjectContainerView;
	private TextView mSubjectTextView;

	private View mLocationContainerView;
	private TextView mLocationTitleTextView;
	private TextView mLocationSubtitleTextView;

	private ViewGroup mContentBarView;
	private TextView mContentBarViewTitle;
	private TextView mContentBarViewSubitle;
	private ImageView mContentBarViewThumb;

	/**
	 * ACTION_NEW_IMAGE carries the image file in PATH and an optional SUBTYPE; only
	 * SUBTYPE_STICKER changes the bar title, and any other value counts as a photo.
	 */
	public static final String ACTION_NEW_IMAGE = "ACTION_NEW_IMAGE";
	public static final String SUBTYPE = "SUBTYPE";
	public static final String SUBTYPE_STICKER = "SUBTYPE_STICKER";

	/**
	 * ACTION_NEW_LOCATION carries LOCATION as a double array read as latitude at index 0 and
	 * longitude at index 1.
	 */
	public static final String ACTION_NEW_LOCATION = "ACTION_NEW_LOCATION";
	public static final String LOCATION = "LOCATION";
	public static final String SCROLL_CONTENT_TO_TOP = "SCROLL_CONTENT_TO_TOP";
	public static final String PATH = "PATH";


	/**
	 * Content bar states. ANIMATING blocks both directions, because openContentBar acts only from
	 * HIDDEN and closeContentBar only from SHOWN.
	 */
	private static final int HIDDEN = 0;
	private static final int ANIMATING = 1;
	private static final int SHOWN = 2;
	/**
	 * One-shot auto-close timer; openContentBar restarts it on every open call.
	 */
	private CountDownTimer mContentBarTimer;
	private int mContentBarState;
	private AnimUtils.SlideAnimationListener mSlideAnimationListener;
	private BroadcastReceiver mUpdateBadgeReceiver;
	private TextView mTapToShareBadge;
	private View mTapToShareTag;

	private View mDimmableBG;
	/**
	 * Shown in place of the picture when the call has a transfer id but no picture file on disk
	 * yet; tapping it downloads the file or asks for storage permission.
	 */
	private View mStoragePermPlacehonder;

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		long time = PerformanceUtils.startPerf(LOGTAG, "InCall: ComposerContentFragment onCreateView");

		final View v;
		// Both layouts must contain every id looked up in onViewCreated, because those views are
		// used without null checks.
		if(ICPlusInitImpl.getDeviceCapsUtils().alternativeIncallButtonsPosition()){
			v=inflater.inflate(R.layout.c_callplus_content_bottom, container, false);
		}else {
			v=inflater.inflate(R.layout.c_callplus_content, container, false);
		}

		PerformanceUtils.endPerf(LOGTAG, "InCall: ComposerContentFragment onCreateView", time);

		return v;
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		long time = PerformanceUtils.startPerf(LOGTAG, "InCall: ComposerContentFragment onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		mDimmableBG = view.findViewById(R.id.c_composer_call_dimmable_bg);
		mShareContentView = view.findViewById(R.id.tap_to_share);
		mShareContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				launchInCallSharing(getContext());
			}
		});
        // Initial visibility only; refreshFromCall later sets this view again from the call state.
        mShareContentView.setVisibility(TelephonyUtils.isVodafoneAndProvisioned(getContext()) ? View.VISIBLE :  View.GONE);

		mOutgoingImportanceView = view.findViewById(R.id.c_incall_importance_outgoing);
		// Tapping the visible importance indicator clears importance (passes false) on the first
		// call in the CallList. It acts only when that call is a CallPlusCall, and any Throwable
		// is logged so a click never crashes the UI.
		mOutgoingImportanceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Call call = CallList.getInstance().getFirstCall();
				if (call instanceof CallPlusCall) {
					try {
						if (DBUtils.changeImportanceToExistingComposerHelper(getContext(), ((CallPlusCall) call).mCallComposerUser, false)) {
							Logger.v(LOGTAG, "Call marked as NOT important");
						} else {
							Logger.w(LOGTAG, "Unable to mark call as NOT important");
						}
					} catch (final Throwable t) {
						Logger.w(LOGTAG, "Error marking call as NOT important", t);
					}
				} else {
					Logger.w(LOGTAG, "Cannot mark the call as NOT important as call is " + call);
				}
			}
		});

		mMarkImportantView = view.findViewById(R.id.c_incall_mark_important_outgoing);
		TextView text = (TextView) mMarkImportantView.findViewById(R.id.c_incall_mark_important_outgoing_text);
		// Builds "mark as" plus a space and a red spanned "important call" string into one
		// CharSequence.
		text.setText(
				TextUtils.concat(
						getActivity().getString(R.string.c_mark_as), " ", Utility.getSpannedString(getActivity(),
								R.string.c_important_call, R.color.c_red_e60000)));
		// Sets importance to true for the first call's composer user. The outcome shows only in
		// the log, and the views change on a later refresh.
		mMarkImportantView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Call call = CallList.getInstance().getFirstCall();
				if (call instanceof CallPlusCall) {
					try {
						if (DBUtils.changeImportanceToExistingComposerHelper(getContext(), ((CallPlusCall) call).mCallComposerUser, true)) {
							Logger.v(LOGTAG, "Call marked as important");
						} else {
							Logger.w(LOGTAG, "Unable to mark call as important");
						}
					} catch (final Throwable t) {
						Logger.w(LOGTAG, "Error marking call as important", t);
					}
				} else {
					Logger.w(LOGTAG, "Cannot mark the call as not important as call is " + call);
				}
			}
		});

		mComposerImageView = (ImageView) view.findViewById(R.id.c_composer_call_image);
		final View imageAndPlaceholder=view.findViewById(R.id.c_composer_call_image_and_placeholder);
		mImageToggleBtn=(ImageView)view.findViewById(R.id.image_toggle_btn);
		// The button's image level mirrors the container: level 0 while the picture is shown,
		// level 1 while it is hidden. refreshFromCall resets the level to 0 whenever it shows the
		// button.
		mImageToggleBtn.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(final View v) {
				if(imageAndPlaceholder.getVisibility()!=View.VISIBLE){
					Logger.d(LOGTAG,"Image NOT visible");
					imageAndPlaceholder.setVisibility(View.VISIBLE);
					mImageToggleBtn.setImageLevel(0);
				}else {
					Logger.d(LOGTAG,"Image visible");
					imageAndPlaceholder.setVisibility(View.GONE);
					mImageToggleBtn.setImageLevel(1);
				}
			}
		});
		mStoragePermPlacehonder=view.findViewById(R.id.c_composer_call_storage_perm_placeholder);
		// There are three outcomes. If write permission is granted, a local broadcast asks for the
		// picture download. If the permission was permanently refused, the settings page opens.
		// Otherwise write and read permission are requested with request code 104. The cast
		// requires the host activity to be a CallPlusInCallActivity.
		mStoragePermPlacehonder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
                final CallPlusInCallActivity inCallActivity = (CallPlusInCallActivity) getActivity();
                final SoftReference<Activity> softRef = new SoftReference<>(inCallActivity);

				if(NewPermissionModelUtils.checkWriteStoragePermission(getContext())){
					Logger.d(LOGTAG,"Starting composer picture download");
					LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("call_composer_image_downlod"));
				} else if(NewPermissionModelUtils.isDontAskMeAgain(softRef, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    Logger.d(LOGTAG,"Open settings page");
                    inCallActivity.openPermissionsSettingPage();
                } else {
					Logger.d(LOGTAG,"Requesting storage permission");
                    inCallActivity.inCallSharingRequestPermissions(
                            softRef,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            104);
				}
			}
		});


		mLocationContainerView = view.findViewById(R.id.c_composer_call_location);
		mSubjectContainerView = view.findViewById(R.id.c_composer_call_subject_container);
		mSubjectTextView = (TextView) view.findViewById(R.id.c_composer_call_subject);
		mLocationTitleTextView = (TextView) view.findViewById(R.id.c_composer_call_location_title);
		mLocationSubtitleTextView = (TextView) view.findViewById(R.id.c_composer_call_location_subtitle);

		// One listener serves both the content bar and the click catcher, so tapping either opens
		// in-call sharing.
		final View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				launchInCallSharing(getContext());
			}
		};
		mContentBarView = (ViewGroup) view.findViewById(R.id.incoming_content_bar);
		mContentBarView.setOnClickListener(clickListener);
		view.findViewById(R.id.click_catcher).setOnClickListener(clickListener);
		mContentBarViewTitle = (TextView) view.findViewById(R.id.incoming_content_title);
		mContentBarViewSubitle = (TextView) view.findViewById(R.id.incoming_content_subtitle);
		mContentBarViewThumb = (ImageView) view.findViewById(R.id.incoming_content_thumb);

		PerformanceUtils.markPerf(LOGTAG, "InCall: ComposerContentFragment onViewCreated before Timer", time);

		// Total time and interval are both 5000 ms, so onTick has nothing to do. onFinish posts
		// the animated close to the UI thread and drops any exception, so a timer firing late
		// cannot crash the fragment.
		mContentBarTimer = new CountDownTimer(5000, 5000) {
			@Override
			public void onTick(final long l) {
			}

			@Override
			public void onFinish() {
				CallbackManager.runOnUi(new Runnable() {
					public void run() {
						try {
							closeContentBar(true);
						} catch (final Exception e) {
						}
					}
				});
			}
		};

		mContentBarState = HIDDEN;

		// Maps animation events to bar states. A cancelled slide returns to the state it started
		// from: a cancelled slide-up goes back to HIDDEN and a cancelled slide-down goes back to
		// SHOWN.
		mSlideAnimationListener = new AnimUtils.SlideAnimationListener() {
			@Override
			public void onSlideUpAnimationStart() {
				mContentBarState = ANIMATING;
			}

			@Override
			public void onSlideUpAnimationEnd() {
				mContentBarState = SHOWN;
			}

			@Override
			public void onSlideUpAnimationCancel() {
				mContentBarState = HIDDEN;
			}

			@Override
			public void onSlideDownAnimationStart() {
				mContentBarState = ANIMATING;
			}

			@Override
			public void onSlideDownAnimationEnd() {
				mContentBarState = HIDDEN;
			}

			@Override
			public void onSlideDownAnimationCancel() {
				mContentBarState = SHOWN;
			}
		};

		mTapToShareTag = view.findViewById(R.id.tap_to_share_tag);
		mTapToShareBadge = (TextView) view.findViewById(R.id.tap_to_share_badge);

		PerformanceUtils.endPerf(LOGTAG, "InCall: ComposerContentFragment onViewCreated", time);
	}

	/**
	 * Static so other screens can open sharing too. sendBroadcastSync delivers to matching local
	 * receivers before returning.
	 */
	public static void launchInCallSharing(final Context c) {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c);
		lbm.sendBroadcastSync(new Intent(c, RCSService.class).setAction("ACTION_OPEN_IN_CALL_SHARING"));
	}

	/**
	 * Returns null when the CallList has no first call, which skips badge work in callers.
	 */
	private String getCurrentCallNumber() {
		final Call call = CallList.getInstance().getFirstCall();
		return call == null ? null : call.getNumber();
	}

	@Override
	public void onResume() {
		long time = PerformanceUtils.startPerf(LOGTAG, "InCall: ComposerContentFragment onResume");

		super.onResume();

		// Registered before the receiver and the closing onCallListChange call, so the refresh at
		// the end of onResume sees a listener already attached.
		CallList.getInstance().addListener(this);

		final String callNumber = getCurrentCallNumber();
		if (callNumber != null) {
			// Asks for a fresh badge count for the current number. The number is formatned the
			// same way the receiver formats it before comparing, so the reply can match.
			CallbackManager.runOnUi(new Runnable() {
				public void run() {
					final String user = PhoneNumberUtilsWrapper.formatNumberToE164(getContext(), callNumber, null, true);
                    final Intent intent = new Intent("ACTION_REQUEST_UPDATE_IN_CALL_SHARING_BADGE");
                    intent.putExtra("extra_user", user);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
				}
			});
		}

		// A new receiver is built on every resume and dropped in onPause. Each action is
		// dispatched to its own handler.
		mUpdateBadgeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent.getAction().equals(ACTION_UPDATE_BADGE)) {
					final String user = intent.getStringExtra(USER);
					// The count comes from HistoryAPIUtils for the user in the intent, not from
					// the intent itself. It is applied only when that user equals the current
					// call's formatted number and the count is 0 or more, so negative counts are
					// ignored.
					final long badge = HistoryAPIUtils.getInCallSharingCounter(user);

					final String callNumber = getCurrentCallNumber();
					if (callNumber != null) {
						final String currentUser = PhoneNumberUtilsWrapper.formatNumberToE164(getContext(), callNumber, null, true);
						if (user != null && user.equals(currentUser)) {
							if (badge >= 0) {
								Logger.d(LOGTAG, "UpdateBroadcastReceiver Updating badge:" + badge);
								updateBadge(badge);
							}
						}
					}
				} else if (intent.getAction().equals(ACTION_NEW_IMAGE)) {
					onNewIncomingImage(intent.getStringExtra(PATH), intent.getStringExtra(SUBTYPE));
				} else if (intent.getAction().equals(ACTION_NEW_LOCATION)) {
					final double[] geoloc = intent.getDoubleArrayExtra(LOCATION);
					// Expects at least two doubles. The address is passed as null, so the subtitle
					// is always resolved asynchronously on this path.
					onNewIncomingLocation(new Pair<Double, Double>(geoloc[0], geoloc[1]), null);
				}
			}
		};
		final IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_UPDATE_BADGE);
		filter.addAction(ACTION_NEW_IMAGE);
		filter.addAction(ACTION_NEW_LOCATION);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(mUpdateBadgeReceiver, filter);

		// Brings the views in line with the current call right away instead of waiting for the
		// next call-list change.
		onCallListChange(CallList.getInstance());

		PerformanceUtils.endPerf(LOGTAG, "InCall: ComposerContentFragment onResume", time);
	}

	/**
	 * A count above 0 replaces the tag with a red oval showing the number; for example, 3 shows
	 * "3". A count of 0 or less hides the badge and shows the tag again.
	 */
	private void updateBadge(final long badge) {
		Logger.d(LOGTAG, "Updating badge: " + badge);
		if (badge > 0) {
			mTapToShareTag.setVisibility(View.GONE);
			mTapToShareBadge.setVisibility(View.VISIBLE);
			mTapToShareBadge.setText("" + badge);
			mTapToShareBadge.setBackgroundResource(R.drawable.c_red_e6_oval);
		} else {
			mTapToShareTag.setVisibility(View.VISIBLE);
			mTapToShareBadge.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		long time = PerformanceUtils.startPerf(LOGTAG, "InCall: ComposerContentFragment onPause");

		super.onPause();

		// Mirrors onResume, so call-list changes and broadcasts are handled only while the
		// fragment is resumed.
		CallList.getInstance().removeListener(this);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mUpdateBadgeReceiver);

		PerformanceUtils.endPerf(LOGTAG, "InCall: ComposerContentFragment onPause", time);
	}

	/**
	 * Only plays the fade animation; the visibility of the dim view is set in refreshFromCall.
	 */
	public void hideDimmableBG(){
		mDimmableBG.clearAnimation();
		mDimmableBG.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.c_alpha_out));
	}

	public void showDimmableBG(){
		mDimmableBG.clearAnimation();
		mDimmableBG.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.c_alpha_in));
	}

	/**
	 * Passing null for view falls back to getView(). State 3 shows the share entry unless panic
	 * mode is on or the call is a landline. States 4 and 5 show composer content with importance
	 * controls hidden and the dim on. States 6 and 7 show composer content without dim. Any other
	 * state shows neither.
	 */
	public void refreshFromCall(View view, final Call call) {
		try {
			if (view == null) {
				view = getView();
			}
			if (view == null) {
				Logger.v(LOGTAG, "Composer content fragment still has no view");
				return;
			}

			final CallPlusCall callPlusCall;
			final boolean showComposerContent;
			boolean showShareContent=false;
			boolean forceHideToggle=false;
			boolean addDim=false;

			if (call instanceof CallPlusCall) {
				callPlusCall = (CallPlusCall) call;

				Logger.v(LOGTAG,
						"Refreshing composer fragment with call with status " + Call.State.toString(call.getState()));

				switch (callPlusCall.getState()) {
					case 3:
						showComposerContent = false;
						showShareContent=!ICPlusSettingsImpl.isInPanicMode() && !callPlusCall.isLandline();
						addDim=false;
						break;
					case 4:
					case 5:
						showComposerContent = true;
						forceHideToggle = true;
						showShareContent = false;
						addDim=true;
						break;
					case 6:
					case 7:
						showComposerContent = true;
						showShareContent = false;
						addDim=false;
						break;
					default:
						showComposerContent = false;
						showShareContent = false;
						addDim=false;
						break;
				}
				mDimmableBG.setVisibility(addDim ? View.VISIBLE : View.GONE);
			}else {
				showComposerContent=false;
				callPlusCall=null;
			}


			if (showComposerContent) {

				// An empty or null subject hides the whole subject container rather than showing
				// blank text.
				if (TextUtils.isEmpty(callPlusCall.mSubject)) {
					mSubjectContainerView.setVisibility(View.GONE);
				} else {
					mSubjectContainerView.setVisibility(View.VISIBLE);
					mSubjectTextView.setText(callPlusCall.mSubject);
				}

				// The location row is shown only when the call has coordinates and DBUtils accepts
				// them as a valid pair.
				if (callPlusCall.mLocation == null || !DBUtils.isValidLocation(callPlusCall.mLocation.first, callPlusCall.mLocation.second)) {
					mLocationContainerView.setVisibility(View.GONE);
				} else {
					if (DBUtils.isValidLocation(callPlusCall.mLocation.first, callPlusCall.mLocation.second)) {
						mLocationContainerView.setVisibility(View.VISIBLE);
						setLocationTexts(callPlusCall, mLocationTitleTextView, mLocationSubtitleTextView);
					} else {
						mLocationContainerView.setVisibility(View.GONE);
					}
				}
				// In states 4 and 5 both importance views stay hidden. Otherwise an important call
				// shows the indicator. A call not marked important shows "mark as important" only
				// when checkMobile passes and the call is composer-capable.
				if(forceHideToggle){
					mOutgoingImportanceView.setVisibility(View.GONE);
					mMarkImportantView.setVisibility(View.GONE);
				}else if (callPlusCall.mImportant) {
					mOutgoingImportanceView.setVisibility(View.VISIBLE);
					mMarkImportantView.setVisibility(View.GONE);
				} else {
					mOutgoingImportanceView.setVisibility(View.GONE);
					final boolean isMobile = checkMobile(getContext(), callPlusCall, false);
					Logger.d(LOGTAG, "Show 'Mark as Important:' checkMobile: " + isMobile + " IsCallComposerCapable: " + callPlusCall.isCallComposerCapable());
					if (isMobile && callPlusCall.isCallComposerCapable()) {
						mMarkImportantView.setVisibility(View.VISIBLE);
					} else {
						mMarkImportantView.setVisibility(View.GONE);
					}
				}

			} else {
				// The picture block below runs regardless of showComposerContent, so a call with a
				// picture file can make the image view visible again here.
				mOutgoingImportanceView.setVisibility(View.GONE);
				mMarkImportantView.setVisibility(View.GONE);
				mComposerImageView.setVisibility(View.GONE);
				mLocationContainerView.setVisibility(View.GONE);
				mSubjectContainerView.setVisibility(View.GONE);
			}

			mShareContentView.setVisibility(showShareContent ? View.VISIBLE : View.GONE);

			// With no picture path and mFtId at -1 there is nothing to show, so the bitmap is
			// cleared and both the image and its toggle are hidden.
			if (callPlusCall == null || (TextUtils.isEmpty(callPlusCall.mPicturePath) && callPlusCall.mFtId == -1)) {
				mComposerImageView.setImageBitmap(null);
				mComposerImageView.setVisibility(View.GONE);
				mImageToggleBtn.setVisibility(View.GONE);
			} else {
				Logger.d(LOGTAG,"hideToggleBtn: "+ forceHideToggle);
				if(!forceHideToggle) {
					mImageToggleBtn.setVisibility(View.VISIBLE);
					mImageToggleBtn.setImageLevel(0);
				}
				// A picture file on disk wins over the transfer id. It is loaded into the image
				// view and the permission placeholder is hidden.
				if (callPlusCall.mPicturePath != null && new File(callPlusCall.mPicturePath).exists()) {
					Logger.d(LOGTAG,"Composer picture: file exists, showing it.");
					BitmapUtils.loadPictureFromPath(getActivity(), callPlusCall.mPicturePath, mComposerImageView, -1, true, null);
					mComposerImageView.setVisibility(View.VISIBLE);
					mStoragePermPlacehonder.setVisibility(View.GONE);
				} else if (callPlusCall.mFtId != -1) {
					Logger.d(LOGTAG,"Composer picture: mFtId["+callPlusCall.mFtId +"]. Showing placeholder");
					mStoragePermPlacehonder.setVisibility(addDim ? View.GONE : View.VISIBLE);
					mComposerImageView.setVisibility(View.GONE);
					final TextView storagePermPlaceholderText = (TextView) mStoragePermPlacehonder.findViewById(R.id.c_composer_call_storage_perm_placeholder_text);
					if(!NewPermissionModelUtils.checkWriteStoragePermission(getContext())){
						if(NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<Activity>(getActivity()), Manifest.permission.WRITE_EXTERNAL_STORAGE)){
							storagePermPlaceholderText.setText(R.string.c_tap_to_see_permission);
						}else {
							storagePermPlaceholderText.setText(R.string.c_tap_to_see);
						}
					}
				}
			}
		} catch (final Throwable t) {
			Logger.w(LOGTAG, "Error while setting composer fragment", t);
		}
	}

	/**
	 * When both locality and street are empty, the address is looked up from the coordinates. The
	 * callback writes street and locality back onto the call, so later refreshes take the cached
	 * branch. Cached branch: title is the locality, and subtitle is "street, country", or the
	 * street alone, or the country alone, or empty. For example, street "A" and country "B" give
	 * "A, B".
	 */
	private void setLocationTexts(final CallPlusCall call, final TextView locationTitleView, final TextView locationSubtitleView) {
		if (TextUtils.isEmpty(call.mLocationAddressLocality) && TextUtils.isEmpty(call.mLocationAddressStreet)) {
			// No address known yet: resolve it from the coordinates and cache it on the call
			LocationUtils.getAsynchFormattedAddressTwoLines(
					getContext(),
					new LatLng(call.mLocation.first, call.mLocation.second),
					new LocationUtils.AddressLoadedCallcback() {
						@Override
						public void onAddressLoaded(final String street, final String locality) {
							call.mLocationAddressStreet = street;
							call.mLocationAddressLocality = locality;
							locationTitleView.setText(street);
							locationSubtitleView.setText(locality);
						}
					});
		} else {
			locationTitleView.setText(TextUtils.isEmpty(call.mLocationAddressLocality) ?
					"" : call.mLocationAddressLocality);

			final String secondText = TextUtils.isEmpty(call.mLocationAddressStreet) ?
					TextUtils.isEmpty(call.mLocationAddressCountry) ?
							"" : call.mLocationAddressCountry :
					call.mLocationAddressStreet +
							(TextUtils.isEmpty(call.mLocationAddressCountry) ?
									"" : (", " + call.mLocationAddressCountry));

			locationSubtitleView.setText(secondText);
		}
	}

	/**
	 * Returns false unless context and call are non-null and the provisioning check passes.
	 * Otherwise it returns the negation of the fast empty-or-landline check on the call's number.
	 */
	public static boolean checkMobile(final Context context, final CallPlusCall call, final boolean incoming) {
		boolean result = false;

		final boolean mIsVodafoneAndProvisioned=TelephonyUtils.isVodafoneAndProvisioned(context);

		if (context != null && call != null && mIsVodafoneAndProvisioned) {
			result = !PhoneNumberUtilsWrapper.isEmptyOrLandlineFast(context, call.getNumber(),
					call.hasBeenIncomingCall(), call.getEmptyOrLandlineReceiver());
		} else {
			Logger.v(LOGTAG, "Cannot check for mobile number: context=" + context + " call=" + call
					+ " mIsVodafoneAndProvisioned:" + mIsVodafoneAndProvisioned);
		}
		return result;
	}

	/**
	 * Each listener callback funnels into refreshFromCall with the call it was given.
	 */
	@Override
	public void onIncomingCall(final Call call) {
		long time = PerformanceUtils.startPerf(LOGTAG, "onIncomingCall");

		refreshFromCall(null, call);

		PerformanceUtils.endPerf(LOGTAG, "onIncomingCall", time);
	}

	@Override
	public void onUpgradeToVideo(final Call call) {
		Logger.v(LOGTAG, "onUpgradeToVideo");
		refreshFromCall(null, call);
	}

	@Override
	public void onCallListChange(final CallList callList) {
		Logger.v(LOGTAG, "onCallListChange");
		refreshFromCall(null, callList.getFirstCall());
	}

	@Override
	public void onDisconnect(final Call call) {
		// The disconnected call's own state picks the views through the same switch as any other
		// refresh.
		Logger.v(LOGTAG, "onDisconnect");
		refreshFromCall(null, call);
	}

	/**
	 * The title shows a sticker only for SUBTYPE_STICKER; an empty, null or other subtype shows a
	 * photo. The thumbnail is decoded at the thumb dimension in both directions, and a placeholder
	 * image is used when decoding returns null.
	 */
	public void onNewIncomingImage(final String path, final String subtype) {
		Logger.d(LOGTAG, "onNewIncomingImage -> path: "+path);

		mContentBarViewThumb.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(subtype)) {
			if (subtype.equals(SUBTYPE_STICKER)) {
				mContentBarViewTitle.setText(R.string.c_one_new_sticker);
			} else {
				mContentBarViewTitle.setText(R.string.c_one_new_photo);
			}
		} else {
			mContentBarViewTitle.setText(R.string.c_one_new_photo);
		}
		mContentBarViewSubitle.setText(R.string.c_received_in_call);
		Bitmap bitmap = BitmapUtils.loadBitmap(path, (int) getResources().getDimension(R.dimen.c_incoming_content_thumb_side),
				(int) getResources().getDimension(R.dimen.c_incoming_content_thumb_side), 0, 0);

		if (bitmap != null) {
			mContentBarViewThumb.setImageBitmap(bitmap);
		} else {
			mContentBarViewThumb.setImageResource(R.drawable.cp_native_image_placeholder_large);
		}

		openContentBar(true);

	}

	/**
	 * A non-empty address is shown as given. Otherwise the subtitle is filled asynchronously from
	 * the coordinates, so it may briefly keep the previous text.
	 */
	public void onNewIncomingLocation(final Pair<Double, Double> location, final String address) {
		mContentBarViewTitle.setText(R.string.c_one_shared_location);

		if (!TextUtils.isEmpty(address)) {
			mContentBarViewSubitle.setText(address);
		} else {
			LocationUtils.setAsynchLocationAddressTextSingleLine(getContext(), mContentBarViewSubitle, null,
					new LatLng(location.first, location.second));
		}

		mContentBarViewThumb.setVisibility(View.VISIBLE);
		mContentBarViewThumb.setImageResource(R.drawable.cp_native_placeholder_location);
		openContentBar(true);
	}

	/**
	 * Close the in-call content top bar, with or without animation, if it is shown.
	 * Returns true if closing was started.
	 */
	private boolean closeContentBar(final boolean animate) {
		// From HIDDEN or ANIMATING this does nothing and returns false. The animated path leaves
		// the state change to mSlideAnimationListener, while the direct path sets HIDDEN itself.
		boolean closing = false;
		if (mContentBarState == SHOWN) {
			if (animate) {
				AnimUtils.slidingCloseAnimation(mContentBarView, mSlideAnimationListener,
						(int) getResources().getDimension(R.dimen.c_incoming_content_bar_top_margin), false);
			} else {
				final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentBarView.getLayoutParams();
				params.bottomMargin = (int) getResources().getDimension(R.dimen.c_incoming_content_bar_top_margin);
				mContentBarView.setLayoutParams(params);
				mContentBarView.setVisibility(View.GONE);
				mContentBarState = HIDDEN;
			}

			closing = true;
		}

		return closing;
	}

	/**
	 * Restart the auto-close timer and open the in-call content top bar, with or without animation, if it is hidden.
	 * Returns true if opening was started.
	 */
	private boolean openContentBar(final boolean animate) {
		boolean opening = false;

		// Restarting on every call gives each new item a full 5 seconds of display, even when the
		// bar is already shown or mid-animation and no opening starts.
		mContentBarTimer.cancel();
		mContentBarTimer.start();

		if (mContentBarState == HIDDEN) {
			if (animate) {
				AnimUtils.slidingOpenAnimation(mContentBarView, mSlideAnimationListener, false);
			} else {
				// Direct open: a zero bottom margin and VISIBLE are set in one step, then the
				// state is set to SHOWN without going through the listener.
				final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mContentBarView.getLayoutParams();
				params.bottomMargin = 0;
				mContentBarView.setLayoutParams(params);
				mContentBarView.setVisibility(View.VISIBLE);
				mContentBarState = SHOWN;
			}

			opening = true;
		}

		return opening;
	}
}
