package com.calmetra.wmc.chats.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Call;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipantsBundle;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chatheads.ChatHeadExpandedActivity;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controller.CallStateCallback;
import com.calmetra.wmc.chats.controller.CallStateWatcher;
import com.calmetra.wmc.chats.controller.ChatCapabilityHandler;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.chats.controller.TechSwitchController;
import com.calmetra.wmc.chats.controller.TechSwitchView;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.clientsettings.ChatbotsSettingsManager;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.CancelableSelectionListener;
import com.calmetra.wmc.dialogs.CommonDialogs;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.core.AppConfig;
import com.calmetra.wmc.media.audio.AudioPlayer;
import com.calmetra.wmc.media.audio.AudioPlayerManager;
import com.calmetra.wmc.oobe.Balloon;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.plugin.PluginSession;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.DeletedEntryInfo;
import com.calmetra.wmc.utils.FirstTimeWelcomeHelper;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.activechat.WebAccessManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Single chat fragment
 */
public class SingleChatFragment extends BaseChatFragment implements CallStateCallback, TechSwitchView {

	private static final String TAG = "SingleChatFragment";

	// Tech switch controller for this contact
	private ChatCapabilityHandler techSwitchController;

	// Controller notified of call state changes
	private CallStateWatcher attachmentController;

	// Receiver used to delete a given entry
	private BroadcastReceiver deleteEntryReceiver;

	// Action bar
	private ActionBar actionBar;

	// Action bar status
	protected boolean actionBarStatusVisible = false;

	// Whether the contact status may be shown in the action bar
	private boolean contactCapable = false;

	/**
	 * Whether XMS technology was selected when an activity was started for result;
	 * treated as a visible KitKat default dialog on the next resume.
	 */
	private boolean smsTechSelected = false;

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Check for null fragment activity or null view
		if ((mActivity = getActivity()) == null || getView() == null) {
			// Returns before any controller is created when the activity or view is missing; every
			// step below relies on both.
			return;
		}

		// Create chat sender
		chatSender.create();
		// Get tech switch controller for this contact
		techSwitchController = TechSwitchControllerFactory.obtainTechSwitchControllerForContact(mContactUri, this);
		// Call create on the controller
		techSwitchController.create();
		// Instantiate the call state controller
		attachmentController = new CallStateWatcher(this);
		// Set the tech switch controller to the capabilites helper
		capabilitiesHelper = techSwitchController;

		// This size limit is enforced on the input by the length filter below.
		int singleChatMaxMessageSize =
				ChatManager.getInstanceInternal().getSingleChatMaxMessageSize();
		Logger.debug(TAG,
				"singleChatMaxMessageSize=" + singleChatMaxMessageSize
						+ " | "
						+ "deliveryTimeOut="
						+ ChatManager.getInstanceInternal().getServiceProviderTimeout()
						+ " | "
						+ "imCapsAlwaysOn="
						+ ChatManager.getInstanceInternal().isSingleChatStoreAndForwardAvailable());

		// Limit the message length
		messageInput.setFilters(new InputFilter[] {
				new InteractiveLengthFilter(singleChatMaxMessageSize, messageInput,
						getLengthFilterCallback())
		});

		// Set content types supported by the message input
		messageInput.setContentMimeTypes(new String[] {"image/gif"});
		// Set listener to the message input
		messageInput.setOnCommitContentListener(this);

		// Check first time welcome dialog
		if (!FirstTimeWelcomeHelper.handleFirstTimeWelcome(mActivity,
				new SelectionListener() {
					@Override
					public void onSelection(DialogFragment fragment) {
						// The activity is re-read because the dialog may be answered after the
						// fragment has been detached.
						if ((mActivity = getActivity()) != null) {
							showSpecificOobeTour();
						}
					}
				})) {
			// Reached only when the welcome helper returned false. The tour is set when any of the
			// three tours is still pending and the welcome dialog is not visible; when the helper
			// does show the dialog, the listener above shows the tour after a selection instead.
			if ((!PreferencesHelper.getBoolean(mActivity,
			                                   "oobe_tech_switch_mode_tour", false)
					|| !PreferencesHelper.getBoolean(mActivity,
					                                 "oobe_call_button_tour", false)
					|| !PreferencesHelper.getBoolean(mActivity,
					                                 "should_show_quick_share_tooltip", false))
					&& !DialogManager.isDialogVisible(
					"First time welcome dialog")) {
				setOobeTour();
			}
		}

		// Instantiate the delete entry receiver
		deleteEntryReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// Only the delete action is handled; -1 is the default for a missing extra and is
				// ignored.
				if (intent.getAction().equals("com.ixvoza.messaging.intent.action.DELETE_MESSAGE_ENTRY")) {
					int entryId = intent.getIntExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", -1);
					if (entryId != -1 && mAdapter != null) {
						mAdapter.removeEntry(entryId, 1);
					}
				}
			}
		};

		showShareLoadingDialog();

		// Get action bar from activity
		actionBar = (ActionBar) mActivity.findViewById(R.id.ab_actionbar);
		if (actionBar != null) {
			// Bind call bar with this chat
			actionBar.getCallBar().create(mContactUri, mActivity);
			// Enable chronometer
			actionBar.enableChronometer();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refresh permission helper context
		PermissionHelper.refreshUXContext("chat");

		// Load history
		final Timer timer = new Timer();
		TimerTask task = new TimerTask() {

			@Override
			public void run() {
				loadHistory(true);
				timer.cancel();
			}
		};
		// History loads 200 ms after resume on the Timer's own background thread, not the main
		// thread; each resume creates a new Timer.
		timer.schedule(task, 200L);

		imageFetcher.setExitTasksEarly(false);
		mAdapter.notifyDataSetChanged();

		// Refresh the action bar contact info
		hasDraftForContact();

		// Subscribe received intent filter
		IntentFilter actionFilter = new IntentFilter();
		actionFilter.addAction("com.ixvoza.messaging.intent.action.DELETE_MESSAGE_ENTRY");
		// Registered here and unregistered in onPause; the two must stay paired, since
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered.
		mActivity.registerReceiver(deleteEntryReceiver, actionFilter);

		// Update time until now
		if (actionBar != null) {
			actionBar.updateChronometer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cache tasks exit early and the cache is flushed while paused; onResume turns early exit
		// off again before the adapter redraws.
		imageFetcher.setExitTasksEarly(true);
		imageFetcher.flushCache();

		// Unsubscribe received intent filter
		mActivity.unregisterReceiver(deleteEntryReceiver);

		// Flag the chat as paused for the SMS link tooltip
		PreferencesHelper.putBoolean(mActivity, "sms_link_pause_chat",
				true);

		// Resetting contactCapable means the status must be shown as capable again after the next
		// resume. The sms_link_pause_chat flag written above is one condition for the SMS link
		// tooltip in onTechnologyXms.
		contactCapable = false;
	}

	@Override
	public void onDestroy() {
		// Unsubscribe contacts events
		unsubscribeContactEvents();
		// Contact events are unsubscribed before super.onDestroy runs.
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Check for null fragment activity
		if (mActivity == null) {
			return;
		}

		// Show OOBE tour
		if (!PreferencesHelper.getBoolean(mActivity,
		                                  "oobe_tech_switch_mode_tour", false)
				|| !PreferencesHelper.getBoolean(mActivity,
				                                 "oobe_call_button_tour", false)
				|| !PreferencesHelper.getBoolean(mActivity,
				                                 "should_show_quick_share_tooltip", false)) {
			setOobeTour();
		}

		//Pending tooltip
		setPendingTooltip();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Set smsTechSelected flag in case the tech switch mode is XMS
		smsTechSelected = messageType.equals("SMS")
				|| messageType.equals("MMS");
		// The flag is set before the activity starts and is consumed once in subscribeEvents.
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void subscribeEvents() {
		Logger.debug(TAG, "subscribeEvents");

		// Show the status check animation
		sendPendingDraft();

		// update call action status
		if (mActivity instanceof SingleChatActivity) {
			updateCallAction(0);
		}

		// Notify chat sender about the resume
		chatSender.resumeSingleChat();

		// Either source counts as a visible KitKat dialog; both are reset right after, so they
		// affect one resume only.
		boolean isKitKatDialogVisible = super.isKitKatDefaultDialogVisible()
				|| smsTechSelected;
		smsTechSelected = false;
		// Reset the kitKatDefaultDialogVisible flag
		super.setKitKatDefaultDialogIsVisible(false);

		// Resume the controller
		techSwitchController.resume(mContactUri, isKitKatDialogVisible);
		// Resume action controller
		mVcardController.resume();
		// Resume the activity result controller
		activityResultHandler.resume(mContactUri);
		// Resume the share data controller
		shareData.resume(mContactUri);
		// Resume the call state controller
		attachmentController.resume(mContactUri);

		// The first cached contact with this number is passed when there is one; otherwise the
		// bare username.
		if (mContactUri != null) {
			List<Contact> contacts = ContactManager.getInstance()
					.getCachedContactsByNumber(mContactUri.getUsername());
			if (contacts != null && contacts.size() > 0) {
				mContactsController.resume(contacts.get(0));
			} else {
				mContactsController.resume(mContactUri.getUsername());
			}
		}
	}

	@Override
	protected void unsubscribeEvents() {
		Logger.debug(TAG, "unsubscribeEvents");

		chatSender.pauseSingleChat();

		// Pause the controller
		techSwitchController.pause();
		// Pause action controller
		mVcardController.pause();
		// Pause the activity result controller
		activityResultHandler.pause(mContactUri);
		// Pause the share data controller
		shareData.pause(mContactUri);
		// Pause the call state controller
		attachmentController.pause();
	}

	@Override
	public void refreshContact(long contactId, Contact contact) {
		hasDraftForContact();
	}

	@Override
	public void setContactPhotos(long contact) {
		hasDraftForContact();
	}

	@Override
	public void selectContactNumber(String number) {
		// Nothing to do here
	}

	@Override
	public void selectContact(Contact contact) {
		// Nothing to do here
	}

	@Override
	public void onContactDeleted(long id) {
		hasDraftForContact();
	}

	@Override
	protected void sendMessage(final FontEditText input) {
		// Check if the contact is blocked
		if (mIsContactBlocked) {
			// A blocked contact is unblocked first and the same send is retried from the callback;
			// mIsContactBlocked is cleared before that callback runs, so the retry goes past this branch.
			unblockContactOnSendMessage(new Runnable() {
				@Override
				public void run() {
					sendMessage(input);
					setSendButtonAppearance();
					if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
						// Update recents emoticons
						mEmoticonGrid.updateRecents();
					}
				}
			});
			return;
		}

		final String messageText = input.getText().toString();
		// Check for empty message
		if (TextUtils.isEmpty(messageText)) {
			return;
		}

		// Check if the message should be sent as text or converted to MMS
		if (!ChatUtils.shouldConvertToMMS(
				(messageType.equals("SMS")
						|| messageType.equals("MMS")), messageText)) {
			sendTextWithResultHandling(input, messageText,
					(messageType.equals("CHAT") ? ChatMessage.Tech.TECH_IM
							: ChatMessage.Tech.TECH_XMS),
					true);
			return;
		}

		if (!PermissionHelper.canModifySystemSettings(mActivity)) {
			PermissionHelper.requestModifySystemSettingsPermission(mActivity);
		} else {
			// Check if the MMS confirmation dialog must be shown
			if (PreferencesHelper.getShowDialogMmsConfirmation(mActivity)) {
				shareData.showMmsConfirmationDialog(new SelectionListener() {
					@Override
					public void onSelection(DialogFragment fragment) {
						shareData.sendMMS(mActivity, messageText, false);
						// Clean edit text
						input.setText("");
					}
				});
			} else {
				// Send MMS
				shareData.sendMMS(mActivity, messageText, false);
				// Clean edit text
				input.setText("");
			}
		}
	}

	/**
	 * Send the text message and checks the result
	 *
	 * @param input       the message input field
	 * @param messageText the text to be sent
	 * @param tech        the technology to send the message
	 * @param checkSpecialCharacters <code>true</code> to warn about special characters
	 *                               before sending, <code>false</code> to send anyway
	 */
	private void sendTextWithResultHandling(final FontEditText input, final String messageText,
	                                        final ChatMessage.Tech tech, boolean checkSpecialCharacters) {
		// Starts at 3 so that a RuntimeException from sendTextMessage ends in case 3, the GSM
		// alphabet popup, and not in the default branch that clears the input.
		int result = 3;
		try {
			result = chatSender.sendTextMessage(messageText, tech, checkSpecialCharacters);
		} catch (RuntimeException e) {
			// In case the message contains invalid characters, this will be handled below
		}
		// Determine what to do according to the operation result
		switch (result) {
			// Case 0 falls through into default, so the scroll, typing reset, list refresh, draft
			// deletion and input clearing run for 0 and for any code not listed; codes 2, 3 and 4
			// leave the text in the input. Recent emoticons are read from the input before it is
			// cleared, so those two steps must keep their order.
			case 0:
				// In case it's a SMS, handle the first time welcome for SMS mode
				if ((messageType.equals("SMS")
						|| messageType.equals("MMS"))
						&& mActivity != null) {
					FirstTimeWelcomeHelper.handleFirstTimeWelcome(mActivity, null);
				}
				// Add text to UxReport
				if (uxReportEnabled) {
					NamekUtils.addUxReportActivity("text");
				}
				// Falls through
			default:
				// Scroll conversation
				mConversationList.post(new Runnable() {
					@Override
					public void run() {
						scrollConversation(1, true);
					}
				});
				// setUserIsTyping
				handleIsTyping(false);
				// Refresh chat list
				if (mParentFragment != null) {
					mParentFragment.getChatListAdapter().notifyDataSetChanged();
				}
				// Update recent emoticons
				updateRecentEmoticons(input.getText().toString());
				// Clear the input
				input.setText("");
				// Delete the draft
				deleteDraft(mContactUri);
				break;
			case 2:
				showInvalidDestinationPopup();
				break;
			case 4: {
				final DialogConfig dialogConfig =
						ChatUtils.getSpecialCharactersWarningDialog(getContext(),
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Resends the same text with the special-character check
										// off, so confirming the warning does not raise the same
										// check again.
										sendTextWithResultHandling(input, messageText, tech, false);
									}
								});

				if (mActivity != null) {
					// The dialog is shown through runOnUiThread and only while the fragment still
					// has a host activity.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							DialogManager.showDialog(mActivity.getSupportFragmentManager(),
									dialogConfig);
						}
					});
				}
				break;
			}
			case 3:
				CommonDialogs.showInvalidSMSForGsmAlphabetPopup(mActivity);
				break;
		}
	}

	@Override
	public void sendFileTransfer(boolean checkTechType) {
		// Invalid number that doesn't belong to a chatbot
		if (mContactUri != null
				&& !PhoneNumberUtils.isValidNumber(mContactUri.getUsername())
				&& ChatbotsUtils.getChatbot(mContactUri) == null) {
			showInvalidDestinationPopup();
		} else {
			// If the user is trying to send an unsupported file type, show a popup and do not send the share
			if (shareData.showFileNotSupportedDialogIfNeeded(null,
					messageType.equals("SMS") ||
							messageType.equals("MMS"))) {
				return;
			} else {
				// Check for multiple share onto bottom bar
				boolean multipleShareToBottomBar =
						shareData.getShareAction() == 6
						|| shareData.getShareAction() == 7;
				// Check for location
				boolean locationFeature =
						shareData.getShareAction() == 12;
				// Check whether the share can't be sent as an XMS with a download link
				boolean transferOverHttp = !multipleShareToBottomBar
						&& (!locationFeature || !ConfigurationCache2.getInstance()
								.isFileTransferOverHTTPAvailable())
						|| !messageType.equals("MMS") && !messageType.equals("SMS");

				// In transferOverHttp above, && binds tighter than ||, so it reads (not a multiple
				// share and (not a location or no HTTP file transfer)) or (neither MMS nor SMS);
				// in CHAT mode it is always true. Outside CHAT mode a send needs the SMS
				// permission and the default SMS app role; a missing one is requested and the send
				// is dropped.
				if (mActivity != null && messageType != null && !messageType.equals("CHAT") && !PermissionHelper.hasPermission(mActivity,
						PermissionHelper.PermissionType.PERMISSION_SMS)) {
					PermissionHelper.requestPermissionOrShowBottomSnackbar(mActivity,
							PermissionHelper.PermissionType.PERMISSION_SMS);
					return;
				}
				if (mActivity != null && !KitKatHelper.isDefaultSmsApp(mActivity) && !messageType.equals("CHAT")) {
					AppUtils.requestChangeSmsDefaultApp(mActivity);
					return;
				}
				mConversationList.requestFocusFromTouch();
				// Sending an MMS requires the permission to modify the system settings
				if (messageType.equals("MMS") && !PermissionHelper.canModifySystemSettings(mActivity)
						&& transferOverHttp) {
					PermissionHelper.requestModifySystemSettingsPermission(mActivity);
				} else if (!checkTechType
						|| messageType.equals("CHAT")
						|| !(!multipleShareToBottomBar && (!locationFeature
								|| !ConfigurationCache2.getInstance().isFileTransferOverHTTPAvailable())
						? PreferencesHelper.getShowDialogMmsConfirmation(mActivity)
						: PreferencesHelper.getShowDialogSmsConfirmation(mActivity))) {
					// Sends at once when checkTechType is false, in CHAT mode, or when the
					// relevant confirmation preference is off; the MMS preference is consulted
					// when the first half of transferOverHttp holds, the SMS one otherwise.
					if (uxReportEnabled) {
						NamekUtils.addUxReportFileTransferActivity(shareData.getShareAction());
					}
					if (mIsContactBlocked) {
						unblockContactOnSendMessage(new Runnable() {
							@Override
							public void run() {
								shareData.sendFileTransfer(new HashSet(), false);
								setSendButtonAppearance();
							}
						});
						return;
					}
					// Send file transfer
					shareData.sendFileTransfer(new HashSet(), false);
					setSendButtonAppearance();
				} else {
					// The last argument groups as multiple share, or location together with SMS
					// download links being allowed.
					shareData.showSmsMmsConfirmationDialogAtBottom(
							new CancelableSelectionListener() {
								@Override
								public void onSelection(DialogFragment fragment) {
									// The dialog can outlive its host, so the selection re-checks
									// hostActivity and shareData before sending.
									if (mActivity == null || shareData == null) {
										return;
									}
									if (mIsContactBlocked) {
										unblockContactOnSendMessage(new Runnable() {
											@Override
											public void run() {
												shareData.sendFileTransfer(new HashSet(), false);
												setSendButtonAppearance();
											}
										});
										return;
									}
									// Send file transfer
									shareData.sendFileTransfer(new HashSet(), false);
									setSendButtonAppearance();
								}

								@Override
								public void onCancel(DialogFragment fragment) {
								}
							},
							multipleShareToBottomBar || locationFeature && ConfigurationCache2.getInstance()
									.isSmsWithDownloadLinkAllowed()
					);
				}
			}
		}
	}

	protected void unblockContactOnSendMessage(final Runnable onUnblocked) {
		Contact contact = ContactUtils.getCachedContact(mContactUri.getUsername());
		String name = contact == null ? ContactUtils.getContactName(mContactUri)
				: contact.getDisplayName();
		// Nothing happens, and onUnblocked never runs, unless the blacklist reports the chat URI
		// as blocked.
		if (BlacklistManager.getInstance().isBlocked(mContactUri)) {
			// Unblocks every number of the contact; when none is found, the chat URI alone.
			List<URI> uriToUnblock = new ArrayList<URI>(
					ContactBlockHelper.getAllNumbersFromContacts(mContactUri, true));
			if (uriToUnblock.isEmpty()) {
				uriToUnblock.add(mContactUri);
			}
			ContactBlockHelper.setUnblockContactsAction("send-chat");
			ContactBlockHelper.unblockContacts(mActivity, uriToUnblock, name, new Runnable() {
				@Override
				public void run() {
					// The callback may come after the fragment has lost its activity, so it stops
					// there; the state changes are posted to the UI thread.
					if (mActivity == null) {
						return;
					}
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// State, history and status are refreshed before onUnblocked runs, so
							// the retried action sees the contact as unblocked.
							mIsContactBlocked = false;
							loadHistory(true);
							hasDraftForContact();
							updateContactStatus();
							onUnblocked.run();
						}
					});
				}
			});
		}
	}

	@Override
	public void onEventFileTransferStateChanged(FileTransferInfo fileTransferInfo) {
		isEditingText = true;
		if (mAdapter != null) {
			// The second argument is true for outgoing transfers.
			mAdapter
					.updateOrAddFileTransfer(fileTransferInfo, !fileTransferInfo.isIncoming());
		}
	}

	/**
	 * Only a disconnected call triggers a full history reload.
	 */
	@Override
	public void onCallStateEvent(Call call) {
		// Reload all entries from the current chat history once a call is disconnected
		if (call.getState() == Call.State.STATE_DISCONNECTED) {
			Logger.debug(TAG, "onCallStateEvent state=" + call.getState() + " received, reloading history");
			loadHistory(true);
		}
	}

	@Override
	public void onCallsStarted() {
	}

	@Override
	public void onCallsFinished() {
	}

	@Override
	public void onEventFileTransferProgress(int fileTransferId, int progressPct) {
		if (mAdapter != null) {
			mAdapter.updateFileTransferProgress(fileTransferId, progressPct);
		}
	}

	@Override
	protected void createAdapter(Activity activity, List<MessageItem2> items,
	                             BaseChatFragment baseChatFragment) {
		mAdapter = new ChatAdapter(activity, items, baseChatFragment);
	}

	@Override
	protected void setSpecificUIComponents() {
		// Do nothing
	}

	/**
	 * Skipped while the welcome dialog or the file transfer dialog is visible, or while a
	 * SingleChatActivity shows shared content, since && binds tighter than ||. A call button
	 * balloon is added only while its tour preference is false, for a SingleChatActivity whose
	 * action bar holds the call action, when the contact has CallPlus and it is installed.
	 */
	@Override
	protected void showSpecificOobeTour() {
		// Check if the OOBE tour dialog is already shown
		if (DialogManager.isDialogVisible("First time welcome dialog")
				|| mActivity instanceof SingleChatActivity
				&& ((SingleChatActivity) mActivity).isSharedContentVisible()
				|| DialogManager.isDialogVisible("File transfer dialog")) {
			return;
		}

		List<Balloon> balloons = new ArrayList<Balloon>();
		// Check if the call button tour was already done
		if (!PreferencesHelper.getBoolean(mActivity,
		                                  "oobe_call_button_tour", false)
				&& techSwitchController.getCurrentCapabilities() != null) {
			if (techSwitchController.getCurrentCapabilities().hasCallPlus()
					&& AppUtils.isCallPlusInstalled(mActivity)
					) {
				if (mActivity instanceof SingleChatActivity) {
					int index = actionBar.indexOfAction(actionHandler);
					if (index != -1) {
						View anchorView = actionBar.getActionView(index);
						// The "[1]" placeholder in the tooltip is replaced with the contact name.
						String callButtonTooltip =
								mActivity.getString(R.string.oobe_call_action_tooltip).replace(
										"[1]",
										ContactUtils.getContactName(mContactUri));
						balloons.add(new Balloon(mActivity, callButtonTooltip, anchorView, 1,
								"oobe_call_button_tour"));
					}
				}
			}
		}

		// Show the OOBE tour
		if (balloons.size() > 0) {
			addBalloonsToOobeDialog(balloons, true, null);
		} else {
			isRecordingAudio = true;
		}
	}

	@Override
	protected void refreshSpecificUIComponents() {
		// Do nothing
	}

	@Override
	protected void updateEmoticonButtonBackgroundResource(boolean isEmotiKeyboard) {
		// Stickers are offered only when share_sticker is enabled for this fragment's share
		// filter. The icon comes from the theme attribute resolved into typedValue; closing the
		// emoticon keyboard also clears a pending keyboard request.
		if (isEmotiKeyboard) {
			if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
				if (!AppConfig.getInstance().isShareEnabled("share_sticker",
						getShareFilter())) {
					mEmoticonGrid.hideStickers();
				} else {
					mEmoticonGrid.showStickers();
				}
			}
			mActivity.getTheme()
					.resolveAttribute(R.attr.drawableChatKeyboard, typedValue, true);
		} else {
			mActivity.getTheme()
					.resolveAttribute(R.attr.drawableChatEmoticonKeyboard, typedValue, true);
			// Clear the emoticon keyboard request
			emoticonKeyboardRequested = false;
		}
		mEmoticonsButton.setBackgroundResource(typedValue.resourceId);
	}

	@Override
	public void refreshedCapabilities() {
		super.refreshedCapabilities();

		// Check for null fragment activity or null view
		if (mActivity == null || getView() == null || mActivity.isFinishing()) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			// In SMS or MMS mode without the SMS control, the input is disabled and emptied and
			// the keyboard hidden; otherwise, in MMS mode, only the XMS tech type is refreshed.
			@Override
			public void run() {
				// Check if the message type is SMS/MMS and the user does not have the SMS capability
				if (mActivity != null && (messageType.equals("SMS")
						|| messageType.equals("MMS"))
						&& !ControlManager.getInstance().hasSMS() && getView() != null) {
					// Set techType button to not visible
					capabilitiesToggle.setVisibility(View.GONE);
					// Set hint
					messageInput.setHint(mActivity.getString(R.string.chat_send_message_unavailable));
					// Remove text
					messageInput.setText("");
					// Disable message input
					messageInput.setEnabled(false);
					// disable emotions edit text
					getView().findViewById(R.id.btn_chat_emoticons_button).setEnabled(false);
					hideSmsCharCounter();
					// Hide the soft input panel
					InputMethodManager imm = (InputMethodManager) mActivity
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				} else if (messageType.equals("MMS")) {
					updateXmsTechType();
				}
			}
		});
	}

	@Override
	public void refreshedCapabilities(final Capabilities capabilities) {
		// The no-argument refresh runs first; this overload then re-reads the activity and does
		// nothing more for a chat head.
		refreshedCapabilities();

		// Check for null fragment activity or null view
		if ((mActivity = getActivity()) == null || getView() == null
				|| mActivity.isFinishing() || mIsChatHeadLayout) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Check if the contact has CallPlus capability
				boolean callPlus = capabilities.hasCallPlus() && AppUtils.isCallPlusInstalled(
						mActivity) && COMLibApp.comLibInstance().apis().session()
						.getSessionState() == Session.SessionState.REG_STATE_REGISTERED;
				if (mActivity instanceof SingleChatActivity) {
					// Call action type stays 1 for a contact that is not RCSe when CallPlus is
					// usable; RCSe contacts get 1 with CallPlus and 0 without; other contacts
					// without CallPlus get 2. CallPlus counts only with the capability, the app
					// installed and a registered session.
					int type = 1; // Default call action
					if (capabilities.isRCSe()) {
						// Hide invite friend buttons/menu option
						((SingleChatActivity) mActivity).setInviteFriendVisibility(false, false);
						// Remove invite friend option
						((SingleChatActivity) mActivity).removeInviteFriendOption();
						// Remove invite friend status
						if (actionBar != null && actionBar.getCurrentRolloutType()
								== 5) {
							actionBar.hideStatusRollout(false, null, null);
						}
						// Change call action
						type = (callPlus ? 1 : 0);
					} else if (!callPlus) {
						// CallPlus capability is not available
						type = 2;
					}
					// Update call action
					updateCallAction(type);
				}
				// The tour is set only when CallPlus is usable, since the call button balloon
				// depends on it.
				if (callPlus) {
					// CallPlus is available, set the call button tour
					setOobeTour();
				}
			}
		});
	}

	/**
	 * hide chat status
	 */
	protected void hideStatusRollout() {
		// The flag stays true when hideActionBarStatus reports false, and is left unchanged for
		// other host types.
		if (actionBarStatusVisible) { // hide action bar invitation
			if (mActivity instanceof SingleChatActivity) {
				actionBarStatusVisible = !((SingleChatActivity) mActivity).hideActionBarStatus();
			} else if (mActivity instanceof ChatHeadExpandedActivity) {
				actionBarStatusVisible =
						!((ChatHeadExpandedActivity) mActivity).hideActionBarStatus();
			}
		}
	}

	/**
	 * Update contact status
	 */
	public void updateContactStatus() {
		// Update Contact Status
		updateContactStatus(contactCapable, techSwitchController.getCurrentCapabilities());
	}

	@Override
	public void updateContactStatus(final boolean capable,
	                                final Capabilities capabilities) {
		// Check for null fragment activity
		// Check if the contact is capable
		if (mActivity == null || (!capable && !contactCapable)) {
			// contactCapable is sticky: once any call passes true it stays true until onPause
			// resets it, and until then calls with false return here.
			return;
		}
		// Update contact capable
		contactCapable = contactCapable || capable;

		// Update Contact Status
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Check for null fragment activity
				// Check if the contact is blocked
				if (mActivity == null || mIsContactBlocked || techSwitchController == null) {
					return;
				}
				// The chat status is shown in CHAT mode, when IM is available, or when offline
				// chat is allowed; otherwise the SMS-only status is shown.
				if (messageType.equals("CHAT") || techSwitchController.isImAvailable(
						capabilities, true) || techSwitchController.allowChatWhenOfflineEnabled(
						capabilities)) {
					// Resolve actionBarRolloutChatBgColor theme attr
					mActivity.getTheme()
							.resolveAttribute(R.attr.actionBarRolloutChatBgColor, typedValue, true);
					// Without capabilities or with last active disabled, the plain chat-compatible
					// label is shown.
					if (capabilities == null || !PreferencesHelper.isUseLastActiveEnabled()) {
						if (mActivity instanceof SingleChatActivity) {
							((SingleChatActivity) mActivity).updateActionBarStatus(
									mActivity.getString(R.string.chat_status_chat_compatible),
									ContextCompat.getColor(mActivity, typedValue.resourceId), false);
						} else if (mActivity instanceof ChatHeadExpandedActivity) {
							((ChatHeadExpandedActivity) mActivity).updateActionBarStatus(
									mActivity.getString(R.string.chat_status_chat_compatible),
									ContextCompat.getColor(mActivity, typedValue.resourceId), false);
						}
						// This return leaves the runnable early, so the external-action handling
						// at its end runs only on the last-active and SMS-only paths, never when
						// capabilities are null or last active is disabled.
						return;
					} else {
						// Get last active date
						Date lastActiveDate = capabilities.getLastActiveDate();
						if (lastActiveDate == null) {
							if (mActivity instanceof SingleChatActivity) {
								((SingleChatActivity) mActivity).updateActionBarStatus(
										mActivity.getString(R.string.chat_status_chat_compatible),
										ContextCompat.getColor(mActivity, typedValue.resourceId), false);
							} else if (mActivity instanceof ChatHeadExpandedActivity) {
								((ChatHeadExpandedActivity) mActivity).updateActionBarStatus(
										mActivity.getString(R.string.chat_status_chat_compatible),
										ContextCompat.getColor(mActivity, typedValue.resourceId), false);
							}
						} else {
							// Whole minutes between now and the last active time, truncated; the
							// absolute value makes a future date count the same way. For example
							// 45 seconds gives 0 and shows the active label, while 90 seconds
							// gives 1 and shows the formatted time difference.
							int minutesBetweenDate =
									(int) (Math.abs(new Date().getTime() - lastActiveDate.getTime())
											/ DateUtils.MINUTE_IN_MILLIS);
							if (minutesBetweenDate < 1) {
								if (mActivity instanceof SingleChatActivity) {
									((SingleChatActivity) mActivity).updateActionBarStatus(
											mActivity.getString(R.string.chat_status_active),
											ContextCompat.getColor(mActivity,
													typedValue.resourceId), false);
								} else if (mActivity instanceof ChatHeadExpandedActivity) {
									((ChatHeadExpandedActivity) mActivity).updateActionBarStatus(
											mActivity.getString(R.string.chat_status_active),
											ContextCompat.getColor(mActivity,
													typedValue.resourceId), false);
								}
							} else {
								// The time-difference label passes -1 as colour and true as the
								// last flag, unlike the other labels.
								if (mActivity instanceof SingleChatActivity) {
									((SingleChatActivity) mActivity).updateActionBarStatus(
											AppUtils.getFormattedTimeDiff(lastActiveDate), -1, true);
								} else if (mActivity instanceof ChatHeadExpandedActivity) {
									((ChatHeadExpandedActivity) mActivity).updateActionBarStatus(
											AppUtils.getFormattedTimeDiff(lastActiveDate), -1, true);
								}
							}
						}
					}
				} else {
					// Resolve actionBarRolloutSmsBgColor theme attr
					mActivity.getTheme()
							.resolveAttribute(R.attr.actionBarRolloutSmsBgColor, typedValue, true);
					// Update action bar rollout
					String smsOnly = mActivity.getString(R.string.chat_status_sms_only);
					if (mActivity instanceof SingleChatActivity) {
						((SingleChatActivity) mActivity).updateActionBarStatus(smsOnly,
								ContextCompat.getColor(mActivity, typedValue.resourceId),
								false);
					} else if (mActivity instanceof ChatHeadExpandedActivity) {
						((ChatHeadExpandedActivity) mActivity).updateActionBarStatus(smsOnly,
								ContextCompat.getColor(mActivity, typedValue.resourceId),
								false);
					}
				}

				// Check if the activity is finishing
				// Check if the activity intent is invalid
				if (getActivity() != null && !getActivity().isFinishing() &&
						getActivity().getIntent() != null) {
					// Handle external actions
					handleExternalActions(getActivity().getIntent());
				}
			}
		});
	}

	@Override
	protected void updateSendButtonState() {
		setSendButtonAppearance();
	}

	@Override
	protected View.OnClickListener createEmoticonsButtonClickListener(final FontEditText input) {
		return listEmoticonsButtonClickListener(input);
	}

	@Override
	public void updateLocationState(Location location) {
		isEditingText = true;
		if (mAdapter != null) {
			mAdapter.updateOrAddLocation(location, !location.isIncoming());
		}
	}

	/**
	 * Sends the is typing state to the contact
	 *
	 * @param symbols whether the user is typing
	 */
	@Override
	protected void handleIsTyping(boolean symbols) {
		chatSender.sendChatIsTyping(symbols);
	}

	@Override
	protected void clearCachedInformation() {
		// A fresh array replaces the cache instead of clearing the old one.
		stringCache = new SparseArray<>();
	}

	/**
	 * Update the action bar with chats information
	 */
	private void hasDraftForContact() {
		// Nothing is updated without a chat URI and an activity, or for hosts other than the two
		// chat activities.
		if (mContactUri != null && mActivity != null) {
			Contact contact =
					ChatManager.getInstanceInternal().getContactInfo(mContactUri.getUsername());

			if (mActivity instanceof SingleChatActivity) {
				((SingleChatActivity) mActivity).updateActionBarContactInfo(contact);
			} else if (mActivity instanceof ChatHeadExpandedActivity) {
				((ChatHeadExpandedActivity) mActivity).updateActionBarContactInfo(contact);
			}
		}
	}

	@Override
	protected void handleExternalActions(Intent intent) {
		Logger.debug(TAG, "intent=" + intent);
		boolean handledByController = false;
		ChatCapabilityHandler capabilityHandler = getTechSwitchController();
		// Only a tech switch controller in state 5 handles the external actions
		if (capabilityHandler instanceof TechSwitchController
				&& ((TechSwitchController) capabilityHandler).getState() == 5) {
			// Only a TechSwitchController in state 5 reaches here. The vcard handler goes first
			// and, when it takes the intent, clears its action and returns without calling super;
			// the location handler clears the action but still falls through to super.
			keepIntentAction = false;
			// Try with the VCard handler
			if (mVcardController.handleExternalAction(intent, intent.getAction(), mContactUri, messageType)) {
				Logger.debug(TAG, "Intent handled by vcard controller.");
				intent.setAction(null);
				return;
			}
			// Try with the location handler
			if (activityResultHandler.handleExternalAction(intent, intent.getAction(), mActivity,
					this, mContactUri)) {
				Logger.debug(TAG, "Intent handled by location controller.");
				intent.setAction(null);
			}
			handledByController = true;
		}
		// keepIntentAction ends false when the controller branch ran and true otherwise.
		keepIntentAction = !handledByController;
		super.handleExternalActions(intent);
	}

	@Override
	protected void handleForwardNumber(URI number) {
		Logger.debug(TAG, "handleForwardNumber number=" + number);
		// Check if the location controller handles the forward number
		if (activityResultHandler.handleForwardNumber(mActivity, number)) {
			Logger.debug(TAG, "Intent handled by location controller.");
		}
		// super runs whether or not the location controller handled the number.
		super.handleForwardNumber(number);
	}

	@Override
	protected void createSpecificLongClickDialog(
			List<SimpleTextAdapter.ListItem> items, MessageItem2 m) {
		// Create the long click dialog for the given message
		activityResultHandler.handleLongClick(mActivity, this, items, m, mContactUri);
	}

	@Override
	protected IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(
			final FontEditText input) {
		return new IEmoticonSelectedListener() {

			@Override
			public void onSelectEmo(Emoticon emoticon) {
				Logger.debug(TAG, "selected:" + emoticon);
				Editable editable = input.getText();
				String emoticonCode = emoticon.getExpressions()[0];

				// Non-emoji codes get a trailing space, plus a leading one unless the cursor is at
				// the start or right after a space. For example "hi" with the cursor at its end
				// and ":)" gives "hi :) ". Emoji are inserted bare, and only the first expression
				// is used.
				if (!emoticon.isEmoji()) {
					// Add end space
					emoticonCode += " ";
					// Add start space
					if (input.getSelectionStart() != 0 && input.getText().toString()
							.charAt(input.getSelectionStart() - 1)
							!= ' ') {
						emoticonCode = " " + emoticonCode;
					}
				}
				editable.insert(input.getSelectionStart(), emoticonCode);
			}

			// Stickers go through the same path as an activity result with request code 20 and
			// RESULT_OK, carrying the sticker and preview URLs as extras.
			@Override
			public void onSelectSticker(Sticker sticker) {
				// Create intent data
				Intent intent = new Intent();
				intent.putExtra("com.ixvoza.messaging.intent.extra.STICKER", sticker.getUrl());
				intent.putExtra("com.ixvoza.messaging.intent.extra.STICKER_PREVIEW", sticker.getPreviewUrl());

				// Handle activity result
				onActivityResult(20, Activity.RESULT_OK,
						intent);
			}
		};
	}

	@Override
	protected IInputMessageDeleteListener createInputMessageDeleteListener(
			final FontEditText input) {
		return new IInputMessageDeleteListener() {

			@Override
			public void onDelete() {
				Logger.debug(TAG, "inputMessage delete");
				input.handleBackSpaceKeyEvent();
			}

			@Override
			public void onLongPress() {
				// Long press clears the whole input.
				input.setText("");
			}
		};
	}

	@Override
	protected View.OnClickListener composerEmoticonsButtonClickListener(final FontEditText input) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View clickedButton) {
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				input.setFocusableInTouchMode(true);
				input.requestFocus();
				// The grid and the soft keyboard replace each other. During search the grid is not
				// shown and the request is kept in emoticonKeyboardRequested.
				if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
					mEmoticonGrid.setVisibility(View.GONE);
					inputManager.showSoftInput(input, 0);
				} else {
					// Hide the soft input panel
					inputManager.hideSoftInputFromWindow(input.getWindowToken(), 0);
					if (!isSearchActive) {
						mEmoticonGrid.setVisibility(View.VISIBLE);
						input.requestFocus();
						// Update emoticons list
						mEmoticonGrid.updateRecents();
					} else {
						emoticonKeyboardRequested = true;
					}
				}
				updateEmoticonButtonBackgroundResource(mEmoticonGrid.getVisibility() == View.VISIBLE
						|| (isSearchActive && emoticonKeyboardRequested));
				setEmoticonKeyboardSize();
			}
		};
	}

	/**
	 * Sends the list of entries as SMS
	 *
	 * @param entries list of entries to be resent
	 */
	public void sendAsXms(final ArrayList<HistoryEntry> entries) {
		// The mode switches to SMS before the entries are deleted and resent.
		messageType = "SMS";
		List<HistoryID> deletedIds = new ArrayList<>();
		final List<DeletedEntryInfo<Integer, Integer, Boolean>> deletedInfo = new ArrayList<>();
		for (HistoryEntry entry : entries) {
			boolean isPluginMessage = false;
			// check if it's a plugin message
			if (entry.getHistoryId().getEntryType() == 2) {
				// Entries of type 2 carry a FileTransferInfo; each is checked for a plugin
				// transfer and its file registered before the history entries are deleted.
				FileTransferInfo fileTransferInfo =
						(FileTransferInfo) ((HistoryEntryData) entry).getData();
				isPluginMessage =
						PluginFileTransferHelper.isPluginFileTransfer(WmcApplication.getContext(),
								fileTransferInfo);
				// register file
				COMLibApp.comLibInstance().apis().fileManager()
						.registerFile(fileTransferInfo.getFilePath());
			}
			// Collect history id to delete in WCL
			deletedIds.add(
					new HistoryID(entry.getHistoryId().getEntryType(),
							entry.getHistoryId().getEntryId()));
			// Collect information about the deleted entries for web access
			deletedInfo.add(new DeletedEntryInfo<>(
					entry.getHistoryId().getEntryType(),
					entry.getHistoryId().getEntryId(),
					isPluginMessage));
		}
		// delete entry
		COMLibApp.comLibCoreInstance().apis().history()
				.deleteEntriesIds(new HistoryAPI.DeleteHistoryCallback() {
					// Web Access is told of the deletions whatever the result; the resend itself
					// proceeds only when deletion succeeded.
					@Override
					public void onDeleteHistory(boolean result) {
						// Notify messages resent to Web Access after deleting the messages
						WebAccessManager.getInstance()
								.sendMessagesDeletedEvent(deletedInfo, mContactUri);
						// Resend entries as SMS
						resendEntriesAsSms(result, entries);
					}
				}, deletedIds);
	}

	/**
	 * Resend entries as SMS
	 *
	 * @param deleted whether the entries were deleted from the history
	 * @param entries entries to be resent as SMS
	 */
	private void resendEntriesAsSms(final boolean deleted,
	                                final ArrayList<HistoryEntry> entries) {
		// Check for null fragment activity or null view
		if ((mActivity = getActivity()) == null
				|| getView() == null || mActivity.isFinishing()) {
			// The activity is re-read because the delete callback can arrive after the fragment is
			// detached.
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (deleted) {
					// The GSM alphabet popup is shown once after the loop, however many entries
					// failed.
					boolean invalidSmsForGsmAlphabet = false;
					for (HistoryEntry object : entries) {
						// Check if the object is a file transfer
						if (object.getHistoryId().getEntryType()
								== 2) {
							// Check if the file transfer is being played
							AudioPlayer player = AudioPlayerManager.getInstance();
							// A type 2 entry whose audio is playing is stopped before the entry is
							// removed.
							if (player.isPlaying(object.getHistoryId().getEntryId())) {
								// Stop audio playing
								player.stopAudio();
							}
						}
						// Get chat message; an entry that holds none (a file transfer) is sent
						// nothing and only removed from the list below
						Object data = ((HistoryEntryData) object).getData();
						String chatMessageText = data instanceof ChatMessage ? ChatManager.getInstanceInternal()
								.getChatMessageText((ChatMessage) data) : null;
						// Send the chat message
						int result = 3;
						// result starts at 3 and an exception sets the flag; only result 2 keeps
						// the entry and shows the destination popup, every other result, including
						// a failed send, removes it from the list.
						try {
							if (data instanceof ChatMessage)
								result = chatSender.sendTextMessage(chatMessageText,
										ChatMessage.Tech.TECH_XMS, false);
						} catch (RuntimeException e) {
							// In case the message contains invalid characters, this will be
							// handled below
							invalidSmsForGsmAlphabet = true;
						}
						// Determine what to do according to the operation result
						if (result == 2) {
							showInvalidDestinationPopup();
						} else {
							Logger.debug(TAG, "Removing message id*"
									+ object
									.getHistoryId().getEntryId()
									+ " which was sent as SMS.");
							mAdapter.removeEntry(object);
						}
					}

					// Check if the SMS is not GSM alphabet compatible
					if (invalidSmsForGsmAlphabet) {
						// Show the dialog
						CommonDialogs.showInvalidSMSForGsmAlphabetPopup(mActivity);
					}
				}
			}
		});
	}

	@Override
	public void onTechnologyIm(final boolean capable) {
		// Check for null fragment activity or null view
		// Check if the activity is finishing
		if ((mActivity = getActivity()) == null || getView() == null || mActivity.isFinishing()) {
			return;
		}
		// messageType and the controller tech are set on the calling thread; only the layout work
		// is posted to the UI thread.
		messageType = "CHAT";
		techSwitchController.setCurrentTech(ChatMessage.Tech.TECH_IM);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Update contacts capable
				contactCapable = contactCapable || capable;
				// Update joyn technology layouts
				updateJoynTechLayouts();
				showPendingShareDialog();
			}
		});
	}

	@Override
	public void onTechnologyXms(final boolean capable, final boolean tellAFriendSupported,
	                            final boolean tellAFriendInvited) {
		// Check for null fragment activity or null view
		// Check if the activity is finishing
		if ((mActivity = getActivity()) == null || getView() == null || mActivity
				.isFinishing()) {
			return;
		}

		// With fileTransferAllowed set and chatbot SMS fallback off, an XMS switch is turned into
		// an IM switch.
		if (fileTransferAllowed && !ChatbotsSettingsManager.getInstance().hasSmsFallback()) {
			Logger.debug(TAG, "Chat only. SMS Fallback for chatbots is not enabled.");
			onTechnologyIm(capable);
			return;
		}
		techSwitchController.setCurrentTech(ChatMessage.Tech.TECH_XMS);
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Check for null host activity
				if (mActivity == null) {
					return;
				}
				updateXmsTechType();
				Context ctx = mActivity.getApplicationContext();
				// Update contacts capable
				contactCapable = contactCapable || capable;
				// Update XMS technology layouts
				updateXmsTechLayouts();
				if (capable && mActivity instanceof SingleChatActivity) {
					((SingleChatActivity) mActivity)
							.updateTellAFriendStatus(tellAFriendSupported, tellAFriendInvited,
									mConversationList);

				}
				// The SMS link tooltip needs a capable contact, the download link preference, the
				// pause flag set in onPause, and a host that is not a chat head.
				if (capable &&
						PreferencesHelper.getSmsWithDownloadLink(ctx)
						&& PreferencesHelper.getBoolean(ctx,
						"sms_link_pause_chat", false)
						&& !(mActivity instanceof ChatHeadExpandedActivity)) {

					showSmsLinkTooltip(mActivity, true,
							true);
				}

				showPendingShareDialog();
			}
		});
	}


	@Override
	public void allowTechSwitch(final boolean allow) {
		// Check for null fragment activity or null view
		// Check if the activity is finishing
		if ((mActivity = getActivity()) == null || getView() == null || mActivity
				.isFinishing()) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same chatbot rule as onTechnologyXms: the toggle is forced to CHAT and locked
				// and hasRecipientOverride cleared; otherwise both follow allow.
				if (fileTransferAllowed && !ChatbotsSettingsManager.getInstance()
						.hasSmsFallback()) {
					Logger.debug(TAG, "Chat only. SMS Fallback for chatbots is not enabled.");
					hasRecipientOverride = false;
					if (capabilitiesToggle != null) {
						capabilitiesToggle.setTech("CHAT");
						capabilitiesToggle.allowTechSwitch(false);
					}
				} else {
					hasRecipientOverride = allow;
					if (capabilitiesToggle != null) {
						capabilitiesToggle.allowTechSwitch(allow);
					}
				}
			}
		});
	}

	@Override
	public void setHasCapabilities(boolean hasCapabilities) {
		super.setHasCapabilities(hasCapabilities);
	}

	public String getShareFilter() {
		// The same value is used as the share dialog filter in showPendingShareDialog.
		return "SINGLE";
	}

	@Override
	protected void setLayoutJoyn() {
		super.setLayoutJoyn();
		// The layout changes first and the controller tech follows, keeping the two in step.
		techSwitchController.setCurrentTech(ChatMessage.Tech.TECH_IM);
	}

	@Override
	protected void setLayoutXms() {
		super.setLayoutXms();
		techSwitchController.setCurrentTech(ChatMessage.Tech.TECH_XMS);
	}

	//region========Activity result======================================================
	//	========================================================================

	@Override
	protected void activityResult(int requestCode, int resultCode, Intent data) {

	}

	//endregion

	//region========Message/Callback========================================================
	//	========================================================================

	@Override
	public void addChatMessage(final ChatMessage message) {
		isEditingText = true;
		// Outgoing messages re-enable auto-scroll and mark recent emoticons as changed.
		if (!message.getIncoming()) {
			autoScrollEnabled2 = true;
			mEmoticonGrid.setRecentEmoticonsChanged(true);
		}
		if (mAdapter != null) {
			mAdapter.updateOrAddMessage(message);
		}
	}

	@Override
	public void updateChatMessage(final ChatMessage message) {
		if (mAdapter != null) {
			mAdapter.updateOrAddMessage(message);
		}
	}

	@Override
	public void addGroupChatMessage(GroupChatMessage message) {

	}

	@Override
	public void updateGroupChatMessage(GroupChatMessage message) {

	}

	@Override
	public void updateGroupChatInfo(GroupChatInfo info) {

	}

	@Override
	public void setupChat(URI remote) {

	}

	@Override
	public void setupGroupChat(GroupChatInfo info, boolean isCreator) {

	}

	@Override
	public void showTyping(com.dortatra.wcl.URI uri) {
		Contact contact =
				ChatManager.getInstanceInternal().getContactInfo(uri.getUsername());

		// Get contact display name
		String displayName = getUsername(uri);
		// The name falls back from the URI username to the first name, and to the surname when the
		// first name is blank.
		if (contact != null) {
			displayName = contact.getFirstName();
			if (displayName == null || displayName.trim().equals("")) {
				displayName = contact.getSurname();
			}
		}

		showIsTyping(displayName, mActivity.getText(R.string.chat_is_typing).toString());
	}

	@Override
	public void hideTyping(com.dortatra.wcl.URI contact) {
		hideIsTyping();
	}

	@Override
	public void updateParticipantIsTyping(URI remote, URI alias, boolean isTyping) {

	}

	@Override
	public void requestSubject(Set<URI> set) {

	}

	@Override
	public void updateParticipants(GroupChatParticipantsBundle bundle) {

	}

	@Override
	public void onSessionStarted(final PluginSession session) {
		if (mActivity != null) {
			// Work is posted to the UI thread only while there is a host activity; otherwise the
			// event is dropped.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onSessionChanged(session);
				}
			});
		}
	}

	@Override
	public void onSessionChanged(PluginSession session) {
		super.onPluginSessionChanged(session);
	}

	@Override
	public void onModifiedMessageReceived(String sessionId, String objectId, String objectKey,
	                                      String shortText, String fullText, String format,
	                                      Integer type, String providerId, String pluginPackage,
	                                      String mimeType, Bundle extras) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Notify adapter
					if (mAdapter != null) {
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void remoteViews(String sessionId, String objectId, RemoteViews remoteViews) {
		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAdapter != null) {
						Logger.debug(TAG, "remoteViews | refresh chat");
						mAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	@Override
	public void objectReceived(String sessionId, String objectId, String objectKey) {
		if (mAdapter != null) {
			Logger.debug(TAG, "objectReceived | refresh chat");
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void createObject(String sessionId, String objectId, String objectKey,
	                         String shortText, String fullText, String format) {
		// The plugin message is sent first, then the list is refreshed and the initial session
		// state processed.
		super.sendPluginMessage(mContactUri, sessionId, objectId, objectKey, shortText, fullText,
				format);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		if (mPluginController != null) {
			mPluginController.processInitialSessionState();
		}
	}

	@Override
	public void remoteSessionViews(String objectId, String objectKey, RemoteViews remoteViews,
	                               String remoteViewsId) {
		super.pluginRemoteSessionViews(objectId, objectKey, remoteViews, remoteViewsId);
	}

	/**
	 * Shows the share dialog if a share was requested
	 */
	private void showPendingShareDialog() {
		// The pending flag is cleared before the dialog is created, so the share dialog opens once
		// per request; the intent's share extra is set false as well.
		if (pendingShare) {
			emptySpaceClicked();
			hideShareLoadingDialog();
			pendingShare = false;
			getFileTransferController().createShareDialog("SINGLE",
					((BaseChatActivity) mActivity).getDismissAction());
			hideEmoticonGrid(false);
			if (mActivity != null && mActivity.getIntent() != null) {
				mActivity.getIntent().putExtra("com.ixvoza.messaging.intent.extra.EXTRA_SHARE", false);
			}
		}
	}

	@Override
	public void noSessionsAvailable() {
		super.pluginNoSessionsAvailable();
	}

	//endregion

	/**
	 * Informs the user when the contact is offline but chatting while offline is allowed
	 */
	private void flushPendingMessages() {
		// Check for null host activity
		// Check for null current capabilities
		if (mActivity == null || techSwitchController.getCurrentCapabilities() == null) {
			return;
		}
		// The offline toast shows only when IM is not available but chatting while offline is
		// allowed.
		boolean messagesAvailable =
				techSwitchController.isImAvailable(techSwitchController.getCurrentCapabilities(),
						true);
		boolean allowChatOffline =
				techSwitchController.allowChatWhenOfflineEnabled(
						techSwitchController.getCurrentCapabilities());
		if (!messagesAvailable && allowChatOffline) {
			Toast.makeText(mActivity,
					getString(R.string.chat_participant_offline_message_allow_chat), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows the status check animation in the action bar subtitle
	 */
	private void sendPendingDraft() {
		// Check for null host activity
		// Check for null actionBar
		if (mActivity == null || actionBar == null) {
			return;
		}

		// The subtitle text is cleared so only the animation shows; it starts only when the
		// drawable resolved.
		actionBar.setSubtitle("");
		AnimationDrawable checkWaitAnimation = (AnimationDrawable) ContextCompat.getDrawable(
				mActivity, R.drawable.vf_check_status_animation);
		actionBar.setSubtitleDrawable(checkWaitAnimation);

		// Start animating
		if (checkWaitAnimation != null) {
			checkWaitAnimation.start();
		}
	}

	@Override
	public void updateOrAddInCallSharing(HistoryEntry entry) {
		addEntry(entry);
	}

	@Override
	public void updateOrAddCallUnanswered(HistoryEntry entry) {
		addEntry(entry);
	}

	/**
	 * Add entry
	 *
	 * @param entry entry
	 */
	public void addEntry(HistoryEntry entry) {
		isEditingText = true;
		if (mAdapter != null) {
			mAdapter.updateOrAddEntry(entry, false);
		}
	}

	/**
	 * Toggles the mode: SMS or MMS moves to IM after the offline notice, anything else moves to
	 * XMS followed by the KitKat tooltip.
	 */
	@Override
	public void onTechSwitchAction() {
		// Check if the status rollout should be hidden
		hideStatusRollout();
		// Check if the technology mode will change to IM or XMS
		if (messageType.equals("SMS")
				|| messageType.equals("MMS")) {
			// Inform the user if needed
			flushPendingMessages();
			// Update the layout to Joyn technology mode
			setLayoutJoyn();
		} else {
			// Update the layout to Xms technology mode
			setLayoutXms();
			// Show kit kat warning tooltip if needed
			showKitKatWarningTooltip();
		}
	}

	public ChatCapabilityHandler getTechSwitchController() {
		return techSwitchController;
	}

	/*
	 * This screen shows no plugin rollout of its own; the base asks for its state when the
	 * keyboard and the rollout share the screen.
	 */
	protected void hideExpandedRollout() {
		// No plugin rollout to collapse.
	}

	protected int getPluginRolloutHeight() {
		return 0;
	}

	protected void updatePluginRolloutLayout(boolean isKeyboardVisible) {
		// No plugin rollout to lay out.
	}
}
