/*
 * Extends the base in-call screen so that the call card and answer fragments are swapped between
 * normal and smart-cover variants, depending on whether the cover is closed. It also runs an
 * "unanswered" flow. hasPendingDialogs keeps the screen pending until a local broadcast or a 2500
 * ms handler timeout resolves the check. An attach broadcast then shows either a popup or, with
 * the cover closed, a recording fragment that times out after 8000 ms. Lifecycle methods queue
 * activity-status updates through CallbackManager, and the presenter listeners are added in
 * onStart and removed in onStop.
 */
package com.ixvoza.callplus.incallui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.incallui.Call;
import com.android.incallui.CallList;
import com.android.incallui.InCallActivity;
import com.android.incallui.InCallPresenter;
import com.android.incallui.InCallPresenter.InCallState;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.InCallCameraPermissionActivity;
import com.ixvoza.callplus.phone.activity.LeaveAMessageActivity;
import com.ixvoza.callplus.phone.fragment.UnansweredPopupFragment;
import com.ixvoza.callplus.smartcover.AnswerFragmentSmartCover;
import com.ixvoza.callplus.smartcover.CallPlusCallButtonFragmentSmartCover;
import com.ixvoza.callplus.smartcover.CallPlusCallCardFragmentSmartCover;
import com.ixvoza.callplus.smartcover.SmartCoverBroadcastReceiver;
import com.ixvoza.callplus.smartcover.UnansweredFragmentSmartCover;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.callplus.utils.UnansweredSender;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.stack.StackUtils;

import java.io.File;
import java.lang.ref.SoftReference;

/**
 * Registers itself with InCallPresenter as a state listener and an incoming-call listener only
 * between onStart and onStop.
 */
public class CallPlusInCallActivity extends InCallActivity implements InCallPresenter.InCallStateListener, InCallPresenter.IncomingCallListener {

	/**
	 * Passed as EXTRA_USER_NAME when the leave-a-message screen is launched; stays empty unless
	 * something outside this class sets it.
	 */
	public String callerName = "";
	public String callState = "";

	/**
	 * 1 * 2000 = 2000 ms, which the onCreate callback sleeps before initializing the app stack.
	 */
	private static final long COMMON_ACTIVITY_CALLBACKS_DELAY = 1 * 2000L;
	/**
	 * Constant true, so all three lifecycle callbacks are always queued.
	 */
	private static final boolean USE_COMMON_ACTIVITY_CALLBACKS = true;
	private static final boolean USE_EMPTY_LAYOUT = false;

	private AnswerFragmentSmartCover mAnswerFragmentSmartCover;
	private CallPlusCallCardFragmentSmartCover mCallCardFragmentSmartCover;
	/**
	 * Child manager of the smart-cover call card, set in onFragmentAttached; it hosts both the
	 * smart-cover answer fragment and the recording fragment, so both are skipped while it is
	 * null.
	 */
	private FragmentManager mCallCardFragmentSmartCoverChildManager;
	private UnansweredFragmentSmartCover unansweredFragmentSmartCover;
	/**
	 * Non-null only while the popup shown with the cover open is live; cleared by
	 * onUnansweredFragmentDismissed.
	 */
	private UnansweredPopupFragment unansweredPopupFragment;

	/* Fragment tags */
	private static final String UNANSWERED_FRAGMENT_TAG = "unanswered_fragment";
	private static final String UNANSWERED_SMART_COVER_TAG = "unanswered_smart_cover_fragment";

	/* Broadcast actions */
	public static final String ACTION_ATTACH_UNANSWERED_FRAGMENT = "ACTION_ATTACH_UNANSWERED_FRAGMENT";
	public static final String ACTION_NO_NEED_TO_SHOW_UNANSWERED = "ACTION_NO_NEED_TO_SHOW_UNANSWERED";

	/* Bundle object key */
	public static final String SET_MUTE_BUTTON = "set_mute_button";

	/**
	 * Handler message codes, dispatched by handlerCallBack.
	 */
	private static final int UNANSWERED_CHECK_TIMEOUT = 1;
	private static final int UNANSWERED_RECORDING_TIMEOUT = 2;
	private static final int SHOW_UNANSWERED = 3;
	/**
	 * How long after hasPendingDialogs first runs the unanswered check is given up if no broadcast
	 * arrives.
	 */
	private static final int UNANSWERED_TIMEOUT_DELAY = 2500; // ms
	/**
	 * 8 * 1000 = 8000 ms of no interaction before the smart-cover recording fragment is dismissed.
	 */
	private static final int UNANSWERED_RECORDING_TIMEOUT_DELAY = 8 * 1000; // ms

	private static final String TAG_COMPOSER_CONTENT_FRAGMENT = "tag_composer_content_fragment";

	private static final String LOGTAG = "InCall: " + CallPlusInCallActivity.class.getSimpleName();

	private Handler handler;

	/**
	 * Handles the three message codes; any other code returns false so the Handler's own
	 * handleMessage gets it.
	 */
	private final Handler.Callback handlerCallBack = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			boolean handled = true;

			switch (msg.what) {

			// Marks the check done so the next hasPendingDialogs can return false, then asks the
			// presenter to re-run its dialog dismissal.
			case UNANSWERED_CHECK_TIMEOUT:
				unansweredChecked = true;
				InCallPresenter.getInstance().onDismissDialog();
				break;

			// Recording window expired: only the presenter is told; the fragment field is left as
			// it is.
			case UNANSWERED_RECORDING_TIMEOUT:
				InCallPresenter.getInstance().onDismissDialog();
				break;

			// Posted from mUnansweredReceiver so the fragment transaction runs on the handler's
			// looper, the thread that ran onCreate.
			case SHOW_UNANSWERED:
				String user = (String) msg.obj;
				showUnanswered(user);
				break;

			default:
				handled = false;
				break;
			}
			return handled;
		}
	};

	/**
	 * Reacts to cover changes while the activity lives; registered in onCreate and unregistered in
	 * onDestroy.
	 */
	private final SmartCoverBroadcastReceiver smartCoverReceiver = new SmartCoverBroadcastReceiver() {

		@Override
		public void smartCoverStateChanged(boolean isClosed) {
			// Closing the cover while the popup is up ends the popup flow.
			if (unansweredPopupFragment != null && isClosed) {
				onUnansweredFragmentDismissed();

			} else if (unansweredFragmentSmartCover != null && !isClosed) {

				// Opening the cover during recording hands the partial recording to the
				// full-screen activity, then drops the smart-cover fragment.
				File audioFile = unansweredFragmentSmartCover.getAudioFile();
				int elapsedRecordingTime = unansweredFragmentSmartCover
						.getElapsedRecordingTime();
				launchLeaveAMessageActivity(audioFile, elapsedRecordingTime);
				onUnansweredSmartCoverDismissed();

			} else {
				// Any other change re-picks which call card variant is visible.
				updateCallCardFragment();
			}
		}
	};

	/**
	 * Builds the full-screen leave-a-message request from this activity's intent and fields.
	 */
	private void launchLeaveAMessageActivity(File audioFile,
			int elapsedRecordingTime) {
		Intent leaveAMessage = new Intent(getApplicationContext(),
				LeaveAMessageActivity.class);
		// Forwards the user that showUnanswered may have stored in this activity's intent.
		leaveAMessage.putExtra("EXTRA_USER", getIntent()
				.getStringExtra("EXTRA_USER"));
		leaveAMessage.putExtra("EXTRA_USER_NAME", callerName);
		leaveAMessage.putExtra("EXTRA_SHOW_WHEN_LOCKED", true);
		// Audio is attached only after some recording; for example, an elapsed time of 0 sends
		// neither the file nor the time.
		if (elapsedRecordingTime > 0) {
			leaveAMessage.putExtra("EXTRA_AUDIO_FILE", audioFile);
			leaveAMessage.putExtra("EXTRA_ELAPSED_RECORDING_TIME",
					elapsedRecordingTime);
		}
		// Needed because the intent is built on the application context.
		leaveAMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(leaveAMessage);
	}

	/**
	 * Shows the unanswered UI either inside the smart-cover call card or as a popup over the
	 * normal screen.
	 */
	private void showUnanswered(String user) {

		if (!TextUtils.isEmpty(user)) {
			// Stores the user on the activity intent so launchLeaveAMessageActivity and
			// sendUnanswered read it later; an empty value keeps the previous one.
			getIntent().putExtra("EXTRA_USER", user);
		}

		if (smartCoverReceiver.isSmartCoverClosed(this)) {

			boolean hasPermissionStorage = (ContextCompat
					.checkSelfPermission(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
			boolean hasPermissionAudio = (ContextCompat
					.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
			// Recording needs both storage and microphone; if either is missing the flow ends at
			// once.
			boolean hasPermission = hasPermissionStorage && hasPermissionAudio;

			if (hasPermission) {
				// Clearing first leaves exactly one pending recording timeout.
				handler.removeMessages(UNANSWERED_RECORDING_TIMEOUT);
				handler.sendEmptyMessageDelayed(UNANSWERED_RECORDING_TIMEOUT,
						UNANSWERED_RECORDING_TIMEOUT_DELAY);
				// Without the smart-cover card's child manager no fragment is added, though the
				// timeout above still fires.
				if (mCallCardFragmentSmartCoverChildManager != null) {
					unansweredFragmentSmartCover = new UnansweredFragmentSmartCover();

					mCallCardFragmentSmartCoverChildManager
							.beginTransaction()
							.add(R.id.unanswered_smart_cover,
									unansweredFragmentSmartCover,
									UNANSWERED_SMART_COVER_TAG)
							.commitAllowingStateLoss();
					// Runs the commit now, so the fragment is attached before this method returns.
					mCallCardFragmentSmartCoverChildManager
							.executePendingTransactions();
				}

			} else {
				Logger.d(LOGTAG,
						"SmartCover closed -> missing permission -> exiting");
				// Cancels the check timeout and dismisses immediately instead of waiting 2500 ms.
				handler.removeMessages(UNANSWERED_CHECK_TIMEOUT);
				InCallPresenter.getInstance().onDismissDialog();
			}

		} else {

			// A failed popup transaction is only logged.
			try {
				unansweredPopupFragment = new UnansweredPopupFragment();

				getFragmentManager()
						.beginTransaction()
						.add(R.id.unanswered_popup_container,
								unansweredPopupFragment, UNANSWERED_FRAGMENT_TAG)
						.commitAllowingStateLoss();
				getFragmentManager().executePendingTransactions();

			} catch (IllegalStateException e) {
				Logger.e(LOGTAG, "showUnanswered -> ", e);
			}
		}
	}

	/**
	 * Captures the smart-cover fragments for later use; the smart-cover call button fragment is
	 * neither stored nor passed on, and every other fragment goes to the base class.
	 */
	@Override
	public void onFragmentAttached(Fragment fragment) {
		if (fragment instanceof AnswerFragmentSmartCover) {
			mAnswerFragmentSmartCover = (AnswerFragmentSmartCover) fragment;

		} else if (fragment instanceof CallPlusCallCardFragmentSmartCover) {
			mCallCardFragmentSmartCover = (CallPlusCallCardFragmentSmartCover) fragment;
			mCallCardFragmentSmartCoverChildManager = mCallCardFragmentSmartCover
					.getChildFragmentManager();

		} else if (!(fragment instanceof CallPlusCallButtonFragmentSmartCover)) {
			super.onFragmentAttached(fragment);
		}
	}

	/**
	 * Returns null when no fragment has that tag or it is of another type.
	 */
	public ComposerContentFragment getComposerContentFragment() {
		ComposerContentFragment composerContentFragment = null;

		FragmentManager fm = this.getFragmentManager();

		if (fm != null) {
			Fragment fragment = fm.findFragmentByTag(TAG_COMPOSER_CONTENT_FRAGMENT);
			if (fragment instanceof ComposerContentFragment) {
				composerContentFragment = (ComposerContentFragment) fragment;
			}
		}

		return composerContentFragment;
	}

	/**
	 * Runs in onCreate before super.onCreate; finish() does not return early, so the rest of
	 * onCreate still runs.
	 */
	private void checkServiceBound() {
		// Without a bound service the activity is finished
		boolean isServiceBound = CallPlusInCallPresenter.getInstance()
				.isServiceBound();
		if (!isServiceBound) {
			// Return to the system in-call screen
			returnToCall();
			// Keep the finished activity out of recents
			setExcludeFromRecents(true);
			// finished activity
			finish();
		}
	}

	/**
	 * Below Lollipop this only logs; otherwise it needs phone-state permission or default-dialer
	 * status, and a SecurityException is logged.
	 */
	@SuppressLint("NewApi")
	private void returnToCall() {
		boolean hasPermission = NewPermissionModelUtils
				.checkReadPhoneStatePermission(this);
		boolean isDefaultDialer = PhoneCapabilitiesUtils.getInstance(this)
				.amItheDefaultDialer(this);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Logger.w(LOGTAG, "Can't show incall screen");

		} else if (hasPermission || isDefaultDialer) {
			try {
				((TelecomManager) getSystemService(Context.TELECOM_SERVICE))
						.showInCallScreen(false);

			} catch (SecurityException e) {
				Logger.w(LOGTAG, "Can't show incall screen", e);
			}
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		final long starTime = PerformanceUtils.startPerf(LOGTAG, "onCreate");

		// Created first because the broadcast receiver, timeouts and showUnanswered all post to
		// it.
		handler = new Handler(handlerCallBack);

		checkServiceBound();

		if (USE_COMMON_ACTIVITY_CALLBACKS) {
			// Queued on the pipelined queue; the runnable sleeps 2000 ms before initializing, and
			// an interruption skips both the initialization and the CREATED status.
			CallbackManager.runCallback(new Runnable() {

				@Override
				public void run() {
					final long callbackStarted = PerformanceUtils.startPerf(LOGTAG,
							"onCreate - CommonActivity init");

					try {

						// Delay initialization so the UI is set up first
						Thread.sleep(COMMON_ACTIVITY_CALLBACKS_DELAY);

						StackUtils.initializeApp();
						StackUtils
								.setActivityStatus(StackUtils.ActivityStatus.CREATED);
						PerformanceUtils.endPerf(LOGTAG,
								"init - since creation", starTime);
						PerformanceUtils.endPerf(LOGTAG,
								"onCreate - CommonActivity init - since callback",
								callbackStarted);

					} catch (InterruptedException e) {
					}

				}
			}, null, CallbackManager.QueueType.PIPELINED);
		}

		// Registered before super.onCreate, so cover state is tracked while the base class sets up
		// its fragments.
		smartCoverReceiver.register(this);

		super.onCreate(icicle);

		PerformanceUtils.endPerf(LOGTAG, "onCreate and initialize", starTime);
	}

	@Override
	protected void onStart() {
		final long starTime = PerformanceUtils.startPerf(LOGTAG, "onStart()");
		// Each start waits for a fresh unanswered check before hasPendingDialogs can return false.
		unansweredChecked = false;

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_ATTACH_UNANSWERED_FRAGMENT);
		filter.addAction(ACTION_NO_NEED_TO_SHOW_UNANSWERED);
		// Registered before super.onStart and removed in onStop, so the unanswered broadcasts are
		// only received while started.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mUnansweredReceiver, filter);
		PerformanceUtils.markPerf(LOGTAG,
				"onStart() after registering unanswered listener", starTime);

		super.onStart();
		PerformanceUtils.markPerf(LOGTAG, "onStart() after super", starTime);

		// Listener registration here is undone in the same order in onStop.
		InCallPresenter.getInstance().addListener(this);
		PerformanceUtils.markPerf(LOGTAG,
				"onStart() after registering listener", starTime);

		InCallPresenter.getInstance().addIncomingCallListener(this);
		PerformanceUtils.endPerf(LOGTAG, "onStart()", starTime);

	}

	@Override
	protected void onResume() {
		final long starTime = PerformanceUtils.startPerf(LOGTAG, "onResume()");
		if (USE_COMMON_ACTIVITY_CALLBACKS) {
			// Queues the RESUMED status; the timings measure the delay since onResume began and
			// since the callback ran.
			CallbackManager.runCallback(new Runnable() {

				@Override
				public void run() {
					final long callbackStarted = PerformanceUtils.startPerf(LOGTAG,
							"onCreate - CommonActivity resume");

					StackUtils.setActivityStatus(StackUtils.ActivityStatus.RESUMED);
					PerformanceUtils
							.endPerf(LOGTAG,
									"onCreate - CommonActivity resume - since creation",
									starTime);
					PerformanceUtils
							.endPerf(LOGTAG,
									"onCreate - CommonActivity resume - since callback",
									callbackStarted);
				}
			}, CallbackManager.QueueType.PIPELINED);
		}

		super.onResume();
		PerformanceUtils.endPerf(LOGTAG, "onResume()", starTime);
	}

	@Override
	protected void onPause() {
		final long starTime = PerformanceUtils.startPerf(LOGTAG, "onPause()");
		if (USE_COMMON_ACTIVITY_CALLBACKS) {
			// Queues the PAUSED status on the same pipelined queue, after any queued RESUMED
			// update.
			CallbackManager.runCallback(new Runnable() {

				@Override
				public void run() {
					final long callbackStarted = PerformanceUtils.startPerf(LOGTAG,
							"onCreate - CommonActivity pause");

					StackUtils.setActivityStatus(StackUtils.ActivityStatus.PAUSED);
					PerformanceUtils.endPerf(LOGTAG,
							"onCreate - CommonActivity pause - since creation",
							starTime);
					PerformanceUtils.endPerf(LOGTAG,
							"onCreate - CommonActivity pause - since callback",
							callbackStarted);
				}
			}, CallbackManager.QueueType.PIPELINED);
		}

		super.onPause();
		PerformanceUtils.endPerf(LOGTAG, "onPause()", starTime);
	}

	@Override
	protected void onStop() {
		final long starTime = PerformanceUtils.startPerf(LOGTAG, "onStop()");
		// Removes the listeners added in onStart before super.onStop.
		InCallPresenter.getInstance().removeListener(this);
		PerformanceUtils.markPerf(LOGTAG,
				"onStop() after removing listener", starTime);

		InCallPresenter.getInstance().removeIncomingCallListener(this);
		PerformanceUtils.markPerf(LOGTAG,
				"onStop() after removing incomingcalllistener", starTime);

		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mUnansweredReceiver);
		PerformanceUtils.markPerf(LOGTAG,
				"onStop() after removing unanswered listener", starTime);

		super.onStop();

		PerformanceUtils.endPerf(LOGTAG, "onStop()", starTime);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with the register call in onCreate.
		smartCoverReceiver.unregister(this);

	}

	/**
	 * Forwards the request with the "full-screen" label; the grant result comes back through
	 * onRequestPermissionsResult.
	 */
	public void inCallSharingRequestPermissions(
			SoftReference<Activity> softActivity, String[] permission,
			int requestResult) {
		NewPermissionModelUtils.requestPermissions(softActivity, permission,
				requestResult, "full-screen");
	}

	/**
	 * if a permission is not allowed because the user has ticked the "Never ask
	 * again" checkbox( avoid default m dialog) this function launches the
	 * settings activity where users can manually allow them
	 */
	public void openPermissionsSettingPage() {
		// goes to the settings page of the messaging app
		final Intent intent = new Intent(
				android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// Opens the details page of the package named in this URI.
		intent.setData(Uri.parse("package:com.ixvoza.messaging"));

		try {
			startActivityForResult(intent, 102);

		} catch (ActivityNotFoundException e) {

			// if for some reason the intent is not available try opening the
			// generic settings page
			try {
				// Falls back to the general application settings list, then to a toast if that
				// also cannot be opened.
				Intent settingsIntent = new Intent(
						android.provider.Settings.ACTION_APPLICATION_SETTINGS);
				startActivity(settingsIntent);

			} catch (ActivityNotFoundException e1) {

				Toast.makeText(this, R.string.c_settings_intent_error,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {

		case 91: // video share camera permission

			// An empty result array, as from a cancelled request, counts as a denial.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				LocalBroadcastManager
						.getInstance(CallPlusInCallActivity.this)
						.sendBroadcast(
								new Intent(
										"ACTION_VIDEOSHARE_ICON_CLICK"));
			} else {
				// A denial opens the explanation screen only when the camera permission is marked
				// never-ask-again; any other denial does nothing.
				if (NewPermissionModelUtils.isDontAskMeAgain(
						new SoftReference<Activity>(CallPlusInCallActivity.this),
						Manifest.permission.CAMERA)) {
					Intent intent = new Intent(CallPlusInCallActivity.this,
							InCallCameraPermissionActivity.class);
					startActivity(intent);
				}
			}
			break;

		case 104: // composer image permission
			// A denial here has no follow-up.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				LocalBroadcastManager
						.getInstance(CallPlusInCallActivity.this)
						.sendBroadcast(
								new Intent(
										"call_composer_image_downlod"));
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Keeps each new instance in its field so later calls can reach it; unknown tags go to the
	 * base class.
	 */
	@Override
	protected Fragment createNewFragmentForTag(String tag) {
		Fragment fragment;
		if ("tag_callcard_fragment".equals(tag)) {
			mCallCardFragment = new CallPlusCallCardFragment();
			fragment = mCallCardFragment;

		} else if ("tag_callcard_fragment_smart_cover".equals(tag)) {
			mCallCardFragmentSmartCover = new CallPlusCallCardFragmentSmartCover();
			fragment = mCallCardFragmentSmartCover;

		} else if ("tag_answer_fragment_smart_cover".equals(tag)) {
			mAnswerFragmentSmartCover = new AnswerFragmentSmartCover();
			fragment = mAnswerFragmentSmartCover;

		} else {
			fragment = super.createNewFragmentForTag(tag);
		}

		return fragment;
	}

	@Override
	protected FragmentManager getFragmentManagerForTag(String tag) {
		// The smart-cover call card sits in the activity's own manager, while the smart-cover
		// answer fragment sits inside it, so this returns null until that card has attached.
		if ("tag_callcard_fragment_smart_cover".equals(tag)) {
			return getFragmentManager();

		} else if ("tag_answer_fragment_smart_cover".equals(tag)) {
			return mCallCardFragmentSmartCoverChildManager;

		} else {
			return super.getFragmentManagerForTag(tag);
		}
	}

	@Override
	protected int getContainerIdForFragment(String tag) {
		// Container ids match the managers above: the card fills R.id.main, and the answer goes
		// into a container inside the card.
		if ("tag_callcard_fragment_smart_cover".equals(tag)) {
			return R.id.main;

		} else if ("tag_answer_fragment_smart_cover".equals(tag)) {
			return R.id.answer_and_dialpad_container;

		} else {
			return super.getContainerIdForFragment(tag);
		}
	}

	private void updateCallCardFragment() {
		showCallCardFragment(true);
	}

	/**
	 * Exactly one variant is asked to show, the other to hide; for example, cover closed with
	 * isShown true hides the normal card and shows the smart-cover card, then isShown is reported
	 * to the presenter.
	 */
	@Override
	public void showCallCardFragment(boolean isShown) {

		if (smartCoverReceiver.isSmartCoverClosed(this)) {
			super.showCallCardFragment(false);
			showCallCardFragmentSmartCover(isShown);
		} else {
			super.showCallCardFragment(isShown);
			showCallCardFragmentSmartCover(false);
		}

		refreshUI(isShown);
	}

	public void showCallCardFragmentSmartCover(boolean doShow) {
		super.showFragment("tag_callcard_fragment_smart_cover",
				doShow, true);
	}

	public void showAnswerFragmentSmartCover(boolean doShow) {
		super.showFragment("tag_answer_fragment_smart_cover", doShow,
				true);
	}

	@Override
	public void showAnswerFragment(boolean isShown) {

		// Same split as the call card, but the presenter is not told.
		if (smartCoverReceiver.isSmartCoverClosed(this)) {
			super.showAnswerFragment(false);
			showAnswerFragmentSmartCover(isShown);
		} else {
			super.showAnswerFragment(isShown);
			showAnswerFragmentSmartCover(false);
		}

	}

	/**
	 * Tells the presenter whether the in-call UI is showing.
	 *
	 * @param isShown true if the UI is showing
	 */
	private void refreshUI(boolean isShown) {
		InCallPresenter.getInstance().onUiShowing(isShown);

	}

	/**
	 * Either action marks the check done, so hasPendingDialogs can return false afterwards.
	 */
	private final BroadcastReceiver mUnansweredReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			unansweredChecked = true;

			String action = intent.getAction();

			if (ACTION_ATTACH_UNANSWERED_FRAGMENT.equals(action)) {
				// Cancels the 2500 ms timeout so it cannot dismiss while the unanswered UI is
				// being shown.
				handler.removeMessages(UNANSWERED_CHECK_TIMEOUT);

				// Reads the lowercase "extra_user" key, unlike the "EXTRA_USER" key this class
				// writes.
				String originalUser = intent
						.getStringExtra("extra_user");

				Message msg = Message.obtain(handler, SHOW_UNANSWERED,
						originalUser);
				handler.sendMessage(msg);
			} else if (ACTION_NO_NEED_TO_SHOW_UNANSWERED.equals(action)) {
				// Nothing to show, so the dialog is dismissed without waiting for the timeout.
				handler.removeMessages(UNANSWERED_CHECK_TIMEOUT);
				InCallPresenter.getInstance().onDismissDialog();
			}
		}
	};

	@Override
	protected boolean hasPendingDialogs() {
		// While unchecked, each call posts another delayed timeout message.
		boolean result = true;
		if (!unansweredChecked) {
			handler.sendEmptyMessageDelayed(UNANSWERED_CHECK_TIMEOUT,
					UNANSWERED_TIMEOUT_DELAY);
		}

		// Returns false only when the check is done and the base class has nothing pending; for
		// example, before any broadcast or timeout it returns true.
		if (unansweredChecked && !super.hasPendingDialogs()) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * Called when the popup closes: clears the field, cancels the check timeout and lets the
	 * presenter dismiss.
	 */
	public void onUnansweredFragmentDismissed() {
		unansweredPopupFragment = null;
		handler.removeMessages(UNANSWERED_CHECK_TIMEOUT);
		InCallPresenter.getInstance().onDismissDialog();
	}

	public void onUnansweredSmartCoverDismissed() {
		// Unlike the popup path, any pending recording timeout is left in the queue.
		unansweredFragmentSmartCover = null;
		InCallPresenter.getInstance().onDismissDialog();
	}

	@Override
	public void onStateChange(InCallState oldState, InCallState newState,
			CallList callList) {
		// A new outgoing call re-arms the unanswered check.
		if (InCallState.OUTGOING.equals(newState)) {
			unansweredChecked = false;
		}
	}

	@Override
	public void onIncomingCall(InCallState oldState, InCallState newState,
			Call call) {
		// A new incoming call animates the popup away and removes the recording fragment at once.
		if (InCallState.INCOMING.equals(newState)) {
			if (unansweredPopupFragment != null) {
				unansweredPopupFragment.startHidePopupAnimation();
			}
			if (unansweredFragmentSmartCover != null
					&& mCallCardFragmentSmartCoverChildManager != null) {
				mCallCardFragmentSmartCoverChildManager
						.beginTransaction()
						.remove(unansweredFragmentSmartCover)
						.commitAllowingStateLoss();
				mCallCardFragmentSmartCoverChildManager
						.executePendingTransactions();
				unansweredFragmentSmartCover = null;
			}
		}
	}

	public void startInteractingWithUnansweredSmartCover() {
		// While the user touches the recording fragment the 8000 ms timeout is paused.
		handler.removeMessages(UNANSWERED_RECORDING_TIMEOUT);
	}

	public void stopInteractingWithUnansweredSmartCover() {
		// Restarts the full 8000 ms window rather than resuming the remaining time.
		handler.sendEmptyMessageDelayed(UNANSWERED_RECORDING_TIMEOUT,
				UNANSWERED_RECORDING_TIMEOUT_DELAY);
	}

	/**
	 * Queues the send on CallbackManager and dismisses the smart-cover fragment right away,
	 * without waiting for the result.
	 */
	public void sendUnanswered(final File mAudioFile) {
		Logger.d(LOGTAG, "sending message...");

		final Context applicationContext = getApplicationContext();
		final String mUser = getIntent().getStringExtra("EXTRA_USER");

		CallbackManager.runCallback(new UnansweredSender(
				applicationContext, mUser, null, mAudioFile, null, new UnansweredSender.UnansweredSenderResult() {
			@Override
			public void onSuccess(String message, File audioFile, String audioUrl, UnansweredSender.TransferMethod transferMethod) {
				Logger.d(LOGTAG, "Unanswered sending succesful via " + transferMethod.name());
				int status;
				// The saved status is 666 when an audio URL came back or the transfer used RCS_FT,
				// and -1 otherwise.
				if (audioUrl == null)
					if (transferMethod.equals(UnansweredSender.TransferMethod.RCS_FT))
						status = 666;
					else
						status = -1;
				else
					status = 666;
				// The record stores the audio path only when a file was returned, otherwise null.
				DBUtils.saveCallUnanswered(applicationContext, mUser, message, status, audioFile == null ? null : audioFile.getAbsolutePath());
			}


			@Override
			public void onError(String message, File audioFile, UnansweredSender.TransferMethod transferMethod) {
				// A failed send is only logged; nothing is saved.
				Logger.d(LOGTAG, "Unanswered sending error via " + transferMethod.name());
			}
		}));

		onUnansweredSmartCoverDismissed();
	}

}
