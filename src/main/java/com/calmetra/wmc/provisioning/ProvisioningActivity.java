/*
 * Runs the phone-number provisioning screen. The user types a number into one layout, confirms it
 * in a dialog, and the number goes to the MSISDN callback held by UserInputImpl. The screen then
 * switches to a PIN (OTP) layout, draws each typed character as its own view and submits the PIN
 * through the OTP callback. onResume and onNewIntent pick the layout from whichever callback
 * UserInputImpl currently offers, and the msisdnLayoutShown/otpLayoutShown flags record the
 * current step. The number, the callbacks and the action bar are static, so they outlive an
 * instance until clearState runs in finishAfterPermission or cancelProvisioning.
 */
package com.calmetra.wmc.provisioning;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

/**
 * Main activity of the provisioning screen.
 */
public class ProvisioningActivity extends AbstractFragActivity {

	private static final String TAG = "ProvisioningActivity";

	// Whether the layout where the user enters the msisdn is shown
	private boolean msisdnLayoutShown = false;

	// Whether the layout where the user enters the otp is shown
	private boolean otpLayoutShown = false;

	// Number entered by user
	private static String msisdn;

	/**
	 * Pending OTP request from the library. It is fetched again from UserInputImpl before each
	 * use, cleared after a submission, and answered with false in cancelProvisioning if it is
	 * still set then.
	 */
	private static UserInputInterface.OTPCallback otpCallback;
	/**
	 * Pending MSISDN request from the library. submitMsisdn clears it after one submission, so
	 * cancelProvisioning only answers it with false when no number was sent.
	 */
	private static UserInputInterface.MSISDNCallback msisdnCallback;
	/**
	 * Static, so clearState can null it; startComLibService then sets it up again by calling
	 * checkPermissionChanges.
	 */
	private static ActionBar actionBar;

	/**
	 * Set by onNewIntent after it handles a provisioning extra. The following onResume then only
	 * clears the notification and returns, without rebuilding the layout the intent just set up.
	 */
	private boolean skipNextResume = false;
	/**
	 * Records whether the retry form of the verification dialog has been shown. Combined with
	 * UserInputImpl.isMSISDNRetry(), it picks the dialog's title, message and confirm label, and
	 * it stops onNewIntent from reopening the dialog for the same retry.
	 */
	private boolean retryShown = false;
	/**
	 * Captured in onPause, which dismisses the registering dialog, so that onResume can show it
	 * again.
	 */
	private boolean registerDialogVisible = false;
	/**
	 * While true, onResume focuses the active input and forces the keyboard visible. It is cleared
	 * once the number is confirmed, so the keyboard stays hidden while the activity closes.
	 */
	private boolean focusOnInput = true;
	/**
	 * True once the OTP layout has been reached. If the library then resets the MSISDN, the cached
	 * number is emptied so the user starts from a blank field.
	 */
	private boolean changeNumberRequested = false;

	/**
	 * The send button rejects shorter input with a toast. For example, "612345" has 6 characters
	 * and is refused, while "6123456" passes on to the verification dialog.
	 */
	private int minMsisdnLength = 7;

	// Input view where the msisdn is inserted
	private FontEditText msisdnEditText;

	// Button to submit msisdn
	private RaisedButton sendButton;
	/**
	 * Kept so that onDestroy can detach it from the field.
	 */
	private MsisdnButtonWatcher msisdnWatcher;
	/**
	 * Overlay shown while a PIN is being submitted. It is only looked up in showOtpLayout, so it
	 * stays null until then; dismissDialogs hides it when present.
	 */
	private LinearLayout progressWrapper;

	private FontEditText otpEditText;
	private LinearLayout otpContainer;
	/**
	 * Created only once, so repeated calls to showOtpLayout do not stack a second watcher on the
	 * PIN field.
	 */
	private OtpTextWatcher otpWatcher;

	/**
	 * Shared by every rendered PIN digit, so tapping any digit toggles the keyboard.
	 */
	private View.OnClickListener otpDigitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			toggleKeyboard();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the number written by onSaveInstanceState.
			msisdn = savedInstanceState.getString("msisdn");
		}
		setContentView(R.layout.provisioning_layout);
		// Closes any provisioning dialogs DialogManager still shows under the known ids.
		// progressWrapper is still null at this point, so only dialogs are affected.
		dismissDialogs();
		// Despite its name, this sets up the action bar so that it shows the title only.
		checkPermissionChanges();
		// Builds the number-entry layout, so the screen always opens on that step.
		startComLibService();
		// Marks provisioning as pending. finishAfterPermission, the exit confirmation and the
		// already-registered branch of onResume clear it again.
		UserInputImpl.setPendingMSISDNProviosioning(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Inform the API of the current context
		com.calmetra.wmc.permissions.PermissionHelper.refreshUXContext("oobe");

		// Remove the possible notification
		PreferencesHelper.putBoolean(this, "pending_tap_to_setup_notification",
				false);
		// Together with the preference above, this withdraws the tap-to-setup notification now
		// that the screen is open.
		NotificationHelper.cancelNotification(this, Values.NOTIFICATION_REGISTER_ID);

		// Do not recreate the layout if a new intent has already been received
		if (skipNextResume) {
			skipNextResume = false;
			return;
		}

		// Try to get MSISDN from preferences
		if (UserInputImpl.isMSISDNReset() && changeNumberRequested) {
			msisdn = "";
		}
		// When nothing is cached and no reset is in progress, the stored number fills the field.
		if (!UserInputImpl.isMSISDNReset() && TextUtils.isEmpty(msisdn)) {
			msisdn = PreferencesHelper.getMSISDN(this);
		}
		// The order of the branches matters: an available OTP callback wins over an MSISDN
		// callback. Each condition stores the fetched callback in the static field as a side
		// effect, and both apply only while the number layout is showing.
		if (msisdnLayoutShown && ((otpCallback = UserInputImpl.getOTPCallback()) != null)) {
			dismissRegisterDialog();
			showOtpLayout();
			PreferencesHelper.putBoolean(this, "successful_provisioning_notification",
					false);
		} else if (msisdnLayoutShown && (msisdnCallback = UserInputImpl.getMSISDNCallback()) != null) {
			// Rebuilds the number layout. If the library reports a retry, the verification dialog
			// opens straight away in its retry form.
			startComLibService();
			if (UserInputImpl.isMSISDNRetry()) {
				retryShown = true;
				showVerificationDialog();
			}
			PreferencesHelper.putBoolean(this, "successful_provisioning_notification",
					false);
		} else if (ControlManager.getInstance().isRegistered() ||
				COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED) {
			// The account is already registered or the SIM manager is enabled, so there is nothing
			// to provision; the screen closes without storing a number.
			UserInputImpl.setPendingMSISDNProviosioning(false);
			cancelProvisioning(false);
		} else if (registerDialogVisible) {
			// Brings back the registering dialog that onPause dismissed.
			showRegisteringDialog();
		}
		if (otpLayoutShown) {
			if (focusOnInput) {
				if (otpEditText != null && otpEditText.requestFocus()) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
			// Closes the screen when no PIN is expected any more or the session is already
			// registering or registered. Otherwise it redraws the digits, and that redraw submits
			// again if six characters are already present.
			if (UserInputImpl.getOTPCallback() == null ||
					COMLibApp.comLibInstance().apis().session().getSessionState() ==
							Session.SessionState.REG_STATE_REGISTERING ||
					COMLibApp.comLibInstance().apis().session().getSessionState() ==
							Session.SessionState.REG_STATE_REGISTERED) {
				finish();
			} else {
				renderOtpDigits();
			}
		} else if (focusOnInput) {
			// Number step: focus the number field and force the keyboard open.
			if (msisdnEditText.requestFocus()) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getExtras() != null) {
			// The extra's value selects which step the library now wants; a missing or empty value
			// leaves the activity untouched.
			String extraData = intent.getExtras().getString("com.ixvoza.messaging.intent.extra.PROVISIONING");
			if (!TextUtils.isEmpty(extraData)) {
				Logger.debug(TAG, "onNewIntent | mPreviusLayoutMsisdn=" + msisdnLayoutShown + " | mRetryShown=" +
						retryShown + " | isMSISDNRetry=" + UserInputImpl.isMSISDNRetry() + " | extraData=" +
						extraData);
				if (extraData.equalsIgnoreCase("com.ixvoza.messaging.intent.extra.USER_INPUT_MSISDN")) {
					if (!msisdnLayoutShown) { // Showing dialog before setting up the layout. Hide it.
						dismissRegisterDialog();
						startComLibService();
					}
					// Shows the retry dialog only on the first intent of a retry. retryShown is
					// then synced to the current retry flag, so later intents for the same retry
					// do not reopen it.
					if (UserInputImpl.isMSISDNRetry() && !retryShown) {
						dismissRegisterDialog();
						showVerificationDialog();
					}
					retryShown = UserInputImpl.isMSISDNRetry();
				} else if (extraData.equalsIgnoreCase("com.ixvoza.messaging.intent.extra.USER_INPUT.OTP") &&
						msisdnLayoutShown) {
					dismissRegisterDialog();
					otpCallback = UserInputImpl.getOTPCallback();
					showOtpLayout();
				}
				// Set for any non-empty extra, including values matching neither branch.
				skipNextResume = true;
			}
		}
	}

	/**
	 * Sets up the action bar of the provisioning screen
	 */
	private void checkPermissionChanges() {
		actionBar = (ActionBar) findViewById(R.id.ab_actionbar);
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowBackEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowTitleIconEnabled(false);
			actionBar.setDisplayShowSubtitleEnabled(false);
			actionBar.setTitle(getString(R.string.provisioning_actionbar_title));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialog is dismissed while the activity is paused and re-created in onResume if it
		// was visible.
		registerDialogVisible = DialogManager.isDialogVisible("Register provisioning");
		if (registerDialogVisible) {
			dismissRegisterDialog();
		}

		// The field is looked up again and its text copied into the static number, so onResume and
		// a later startComLibService can put it back.
		msisdnEditText = (FontEditText) findViewById(R.id.et_number);
		LinearLayout providioningInputContainer = (LinearLayout) findViewById(R.id.ll_input_container);
		if (msisdnEditText != null) {
			msisdnEditText.setParentLayoutView(providioningInputContainer);
			msisdn = msisdnEditText.getText().toString();
		}
	}

	@Override
	protected void onDestroy() {
		// Detaches the watcher before the view goes away; the field reference is then dropped.
		if (msisdnEditText != null && msisdnWatcher != null) {
			msisdnEditText.removeTextChangedListener(msisdnWatcher);
			msisdnEditText = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate after the activity is recreated.
		outState.putString("msisdn", msisdnEditText.getText().toString());
	}

	/**
	 * Method that shows and sets up the layout where the user inserts the MSISDN.
	 */
	private void startComLibService() {
		// If msisdn is empty, try to get requested msisdn value from preferences.
		if (TextUtils.isEmpty(msisdn)) {
			// The number the user last confirmed (stored by the verification dialog) is the
			// fallback when nothing is cached.
			msisdn = PreferencesHelper.getRequestedMsisdn(this);
		}

		// Hide OTP layout, show msisdn layout
		otpLayoutShown = false;
		// Same reset rule as in onResume; the flag is then cleared because the user is back at the
		// number step.
		if (UserInputImpl.isMSISDNReset() && changeNumberRequested) {
			msisdn = "";
		}
		changeNumberRequested = false;
		findViewById(R.id.rl_otp_layout).setVisibility(View.GONE);
		findViewById(R.id.rl_msisdn_layout).setVisibility(View.VISIBLE);

		TypedValue text = new TypedValue();
		getTheme().resolveAttribute(R.attr.textProvisioningPhone, text, true);
		TypedValue buttonText = new TypedValue();
		// The resourceId of this theme attribute supplies the send button's label below.
		getTheme().resolveAttribute(R.attr.buttonProvisioningTextPhone, buttonText, true);

		msisdnEditText = (FontEditText) findViewById(R.id.et_number);
		sendButton = (RaisedButton) findViewById(R.id.bt_send_msisdn);
		// The button starts disabled; MsisdnButtonWatcher enables it as soon as the field has
		// text.
		sendButton.setEnabled(false);
		msisdnWatcher = new MsisdnButtonWatcher(msisdnEditText, sendButton);
		msisdnEditText.addTextChangedListener(msisdnWatcher);

		// Setup the layout
		setupMsisdnLayout(getString(R.string.provisioning_phone_header),
				getString(R.string.provisioning_phone_country_text),
				"+" + COMLibApp.comLibInstance().apis().simManager()
						.getUtilsConfiguration().getCountryCode(), getString(buttonText.resourceId),
				new View.OnClickListener() {

					// Reads the field when tapped and opens the confirmation dialog only for a
					// non-empty number of at least minMsisdnLength characters; anything shorter
					// only shows a warning toast.
					@Override
					public void onClick(View v) {
						// Get inserted MSISDN
						msisdn = msisdnEditText.getText().toString();
						// Check if MSISDN insertion is valid
						if (!TextUtils.isEmpty(msisdn) && msisdn.length() >= minMsisdnLength) {
							showVerificationDialog();
						} else {
							Context context = getApplicationContext();
							Toast.makeText(context, getString(R.string.dialog_msisdn_warn), Toast.LENGTH_SHORT)
									.show();
						}
					}
				});

		// Setup the field
		msisdnEditText.setHint(getString(R.string.provisioning_phone_hint));
		msisdnEditText.setEllipsize(TextUtils.TruncateAt.END);
		msisdnEditText.setSingleLine();
		// setupMsisdnLayout has just emptied the field, so the number is put back here when there
		// is one, or when the library asks for a retry.
		if (UserInputImpl.isMSISDNRetry() || !TextUtils.isEmpty(msisdn)) {
			msisdnEditText.setText(msisdn);
			// Place the cursor at the end of the number, only if there is one
			if (!TextUtils.isEmpty(msisdn)) {
				msisdnEditText.setSelection(msisdn.length());
			}
		}

		String countryCode = COMLibApp.comLibInstance().apis().simManager().getUtilsConfiguration()
				.getCountryCode();
		// A missing country code counts as length 0.
		int size = countryCode != null ? countryCode.length() : 0;
		InputFilter[] FilterArray = new InputFilter[1];
		// Caps the local number so that the country code plus the number stay within 15 digits.
		// For example, a 2-digit code leaves 13 characters for the field.
		FilterArray[0] = new InteractiveLengthFilter(15 - size,
				msisdnEditText, null);
		msisdnEditText.setFilters(FilterArray);
		// clearState nulls the static action bar, so it is configured again if needed.
		if (actionBar == null) {
			checkPermissionChanges();
		}

		// onResume and onNewIntent check this flag before accepting an OTP request.
		msisdnLayoutShown = true;
	}

	/**
	 * Method that shows up the OTP layout where the user inserts the pin code (OTP).
	 */
	private void showOtpLayout() {
		otpLayoutShown = true;
		// Marks that the OTP step was reached; see the reset handling in onResume and
		// startComLibService.
		changeNumberRequested = true;
		TextView changeNumberText = (TextView) findViewById(R.id.tv_provisioning_change_number);
		View errorMessage = findViewById(R.id.tv_provisioning_message_error);
		findViewById(R.id.rl_otp_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.rl_msisdn_layout).setVisibility(View.GONE);
		// The message repeats the requested number when one is stored. Without a number, the
		// "change number" link is hidden because there is nothing to change.
		String requestedMsisdn = PreferencesHelper.getRequestedMsisdn(this);
		String otpMessage;
		if (TextUtils.isEmpty(requestedMsisdn)) {
			otpMessage = getString(R.string.provisioning_verification_insertion_message_empty_msisdn);
			changeNumberText.setVisibility(View.GONE);
		} else {
			otpMessage = getString(R.string.provisioning_verification_insertion_message) + " " +
					requestedMsisdn;
			changeNumberText.setVisibility(View.VISIBLE);
		}
		FontTextView messageText = (FontTextView) findViewById(R.id.tv_provisioning_message);
		messageText.setText(otpMessage);

		// Get progress bar content
		progressWrapper = (LinearLayout) findViewById(R.id.ll_progress_wrapper);
		// Consumes every touch on the progress message so that touches do not reach the views
		// beneath it.
		findViewById(R.id.progress_message).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent theEvent) {
				return true;
			}
		});

		// A PIN was already submitted earlier (submitOtp sets this flag), so this is a repeat
		// attempt. It stops at the max-tries dialog before any input is wired up; otherwise it
		// resends the number, counts a try and shows the error message view.
		if (UserInputImpl.getUserOTPRequested()) {
			if (UserInputImpl.reachedMaxTries()) {
				showMaxTriesReachedDialog();
				return;
			}
			msisdnCallback = UserInputImpl.getMSISDNCallback();
			if (msisdnCallback != null) {
				msisdnCallback.doMSISDNCallback(true, msisdn);
				UserInputImpl.incrementRegisterTries();
			} else {
				Logger.warn(TAG, "Warning: MSISDNCallback is null!");
			}
			errorMessage.setVisibility(View.VISIBLE);
		} else {
			errorMessage.setVisibility(View.INVISIBLE);
		}

		// Get OTP insertion content
		otpEditText = (FontEditText) findViewById(R.id.number_insertion_edit);
		otpContainer = (LinearLayout) findViewById(R.id.number_insertion);
		// Adding the watcher only once prevents one keystroke from triggering several redraws.
		if (otpWatcher == null) {
			otpWatcher = new OtpTextWatcher();
			otpEditText.addTextChangedListener(otpWatcher);
		}
		// Either an Enter key event or the IME Done action submits the field's text. Returning
		// false lets the default editor handling continue.
		otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
				if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) ||
						(i == EditorInfo.IME_ACTION_DONE)) {
					String otpValue = otpEditText.getText().toString();
					submitOtp(otpValue);
				}
				return false;
			}
		});
		// The PIN field itself is not shown as-is; tapping the digit row focuses it and toggles
		// the keyboard.
		otpContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				otpEditText.requestFocus();
				toggleKeyboard();
			}
		});

		// Going back to the number step: it clears the OTP-requested flag and the MSISDN callback,
		// marks tap-to-change (consumed by showVerificationDialog), and answers the pending OTP
		// request with true and an empty value before resetting it.
		changeNumberText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserInputImpl.setUserOTPRequested(false);
				UserInputImpl.resetMSISDNCallback();
				UserInputImpl.setTapToChangeNumber(true);
				otpCallback = UserInputImpl.getOTPCallback();
				if (otpCallback != null) {
					otpCallback.doOTPCallback(true, "");
				}
				UserInputImpl.resetOTPCallback();
				changeNumberRequested = false;
				focusOnInput = true;
				hideKeyboard();
			}
		});

		// Dismiss all Dialogs related to provisioning
		dismissDialogs();
		// Draws the current digits; if six are already present, this submits them.
		renderOtpDigits();

		// Cleared so that a later OTP intent or resume is not treated as coming from the number
		// step.
		msisdnLayoutShown = false;
	}

	/**
	 * Toggle the visibility of the keyboard in the screen when the user touches the number insertion part
	 */
	private void toggleKeyboard() {
		// Flips the keyboard's state, showing it if hidden and hiding it if shown. It relies on
		// otpEditText and does nothing before the OTP layout exists.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && otpEditText != null) {
			imm.toggleSoftInputFromWindow(otpEditText.getApplicationWindowToken(),
					InputMethodManager.SHOW_FORCED, 0);
		}
	}

	/**
	 * Hide the keyboard present in the screen
	 */
	private void hideKeyboard() {
		// Like toggleKeyboard, this needs otpEditText, so on the number step it does nothing.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && otpEditText != null) {
			imm.hideSoftInputFromWindow(otpEditText.getWindowToken(), 0);
		}
	}

	/**
	 * Method that setups up the layout where the user can insert the MSISDN
	 *
	 * @param title       Title to be set to the layout
	 * @param description Description to be set to the layout
	 * @param country     Country to be displayed
	 * @param buttonText  Text to be set on button
	 * @param listener    Listener for the button
	 */
	private void setupMsisdnLayout(String title, String description, String country, String buttonText,
	                               View.OnClickListener listener) {
		// Verify all strings before updating the text views
		FontTextView tTitle = (FontTextView) findViewById(R.id.tv_provisioning_title);
		// Visibility rule shared by these views: a view that is already INVISIBLE stays INVISIBLE;
		// otherwise it becomes GONE when its value is null and VISIBLE when it has one.
		tTitle.setText(title == null ? "" : title);
		tTitle.setVisibility(tTitle.getVisibility() != View.INVISIBLE
				? title == null ? View.GONE : View.VISIBLE
				: View.INVISIBLE);

		FontTextView tDescription = (FontTextView) findViewById(R.id.tv_provisioning_info);
		tDescription.setText(description == null ? "" : description);
		tDescription.setVisibility(tDescription.getVisibility() != View.INVISIBLE
				? description == null ? View.GONE : View.VISIBLE
				: View.INVISIBLE);

		FontTextView tCountryHeader = (FontTextView) findViewById(R.id.tv_country_header);
		// The country header and country text are always blanked and hidden (GONE unless already
		// INVISIBLE); only the code view shows country data.
		tCountryHeader.setText("");
		tCountryHeader.setVisibility(tCountryHeader.getVisibility() != View.INVISIBLE
				? View.GONE : View.INVISIBLE);

		FontTextView tCountryText = (FontTextView) findViewById(R.id.tv_country_text);
		tCountryText.setText("");
		tCountryText.setVisibility(tCountryText.getVisibility() != View.INVISIBLE
				? View.GONE : View.INVISIBLE);

		FontTextView tCountry = (FontTextView) findViewById(R.id.tv_country_code);
		tCountry.setText(country == null ? "" : country);
		tCountry.setVisibility(tCountry.getVisibility() != View.INVISIBLE
				? country == null ? View.GONE : View.VISIBLE
				: View.INVISIBLE);

		// Set the text to the button
		sendButton.setText(buttonText);

		// Clear the input text
		msisdnEditText.setText("");

		// Set a listener to the button
		sendButton.setOnClickListener(listener);
	}

	/**
	 * Method which performs the MSISDN submission and shows the registering dialog.
	 */
	private void submitMsisdn() {
		// The callback is fetched fresh, because the static copy may be stale.
		msisdnCallback = UserInputImpl.getMSISDNCallback();
		// Reads the field directly instead of the cached number, so the submitted value is what is
		// on screen.
		msisdn = ((FontEditText) findViewById(R.id.et_number)).getText().toString();
		if (msisdnCallback != null) {
			msisdnCallback.doMSISDNCallback(true, msisdn);
			UserInputImpl.incrementRegisterTries();
		} else {
			Logger.warn(TAG, "Warning: MSISDNCallback is null!");
		}
		// The registering dialog is shown even when no callback was available to receive the
		// number.
		showRegisteringDialog();
		// Each callback is answered once; clearing both copies keeps cancelProvisioning from also
		// answering it with false.
		UserInputImpl.resetMSISDNCallback();
		msisdnCallback = null;

	}

	/**
	 * Method that submit the OTP to the platform.
	 *
	 * @param otp Otp value to be submitted
	 */
	private void submitOtp(final String otp) {
		// Fetched on each submission, because the library may have replaced the callback since the
		// layout was built.
		otpCallback = UserInputImpl.getOTPCallback();
		if (!TextUtils.isEmpty(otp)) {
			if (otpCallback != null) {
				otpCallback.doOTPCallback(true, otp);
				// Flags that a PIN went out, so the next showOtpLayout treats the request as a
				// retry and resends the number.
				UserInputImpl.setUserOTPRequested(true);
			}
			// Shown even when no callback was available.
			progressWrapper.setVisibility(View.VISIBLE);
			// Prevent user for doing anything while waiting
			progressWrapper.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View view, MotionEvent theEvent) {
					view.performClick();
					return true;
				}
			});
			hideKeyboard();
		} else {
			Context context = getApplicationContext();
			Toast.makeText(context, getString(R.string.dialog_otp_warn), Toast.LENGTH_SHORT).show();
		}
		// Cleared after each attempt so that cancelProvisioning does not answer this request
		// again.
		otpCallback = null;
	}

	/**
	 * Shows a dialog to notify the user about the registration is taking place.
	 */
	private void showRegisteringDialog() {
		// The id given here is the one dismissRegisterDialog and onPause use to find this dialog.
		DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
				.dialogId("Register provisioning")
				.viewType(7)
				.componentMessage(getString(R.string.dialog_registering))
				.persistent(true)
				.build();

		DialogManager.createDialog(dialogConfig);
	}

	/**
	 * Shows a dialog with the message that notifies the user about the MSISDN being used.
	 * The user can confirm the MSISDN or change it, causing the current dialog to dismiss and return the
	 * user to the MSISDN input.
	 */
	public void showVerificationDialog() {
		// Three cases. A pending tap-to-change is consumed and no dialog is shown. If the try
		// limit is reached, the max-tries dialog is shown. Otherwise the confirmation dialog is
		// built.
		dismissDialogs();
		if (UserInputImpl.isTapToChangeNumber()) {
			UserInputImpl.resetMSISDNType();
			UserInputImpl.setTapToChangeNumber(false);
		} else if (UserInputImpl.reachedMaxTries()) {
			showMaxTriesReachedDialog();
		} else {
			boolean isRetry = false;
			// On a retry with an empty field, the number the user last confirmed is restored and
			// marked as a retry.
			if (TextUtils.isEmpty(msisdn)
					&& !TextUtils.isEmpty(PreferencesHelper.getRequestedMsisdn(this))
					&& UserInputImpl.isMSISDNRetry()
					&& retryShown) {
				isRetry = true;
				// Restore requested msisdn
				msisdn = PreferencesHelper.getRequestedMsisdn(this);
			}

			// Remove leading zeros
			int startPosition = 0;
			// Leading zeros are skipped for display only. For example, "00612345678" gives
			// startPosition 2, so the dialog shows "+" followed by the country code and
			// "612345678"; the stored number keeps its zeros.
			while (startPosition < msisdn.length() && msisdn.charAt(startPosition) == '0') {
				startPosition++;
			}
			// Only on a retry does the field itself take the stripped number, with the cursor
			// placed at its end.
			if (isRetry) {
				// Update edit Text value if is a retry
				FontEditText eNumber = (FontEditText) findViewById(R.id.et_number);
				if (eNumber != null) {
					String newMsisdn = msisdn.substring(startPosition);
					eNumber.setText(newMsisdn);
					eNumber.setSelection(eNumber.getText().toString().length());
				}
			}
			// On a retry, the title, the message and the confirm label switch to the "unable to
			// register" wording. Otherwise the message shows the full number in bold using HTML
			// tags.
			DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
					.dialogId("Verifying provisioning")
					.title(UserInputImpl.isMSISDNRetry() && retryShown ? getString(R.string
							.dialog_provisioning_unable_register_title)
							: getString(R.string.dialog_provisioning_title))
					.message(UserInputImpl.isMSISDNRetry() && retryShown
							? getString(R.string.dialog_provisioning_unable_register_text, "+" +
							COMLibApp.comLibInstance().apis()
									.simManager().getUtilsConfiguration().getCountryCode() +
							msisdn.substring(startPosition))
							: "<b>+" + COMLibApp.comLibInstance().apis().simManager()
							.getUtilsConfiguration().getCountryCode() + msisdn.substring(startPosition)
							+ "</b><br><br>"
							+ getString(R.string.dialog_provisioning_text))
					.componentMessage(getString(R.string.dialog_registering))
					.persistent(true)
					.addButton(getString(R.string.dialog_change),
							2,
							new SelectionListener() {
								// "Change" closes the dialog and returns to the number input. On a
								// retry it also forgets the stored requested number.
								@Override
								public void onSelection(DialogFragment dialogFragment) {
									if (UserInputImpl.isMSISDNRetry() && retryShown) {
										PreferencesHelper.setRequestedMsisdn(ProvisioningActivity.this, "");
									}
									retryShown = false;
									dismissVerifyingDialog();
								}
							})
					.addButton(UserInputImpl.isMSISDNRetry() && retryShown
									? getString(R.string.dialog_retry)
									: getString(R.string.dialog_yes),
							0, new SelectionListener() {
								// Confirm stores the number as the requested one, except on a
								// retry where it is already stored. It then continues at once if
								// SMS permission is held, or asks for it with code 45 and
								// continues in onRequestPermissionsResult.
								@Override
								public void onSelection(DialogFragment dialogFragment) {
									if (!UserInputImpl.isMSISDNRetry() || !retryShown) {
										PreferencesHelper.setRequestedMsisdn(ProvisioningActivity.this, msisdn);
									}
									retryShown = false;
									focusOnInput = false;
									dismissVerifyingDialog();
									if (PermissionHelper.hasPermission(ProvisioningActivity.this,
											PermissionHelper.PermissionType.PERMISSION_SMS)) {
										finishAfterPermission();
									} else {
										PermissionHelper.requestPermission(ProvisioningActivity.this,
												PermissionHelper.PermissionType.PERMISSION_SMS,
												45);
									}
								}
							}).build();

			DialogManager.createDialog(dialogConfig);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Continues whatever the grant result, as long as the code matches the SMS request.
		if (requestCode == 45) {
			finishAfterPermission();
		}
	}

	/**
	 * Hides the keyboard and submits the number, then, on the UI thread, clears the pending flag,
	 * marks the splash shown, and closes without a transition animation. It clears the static
	 * state and reopens the calling feature when the intent asked for it.
	 */
	private void finishAfterPermission(){
		focusOnInput = false;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		submitMsisdn();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				UserInputImpl.setPendingMSISDNProviosioning(false);
				PreferencesHelper.setSplashScreenShown(getApplicationContext());
				dismissDialogs();
				finish();
				overridePendingTransition(0, 0);
				ProvisioningActivity.this.clearState();

				if (getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.PROVISIONING_FROM_CALL_PLUS", false)) {
					CommonActivityUtils.getCPlusAPI().launchCallPlus(ProvisioningActivity.this, false);
				}
			}
		});
	}

	/**
	 * Shows a dialog when the user has reached the max number of retries to finalize the provisioning process.
	 */
	public void showMaxTriesReachedDialog() {
		// Continue cancels provisioning with storeMsisdn true, so a valid number is kept in
		// preferences.
		dismissDialogs();
		DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
				.dialogId("Max tries reached")
				.title(getString(R.string.dialog_provisioning_max_tries_reached_title))
				.message(getString(R.string.dialog_provisioning_max_tries_reached_text))
				.componentMessage(getString(R.string.dialog_registering))
				.persistent(true)
				.addButton(getString(R.string.dialog_continue), 0, new SelectionListener() {

					@Override
					public void onSelection(DialogFragment dialogFragment) {
						dismissMaxTriesDialog();
						UserInputImpl.setUserRequested(true);
						PreferencesHelper.setSplashScreenShown(getApplicationContext());
						cancelProvisioning(true);
					}
				})
				.build();

		DialogManager.createDialog(dialogConfig);
	}

	/**
	 * Dismiss all Dialogs and layouts related with provisioning
	 */
	public void dismissDialogs() {
		// The overlay only exists after showOtpLayout, hence the null check; the three dismiss
		// calls use the dialogs' string ids.
		if (progressWrapper != null) {
			progressWrapper.setVisibility(View.GONE);
		}
		dismissRegisterDialog();
		dismissVerifyingDialog();
		dismissMaxTriesDialog();
	}

	/**
	 * Method that cancels the provisioning and closes the activity.
	 */
	public void cancelProvisioning(final boolean storeMsisdn) {
		// Only one request is answered, the MSISDN one first. It is answered with false and an
		// empty value, then dropped so it cannot be answered twice.
		if (msisdnCallback != null) {
			msisdnCallback.doMSISDNCallback(false, "");
			msisdnCallback = null;
		} else if (otpCallback != null) {
			otpCallback.doOTPCallback(false, "");
			otpCallback = null;
		}

		// The number is saved only when requested and when PhoneNumberUtils accepts it; the
		// register-try counter then restarts.
		if (storeMsisdn && !TextUtils.isEmpty(msisdn) && PhoneNumberUtils.isValidNumber(msisdn)) {
			PreferencesHelper.storeMSISDN(this, msisdn);
		}
		msisdn = "";
		UserInputImpl.resetRegisterTries();
		// Closing runs on the UI thread and mirrors finishAfterPermission, minus the submission
		// and the pending-flag change.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissDialogs();
				finish();
				overridePendingTransition(0, 0);
				ProvisioningActivity.this.clearState();

				if (getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.PROVISIONING_FROM_CALL_PLUS", false)) {
					CommonActivityUtils.getCPlusAPI().launchCallPlus(ProvisioningActivity.this, false);
				}
			}
		});
	}

	/**
	 * Dismiss the dialog where the progress of the registration is being notified
	 */
	private void dismissRegisterDialog() {
		DialogManager.dismissDialog("Register provisioning");
	}

	/**
	 * Dismiss the dialog where the number verification is done
	 */
	private void dismissVerifyingDialog() {
		DialogManager.dismissDialog("Verifying provisioning");
	}

	/**
	 * Dismiss the dialog where is shown that the max. number of tries were reached
	 */
	private void dismissMaxTriesDialog() {
		DialogManager.dismissDialog("Max tries reached");
	}

	@Override
	public void onBackPressed() {
		// Any open provisioning dialog is replaced by the exit confirmation.
		dismissDialogs();
		showExitConfirmDialog();
	}

	/**
	 * Shows a dialog with a confirmation when the user tries to exit the provisioning.
	 */
	private void showExitConfirmDialog() {
		DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
				.dialogId("Confirm provisioning exit")
				.title(getString(R.string.dialog_provisioning_confirm_exit_title))
				.message(getString(R.string.dialog_provisioning_confirm_exit_message))
				.componentMessage(getString(R.string.dialog_registering))
				.persistent(true)
				.addButton(getString(R.string.dialog_no), 2,
						new SelectionListener() {
							@Override
							public void onSelection(DialogFragment dialogFragment) {
								DialogManager.dismissDialog(dialogFragment);
							}
						})
				.addButton(getString(R.string.dialog_yes), 0,
						new SelectionListener() {
							@Override
							public void onSelection(DialogFragment dialogFragment) {
								// Confirming exit clears the pending flag, marks the request as
								// user-driven and cancels without storing the number.
								DialogManager.dismissDialog(dialogFragment);
								UserInputImpl.setPendingMSISDNProviosioning(false);
								UserInputImpl.setUserRequested(true);
								PreferencesHelper.setSplashScreenShown(getApplicationContext());
								cancelProvisioning(false);
							}
						})
				.build();

		DialogManager.createDialog(dialogConfig);
	}

	/**
	 * Dismisses the register dialog and stores the inserted MSISDN if it is valid.
	 */
	public void dismissProvisioningNoNetwork() {
		// Falls back to the field's text when no number is cached, then saves it if valid, so the
		// user can resume with it later.
		dismissRegisterDialog();
		if (TextUtils.isEmpty(msisdn) && msisdnEditText != null) {
			msisdn = msisdnEditText.getText().toString();
		}
		if (!TextUtils.isEmpty(msisdn) && PhoneNumberUtils.isValidNumber(msisdn)) {
			PreferencesHelper.storeMSISDN(this, msisdn);
		}
	}

	/**
	 * Helper method to clear all static values
	 */
	private void clearState() {
		// These are the static fields; clearing them keeps the next instance from inheriting this
		// session's callbacks or number.
		actionBar = null;
		msisdnCallback = null;
		otpCallback = null;
		msisdn = null;
	}

	/**
	 * Render the otp digits on the screen
	 */
	private void renderOtpDigits() {
		// Rebuilds the digit row from scratch on each call: one inflated view per character of the
		// hidden field, followed by an animated cursor at the end.
		if (otpEditText != null) {
			String value = otpEditText.getText().toString();
			int length = value.length();

			otpContainer.removeAllViews();

			LayoutInflater inflater = LayoutInflater.from(this);
			for (int i = 0; i < length; i++) {
				FontTextView digit = (FontTextView) inflater.inflate(R.layout.provisioning_otp_number,
						otpContainer, false);
				digit.setOnClickListener(otpDigitClickListener);
				digit.setText(String.valueOf(value.charAt(i)));
				otpContainer.addView(digit);
			}

			// Add cursor
			ImageView temp = (ImageView) inflater.inflate(R.layout.provisioning_otp_cursor, otpContainer, false);
			Drawable drawable = temp.getDrawable();
			if (drawable instanceof AnimationDrawable) {
				((AnimationDrawable) drawable).start();
			}
			otpContainer.addView(temp);

			// Six characters submit automatically. For example, typing the sixth digit fires
			// afterTextChanged, which redraws the row and then calls submitOtp.
			if (length == 6) {
				submitOtp(value);
			}
		}
	}

	/**
	 * Only afterTextChanged acts; every edit redraws the digit row, and the two other hooks just
	 * log.
	 */
	private class OtpTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			Logger.debug(TAG, "beforeTextChanged | start=" + start + " | count=" +
					count + " | after=" + after);
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Logger.debug(TAG, "onTextChanged | start=" + start + " | before=" +
					before + " | count=" + count);
		}

		@Override
		public void afterTextChanged(Editable s) {
			Logger.debug(TAG, "afterTextChanged");
			renderOtpDigits();
		}
	}

	/**
	 * Keeps the send button enabled only while the field has text. buttonDisabled mirrors the
	 * button's state, so its colour and enabled flag change only on the empty to non-empty
	 * transitions.
	 */
	class MsisdnButtonWatcher implements TextWatcher {

		private boolean buttonDisabled;
		private FontEditText editText;
		private RaisedButton button;

		MsisdnButtonWatcher(FontEditText editText, RaisedButton button) {
			this.editText = editText;
			this.button = button;
			// Starts true to match startComLibService disabling the button before attaching this
			// watcher.
			this.buttonDisabled = true;
		}

		public void afterTextChanged(Editable s) {
			if (!TextUtils.isEmpty(editText.getText()) && buttonDisabled) {
				buttonDisabled = false;
				button.setTextColor(ContextCompat.getColor(AppContextHolder.getContext(), R.color.white));
				button.setEnabled(true);
			} else if (TextUtils.isEmpty(editText.getText()) && !buttonDisabled) {
				buttonDisabled = true;
				button.setTextColor(ContextCompat.getColor(AppContextHolder.getContext(), R.color.vf_text_field_color_disabled));
				button.setEnabled(false);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}
}
