/*
 * Turns errors reported by the library into persistent dialogs built with DialogConfig.Builder and
 * shown by DialogManager. These errors are an initialization result, a session registration error
 * or a SIM manager state. errorCodeDialog is the only public entry point. It may first notify
 * provisioning and filter by SIM state, then stores the caller's context in a static field and
 * dispatches on the runtime type of the error object. The helper methods and every button listener
 * read that static context, so errorCodeDialog must have run before any of them. Button listeners
 * dismiss the dialog and then open settings, retry through the caller's listener, or move
 * provisioning or the setup wizard forward.
 */
package com.calmetra.wmc.control;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.oobe.OobeWizardActivity;
import com.calmetra.wmc.provisioning.ProvisioningActivity;
import com.calmetra.wmc.settings.SettingsManualLogin;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.Values;

/**
 * Class responsible for holding the error code dialogs logic
 */
public class ErrorCodeDialogs {

	/**
	 * Shared by all helpers and by button listeners that run later; each new error call overwrites
	 * it, so a still-open earlier dialog's buttons use the latest context.
	 */
	private static Context context = null;

	/**
	 * Shows an error dialog.
	 *
	 * @param context
	 *            the context to be used on the generated dialog.
	 * @param errorObject
	 *            the reason why the error occurred.
	 * @param reason
	 *            more information
	 *                about why the error happened.
	 * @param startListener
	 *            listener for the try again button.
	 */
	public static void errorCodeDialog(Context context, Object errorObject, SIMManagerDefinitions.Reason reason, SelectionListener startListener) {
		// If either the splash or the wizard flag is still unset, this gate is skipped and every
		// error reaches the dispatch below.
		if (PreferencesHelper.hasSplashScreenBeenShown(context) && PreferencesHelper.hasWizardBeenShown(context)) {
			// MSG_TERMINATE_WIFI_PROVISIONING goes out whenever the provisioning screen is on top,
			// even when the method then returns early.
			if (AppUtils.isTopActivity(context, ProvisioningActivity.class.getName())) {
				AppService.send(Message.obtain(null,
						Values.MSG_TERMINATE_WIFI_PROVISIONING));
			}
			//once the splash screen and wizard were shown, only the NOT_WHITELISTED state is reported
			if (COMLibApp.comLibInstance().apis().simManager().getState() != SIMManagerDefinitions.State.NOT_WHITELISTED) {
				return;
			}
		}

		// Must be assigned before dispatch, because the show methods call context.getString
		// without taking a context argument.
		ErrorCodeDialogs.context = context;
		// A null errorObject fails every instanceof check and ends in the final else branch, so it
		// gets the same initialization dialog as an Integer.
		if (errorObject instanceof Integer) {
			Logger.debug("ErrorCodes", "InitResult=" + errorObject);
			showInitializationError(errorObject, startListener);
		} else if (errorObject instanceof Session.SessionRegistrationError) {
			Logger.debug("ErrorCodes", "SessionRegistrationError=" + errorObject);
			showRegistrationError((Session.SessionRegistrationError) errorObject, startListener);
		} else if (errorObject instanceof SIMManagerDefinitions.State) {
			showStateError((SIMManagerDefinitions.State) errorObject, reason, startListener);
		} else {
			Logger.debug("ErrorCodes", "InitResult=" + errorObject);
			showInitializationError(errorObject, startListener);
		}
	}

	/**
	 * initResult does not change the dialog; every result gets the same message, a Settings button
	 * that opens manual login, and a Try again button bound directly to startListener, which must
	 * dismiss the dialog itself.
	 */
	private static void showInitializationError(Object initResult, SelectionListener startListener) {
		DialogConfig dialogConfig = new DialogConfig.Builder(0, 2)
				.dialogId("COMLib initialization error")
				.title(context.getString(R.string.m_app_name))
				.message(context.getString(R.string.error_code_initialization))
				.persistent(true)
				.addButton(context.getString(R.string.dialog_settings), 2, new SelectionListener() {

					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
						Intent intent = new Intent(context, SettingsManualLogin.class);
						// The new-task flag lets startActivity work when the stored context is not
						// an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
				.addButton(context.getString(R.string.dialog_try_again), 0, startListener)
				.build();
		DialogManager.createDialog(dialogConfig);
	}

	private static void showRegistrationError(Session.SessionRegistrationError regError, SelectionListener startListener) {
		// The ordinal is used both for the skip check and as the index into the message array.
		int registrationErrIndex = regError.ordinal();
		if (registrationErrIndex != Session.SessionRegistrationError.REG_ERROR_NONE.ordinal()
				&& registrationErrIndex != Session.SessionRegistrationError.REG_ERROR_NETWORK.ordinal()) {

			// R.array.error_code_reg needs an entry at every ordinal that reaches here, or the
			// array lookup throws an index exception.
			DialogConfig.Builder dialogBuilder = new DialogConfig.Builder(0, 2)
					.dialogId("Session registration error")
					.title(context.getString(R.string.error_code_registration))
					.message(context.getResources().getStringArray(R.array.error_code_reg)[regError.ordinal()])
					.persistent(true);

			if (regError == Session.SessionRegistrationError.REG_ERROR_NETWORK) {
				dialogBuilder.addButton(context.getString(R.string.dialog_settings), 2, new SelectionListener() {

					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
						Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
						myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(myIntent);
					}
				});
			}

			// Try again passes startListener unwrapped, so this button does not dismiss the dialog
			// on its own; Continue only dismisses.
			dialogBuilder.addButton(context.getString(R.string.dialog_try_again), 1, startListener);

			dialogBuilder.addButton(context.getString(R.string.dialog_continue), 0, new SelectionListener() {

				@Override
				public void onSelection(DialogFragment dialog) {
					DialogManager.dismissDialog(dialog);
				}
			});
			DialogManager.createDialog(dialogBuilder.build());

		}
	}

	private static void showStateError(SIMManagerDefinitions.State newState,
									   SIMManagerDefinitions.Reason reason,
									   SelectionListener startListener) {
		// Message strings and the wizard flags come from the application context, while the title
		// and button labels use the stored caller context.
		Context appContext = WmcApplication.getContext();
		DialogConfig.Builder dialogConfig = new DialogConfig.Builder(0, 2)
				.dialogId("COMLib state changed error")
				.title(context.getString(R.string.error_code_initialization_title))
				.persistent(true);
		switch (newState) {
			case DISABLED_CONFIG:
			case NOT_CONFIGURED:
			case DISABLED_MASTERSWITCH:
				// A null reason shows nothing for these three states. Otherwise the reason picks
				// the message: for example, CONFIG_DISABLED_NETWORK while an IP network is up
				// gives the not-initialized text with only Continue, and while offline gives the
				// no-network dialog with Continue and Settings.
				if (reason != null) {
					//get it by reason
					switch (reason) {
						case CONFIG_DISABLED_TEMPORARILY:
							dialogConfig.message(appContext.getString(R.string.error_code_disabled_temporarily));
							addTryAgainButton(dialogConfig, context.getString(R.string.dialog_try_again), startListener);
							addContinueButton(dialogConfig);
							break;
						case CONFIG_DISABLED_PERMANENTLY:
							dialogConfig.message(appContext.getString(R.string.error_code_disabled_permanently));
							addTryAgainButton(dialogConfig, context.getString(R.string.dialog_try_again), startListener);
							addContinueButton(dialogConfig);
							break;
						case CONFIG_DISABLED_NETWORK:
							if (PlatformService.getInstance().network().isIPNetworkConnected()) {
								dialogConfig.message(appContext.getString(R.string.error_code_not_initialized));
								dialogConfig.title(appContext.getString(R.string.error_code_initialization_title));
								addContinueButton(dialogConfig);
							} else {
								dialogConfig.dialogId("No internet connection");
								dialogConfig.message(appContext.getString(R.string.error_code_no_network));
								dialogConfig.title(appContext.getString(R.string.error_code_no_network_title));
								addContinueButton(dialogConfig);
								addSettingsButton(dialogConfig);
							}
							break;
						// Any other reason leaves the method before createDialog, so no dialog
						// appears.
						default:
							return;
					}
					DialogManager.createDialog(dialogConfig.build());
				}
				break;
			// Neither path shows a dialog for this state. Unaccepted terms, or no wizard shown,
			// only logs whether SIM info is available; otherwise control falls through to the
			// empty default.
			case NOT_WHITELISTED:
				if (!PreferencesHelper.getTermsAndConditionsAcceptance(context) ||
						!(PreferencesHelper.hasWizardBeenShown(appContext) || PreferencesHelper.hasCallPlusWizardBeenShown(appContext))) {
					if (CommonActivityUtils.getMPlusAPI().isSimCardInfoAvailable()) {
						Logger.debug("ErrorCodes", "No whitelisted sim present");
					} else {
						Logger.debug("ErrorCodes", "No sim present");
					}
					break;
				}
				//fall through
			default:
				//no action
				break;
		}
	}

	/**
	 * The wrapper dismisses first and then hands the same dialog to the listener, so the retry
	 * logic always starts with the dialog closed.
	 */
	private static void addTryAgainButton(DialogConfig.Builder dialogConfig, String buttonName, final SelectionListener listener) {
		dialogConfig.addButton(buttonName, 1, new SelectionListener() {

			@Override
			public void onSelection(DialogFragment dialog) {
				DialogManager.dismissDialog(dialog);
				listener.onSelection(dialog);
			}
		});
	}

	/**
	 * Behaviour depends on the top activity. On provisioning it sends
	 * MSG_TERMINATE_WIFI_PROVISIONING_CANCELED and marks the splash as
	 * shown. On the OOBE wizard it marks the splash as shown and opens the terms. Anywhere else it
	 * only dismisses.
	 */
	private static void addContinueButton(DialogConfig.Builder dialogConfig) {
		dialogConfig.addButton(context.getString(R.string.dialog_continue),
				0, new SelectionListener() {
					@Override
					public void onSelection(DialogFragment dialog) {
						DialogManager.dismissDialog(dialog);
						// Provisioning is checked first, so if it is on top, the OOBE branch and
						// the terms screen are not reached.
						if (AppUtils.isTopActivity(context, ProvisioningActivity.class.getName())) {
							AppService.send(Message.obtain(null,
									Values.MSG_TERMINATE_WIFI_PROVISIONING_CANCELED));
							PreferencesHelper.setSplashScreenShown(context);
						} else if (AppUtils.isTopActivity(context, OobeWizardActivity.class.getName())) {
							PreferencesHelper.setSplashScreenShown(context);
							context.startActivity(IntentUtils.openTerms(context, false));
						}
					}
				});
	}

	/**
	 * Unlike the other buttons, this one does not dismiss the dialog, so the dialog is still open
	 * when the user returns from system settings.
	 */
	private static void addSettingsButton(DialogConfig.Builder dialogConfig) {
		dialogConfig.addButton(context.getString(R.string.dialog_settings), 2, new SelectionListener() {

			@Override
			public void onSelection(DialogFragment dialog) {
				Intent myIntent = new Intent(Settings.ACTION_SETTINGS);
				myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(myIntent);
			}
		});
	}
}
