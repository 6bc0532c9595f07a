package com.calmetra.wmc.control;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.support.v4.app.DialogFragment;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.settings.SettingsManualLogin;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

/**
 * Implements the logic of discerning the type of error being received and handling its presentation to the user
 * accordingly
 */
public class ErrorCodes {

	/**
	 * Tag for every log line written by this class.
	 */
	private static final String TAG = "ErrorCodes";

	/**
	 * Overwritten on each call that gets past the gate in errorCodeDialog. The builders and every
	 * button callback read this static field, so a callback acts on the context of the latest
	 * call, not on the one that built its dialog.
	 */
	private static Context mContext;

	/**
	 * Method intended to determine the error type sent by the Control Manager.
	 * For each error type, there's a different dialog being presented.
	 *
	 * @param c        Context
	 * @param error    Error
	 * @param listener Custom dialog action to be triggered if the error dialog offers a "Try again" button
	 */
	public static void errorCodeDialog(Context c, Object error, ICustomDialogAction listener) {
		// The gate applies only once both the splash screen and the wizard have been shown. Before
		// that, every error reaches one of the dialog builders below.
		boolean showInitError = Preferences.hasSplashScreenBeenShown(c) && Preferences.hasWizardBeenShown(c);
		if (showInitError) {
			if (Utils.isTopActivity(c, ProvisioningActivity.class.getName())) {
				// Message 106 is sent whenever provisioning is on top, even when the early return
				// below then skips the dialog.
				JoynService.send(Message.obtain(null, 106));
			}

			// Once splash screen and wizard were shown, only the not white listed state is presented
			if (ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_NOT_WHITE_LISTED) {
				return;
			}
		}

		// Must be assigned before any builder below runs, because they all read the static field.
		mContext = c;

		// FileError and any unrecognised error type get the same generic initialization dialog and
		// the same log line.
		if (error instanceof ControlManagerImpl.FileError) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "InitResult=" + error);
			comLibInitialization(error, listener);
		} else if (error instanceof Session.SessionRegistrationError) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "SessionRegistrationError=" + error);
			sessionRegistrationError((Session.SessionRegistrationError) error, listener);
		} else if (error instanceof ServiceManagerData.State) {
			// No log line here. States that have no dialog are dropped silently in
			// stateInitializationError.
			stateInitializationError((ServiceManagerData.State) error, listener);
		} else {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "InitResult=" + error);
			comLibInitialization(error, listener);
		}
	}

	/**
	 * Presents an error dialog
	 *
	 * @param error Error thrown
	 */
	private static void comLibInitialization(Object error, final ICustomDialogAction listener) {
		// The error argument is not read, so the dialog text is identical for every error routed
		// here. "Try again" passes the caller's listener straight through, which means that
		// listener must dismiss the dialog itself.
		DialogParams dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("COMLib initialization error")
				.title(mContext.getString(R.string.app_name))
				.message(mContext.getString(R.string.error_code_initialization))
				.persistent(true)
				.addButton(mContext.getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
						Intent newSettings = new Intent(mContext, SettingsManualLogin.class);
						// The new-task flag lets startActivity work when mContext is not an
						// Activity.
						newSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(newSettings);
					}
				})
				.addButton(mContext.getString(R.string.dialog_try_again), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, listener)
				.build();

		DialogManager.createDialog(dialogParams);
	}

	/**
	 * Presents an error dialog
	 *
	 * @param error Error thrown
	 */
	private static void sessionRegistrationError(Session.SessionRegistrationError error, final ICustomDialogAction listener) {
		// Do not show the dialog if there is no error or the reason is a network error
		if (error == Session.SessionRegistrationError.REG_ERROR_NONE || error == Session.SessionRegistrationError.REG_ERROR_NETWORK) {
			return;
		}

		DialogParams.Builder dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("Session registration error")
				.title(mContext.getString(R.string.error_code_registration))
				.message(mContext.getResources().getStringArray(R.array.error_code_reg)[error.ordinal()])
				.persistent(true);

		if (error == Session.SessionRegistrationError.REG_ERROR_NETWORK) {
			dialogParams.addButton(mContext.getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
					Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(settingsIntent);
				}
			});
		}
		dialogParams.addButton(mContext.getString(R.string.dialog_try_again), CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, listener);
		// "Continue" only dismisses the dialog. "Try again" hands the click to the caller's
		// listener unchanged.
		dialogParams.addButton(mContext.getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
			}
		});

		DialogManager.createDialog(dialogParams.build());
	}

	/**
	 * Presents an error dialog for the given service state, if that state has one
	 *
	 * @param error State error
	 */
	private static void stateInitializationError(ServiceManagerData.State error, final ICustomDialogAction listener) {
		// Message and title strings come from the application context, and the dismiss action
		// below starts its activity with it. Button labels still come from mContext.
		final Context context = WmcApplication.getContext();
		DialogParams.Builder dialogParams = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS, DialogParams.PriorityLevel.PRIORITY_LOW)
				.dialogId("COMLib state changed error")
				.title(mContext.getString(R.string.error_code_initialization_title))
				.persistent(true);

		// Only the four states below build a dialog. Every other state returns without showing
		// anything.
		switch (error) {
			case STATE_NOT_WHITE_LISTED:
				// If the SIM card is ready notify user that it is not Vodafone
				// or take a message to the user for insert a valid SIM card on the device
				if (ControlManager.getInstance().simCardIsReady()) {
					dialogParams.message(context.getString(R.string.error_code_not_vodafone_text));
					dialogParams.title(context.getString(R.string.error_code_not_vodafone_title));
					// Runs when the dialog is dismissed by any means, not from a button.
					dialogParams.setDismissAction(new ICustomDialogAction() {
						@Override
						public void onSelection(DialogFragment f) {
							context.startActivity(IntentCreator.openKitKatDefaultDialog(context, true));
						}
					});
					addCustomActionButton(dialogParams, mContext.getString(R.string.dialog_exit), listener);
				} else {
					dialogParams.message(context.getString(R.string.error_code_simcard_not_ready_text));
					dialogParams.title(context.getString(R.string.error_code_simcard_not_ready_title));
					addCustomActionButton(dialogParams, mContext.getString(R.string.dialog_exit), listener);
				}
				break;
			case STATE_DISABLED_TEMPORARILY:
				dialogParams.message(context.getString(R.string.error_code_disabled_temporarily));
				addCustomActionButton(dialogParams, mContext.getString(R.string.dialog_try_again), listener);
				addContinueButton(dialogParams);
				break;
			case STATE_DISABLED_PERMANENTLY:
				dialogParams.message(context.getString(R.string.error_code_disabled_permanently));
				addCustomActionButton(dialogParams, mContext.getString(R.string.dialog_try_again), listener);
				addContinueButton(dialogParams);
				break;
			case STATE_DISABLED_NETWORK:
				// If the device is connected but the service reports a network state, a generic
				// not-initialized text is shown. If it is offline, a Settings button is added next
				// to "Continue".
				if (PlatformService.isConnected()) {
					dialogParams.message(context.getString(R.string.error_code_not_initialized));
					dialogParams.title(context.getString(R.string.error_code_initialization_title));
					addContinueButton(dialogParams);
				} else {
					dialogParams.message(context.getString(R.string.error_code_no_network));
					dialogParams.title(context.getString(R.string.error_code_no_network_title));
					addContinueButton(dialogParams);
					addSettingsButton(dialogParams);
				}
				break;
			default:
				return;
		}

		DialogManager.createDialog(dialogParams.build());
	}

	/**
	 * Auxiliary method used to create a Dialog button, based on the given label and action
	 * associated with it.
	 *
	 * @param dialogParams Dialog parameters
	 * @param buttonLabel  Button label
	 * @param listener     Dialog Action
	 */
	private static void addCustomActionButton(DialogParams.Builder dialogParams, String buttonLabel, final ICustomDialogAction listener) {
		// Dismisses the dialog before invoking the listener. The listener must be non-null; it is
		// dereferenced only on click, so a null fails then, not here.
		dialogParams.addButton(buttonLabel, CustomDialogMenuButton.ButtonType.BUTTON_NEUTRAL, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				listener.onSelection(dialog);
			}
		});
	}

	/**
	 * Auxiliary method used to create a Dialog button, with the label as defined by the string
	 * resource and associated dialog action.
	 * After clicking, the dialog is dismissed and the provisioning or wizard flow continues.
	 *
	 * @param dialogParams Dialog parameters
	 */
	private static void addContinueButton(DialogParams.Builder dialogParams) {
		// If neither provisioning nor the wizard is on top, the click only dismisses the dialog.
		dialogParams.addButton(mContext.getString(R.string.dialog_continue), CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);

				if (Utils.isTopActivity(mContext, ProvisioningActivity.class.getName())) {
					// Message 119 is sent before the splash flag is set. Setting the flag
					// satisfies half of the gate in errorCodeDialog for later calls.
					JoynService.send(Message.obtain(null, 119));
					Preferences.setSplashScreenShown(mContext);
				} else if (Utils.isTopActivity(mContext, OobeWizardActivity.class.getName())) {
					Preferences.setSplashScreenShown(mContext);
					mContext.startActivity(IntentCreator.openTerms(mContext));
				}
			}
		});
	}

	/**
	 * Auxiliary method used to create a Dialog button, with the label as defined by the string
	 * resource and associated dialog action.
	 * After clicking, the device settings are opened
	 *
	 * @param dialogParams Dialog parameters
	 */
	private static void addSettingsButton(DialogParams.Builder dialogParams) {
		// Unlike the other buttons, this one does not dismiss the dialog, so the persistent dialog
		// is still shown when the user returns from settings.
		dialogParams.addButton(mContext.getString(R.string.dialog_settings), CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, new ICustomDialogAction() {
			@Override
			public void onSelection(DialogFragment dialog) {
				Intent settingsIntent = new Intent(android.provider.Settings.ACTION_SETTINGS);
				settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(settingsIntent);
			}
		});
	}
}
