package com.calmetra.wmc.chats.controllers;

import android.os.Handler;

import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.ChatAPI;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.tellafriend.TellAFriendCallback;
import com.calmetra.wmc.tellafriend.TellAFriendManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Per-contact state machine that chooses between IM and XMS. Normal flow is IDLE,
 * LOADING_MESSAGES, INITIAL_CAPABILITIES_CHECK, CHECKING_TELLAFRIEND_STATUS, CONFIGURED. While
 * configured, a message timeout goes through CHECKING_CAPABILITIES and back to CONFIGURED.
 */
public class TechSwitchController extends CapabilitiesController implements
		TellAFriendCallback.FetchTellAFriendStatusCallback, ChatAPI.EventMessageUpdatedCallback,
		ChatAPI.EventMessageAddedCallback, ISpecificCapabilitiesListener{
	
	protected String TAG = "TechSwitchController";
	
	/**
	 * Tech switch controller possible states
	 */
	private enum TechSwitchControllerState {
		TECH_SWITCH_CONTROLLER_STATE_IDLE,											// Initial state or paused
		TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES,								// Loading undelivered messages
		TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK,					// Loading capabilities
		TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES,							// Receiving capabilities
		TECH_SWITCH_CONTROLLER_STATE_CHECKING_TELLAFRIEND_STATUS,					// Receiving tellafriend status
		TECH_SWITCH_CONTROLLER_STATE_CONFIGURED										// Configured
	}
	
	/**
	 * Tech switch controller state
	 */
	private TechSwitchControllerState mState;
	
	/**
	 * Tech switch view interface
	 */
	private TechSwitchControllerCallback mView;
	
	/**
	 * URI of contact to be chatted to
	 */
	private URI mContactUri;
	
	/**
	 * Current tech
	 */
	private ChatMessage.Tech mCurrentTech;
	
	/**
	 * Undelivered messages
	 */
	private HashMap<Integer, ChatMessage> mUndeliveredMessages;
	
	/**
	 * Unhandled message list
	 */
	private LinkedList<ChatMessage> mUnhandledMessageUpdates;
	
	/**
	 * tellafriend capability
	 */
	private boolean mCanBeInvited;
	
	/**
	 * tellafriend capability
	 */
	private boolean mAlreadyInvited;

	/**
	 * Forces the xms tech even when im is available
	 */
	private boolean mForceSms = false;
	
	/**
	 * Capabilities validity
	 */
	private int mCapValidity;

	/**
	 * Message timeout duration
	 */
	private int mTimeoutDuration;
	
	/**
	 * Message timeout task handler
	 */
	private Handler mTimeoutHandler;
	
	/**
	 * Message timeout task
	 */
	private Runnable mTimeoutTask;

	/**
	 * Timeout task scheduling control variable
	 */
	private boolean mTimeoutTaskRunning;

	/**
	 * The current capabilites
	 */
	private Capabilities mCurrentCapabilities;

	/**
	 * Constructor
	 * 
	 * @param listener
	 *            TechSwitchControllerCallback implementation
	 * @param contact_uri
	 *            Contact uri
	 */
	public TechSwitchController(TechSwitchControllerCallback listener, URI contact_uri) {
		super(listener);

		mView = listener;
		mContactUri = contact_uri;
		mCanBeInvited = false;
		mAlreadyInvited = false;
		mState = TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE;
		mCurrentTech = ChatMessage.Tech.TECH_XMS;
		mUndeliveredMessages = new HashMap<>();
		mUnhandledMessageUpdates = new LinkedList<>();
		// The configured value is in seconds and is stored in milliseconds, e.g. 300 becomes
		// 300000. Zero or less disables the expiry check in LOADING_MESSAGES.
		mCapValidity = ConfigurationCache.INSTANCE.getMsgCapValidity() * 1000;
		// Seconds; converted to milliseconds only when the timeout task is posted.
		mTimeoutDuration = ChatManager.getInstanceInternal().getServiceProviderTimeout();

		// Timeout task configuration
		mTimeoutHandler = new Handler();
		mTimeoutTaskRunning = false;
		// Only acts in CONFIGURED, where it forces a capabilities refresh. In any other state it
		// just clears the running flag so the next update can schedule again.
		mTimeoutTask = new Runnable() {
			@Override
			public synchronized void run() {
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Executing timeout task.");

				if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED) {
					switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES);
				}

				mTimeoutTaskRunning = false;
			}
		};
	}

	/**
	 * Create the tech switch controller
	 */
	public void create() {

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onCreate");

		// Configure initial state
		switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE);
	}

	/**
	 * Resume the tech switch controller
	 */
	public void resume(boolean forceSms) {
        super.resume(mContactUri, ResumeAction.RESUME_ACTION_SUBSCRIBE_ONLY);
		// Set before the state switch, because entering LOADING_MESSAGES makes a forced tech
		// choice that reads this flag.
		mForceSms = forceSms;
		
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onResume");

		// Change to the loading messages state
		switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES);
	}

	/**
	 * Pause the tech switch controller
	 */
	@Override
	public void pause() {
		super.pause();

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onPause");

		// Revert to idle state
		switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE);
	}

	/**
	 * Force a tech to be used
	 * @param tech Tech
	 */
	synchronized public void setCurrentTech(ChatMessage.Tech tech) {
		// Later capabilities updates, incoming messages or a pause may overwrite this.
		mCurrentTech = tech;
	}

    /**
	 * Change the control state
	 * 
	 * @param new_state
	 *            New state
	 */
	private synchronized void switchState(TechSwitchControllerState new_state) {
		
		// The new state is stored before the comparison. A repeated request leaves the state as it
		// is and skips the entry actions below, so they run only on a real change.
		TechSwitchControllerState old_state = mState;
		mState = new_state;
		if (new_state == old_state) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, 
					"Switch state ignored. Already on target state.");
			return;
		}

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, 
			"Switch state called - previousState=" + old_state + "; " + 
			"newState=" + new_state + ";");

		// Executing state change
		switch (mState) {
			
			// ---------------------------------------------------------------
			//     Tech switch controller: Idle state
			// ---------------------------------------------------------------

			case TECH_SWITCH_CONTROLLER_STATE_IDLE:
				// Entering IDLE drops the subscriptions, pending tracking, timer and tell-a-friend
				// status, so a later resume starts from the constructor defaults.
				ChatAPI.unsubscribeFilteredEventMessageAdded(TechSwitchController.this);
				ChatAPI.unsubscribeFilteredEventMessageUpdated(TechSwitchController.this);
				mCurrentTech = ChatMessage.Tech.TECH_XMS;
				mUndeliveredMessages.clear();
				mUnhandledMessageUpdates.clear();
				mTimeoutHandler.removeCallbacks(mTimeoutTask);
				mTimeoutTaskRunning = false;
				mCanBeInvited = false;
				mAlreadyInvited = false;
				break;
				
			// ---------------------------------------------------------------
			//     Tech switch controller: Loading messages state
			// ---------------------------------------------------------------

			case TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES:
				// Load cached capabilities
				mCurrentCapabilities = CapabilitiesManager.getInstance().retrieveCapabilities(
						mContactUri.getUsername(), false, null);

				//check capabilities validity
				if(mCurrentCapabilities != null && mCapValidity > 0)
				{
					// Age of the cached capabilities in milliseconds. For example, an update
					// 400000 ms ago with a validity of 300000 counts as expired and is treated as
					// no capabilities, which means XMS only.
					long userCapabilitiesValidity = new Date().getTime() - mCurrentCapabilities.getLastUpdate().getTime();
					if(userCapabilitiesValidity > mCapValidity) {  // expired
						ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Empty or expired capabilities detected");
						mCurrentCapabilities = null;
					}
				}
				
				// Update capabilities to calculate the initial tech
				updateTechnology(mCurrentCapabilities, true, false);

				// Configure the contact's messages filters
				ChatAPI.subscribeFilteredEventMessageAdded(TechSwitchController.this, mContactUri);
				ChatAPI.subscribeFilteredEventMessageUpdated(TechSwitchController.this, mContactUri);
				
				// Load undelivered messages
				loadUndeliveredMessages();
				break;
				
			// ---------------------------------------------------------------
			//     Tech switch controller: Initial capabilities check state
			// ---------------------------------------------------------------

			case TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK:
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"Undelivered messages count=" + mUndeliveredMessages.size() + ";");

				// Request capabilities
				CapabilitiesManager.getInstance().fetchCapabilities(mContactUri, this, 
						CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_CHAT_START);
					
				break;

			// ---------------------------------------------------------------
			//     Tech switch controller: Checking capabilities state
			// ---------------------------------------------------------------

			case TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES:
				// Request capabilities
				CapabilitiesManager.getInstance().fetchCapabilities(
						mContactUri, this, true, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
				break;

			// ---------------------------------------------------------------
			//     Tech Switch Controller: Checking tellafriend status state
			// ---------------------------------------------------------------

			case TECH_SWITCH_CONTROLLER_STATE_CHECKING_TELLAFRIEND_STATUS:

				TellAFriendManager.getInstance().fetchTellAFriendStatus(mContactUri.getUsername(), mCurrentCapabilities, this);

				break;

			// ---------------------------------------------------------------
			//     Tech switch controller: Configured state
			// ---------------------------------------------------------------

			case TECH_SWITCH_CONTROLLER_STATE_CONFIGURED:
				// Only the pass that follows the tell-a-friend status forces the tech choice and
				// handles pending messages. Returns from CHECKING_CAPABILITIES can only drop IM to
				// XMS.
				boolean forceTech = old_state == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CHECKING_TELLAFRIEND_STATUS;
				updateTechnology(mCurrentCapabilities, forceTech, forceTech);
				if (forceTech)
					processUndeliveredMessages(mCurrentCapabilities);
				break;
		}
	}

	/**
	 * Load persisted undelivered messages
	 */
	private void loadUndeliveredMessages() {
		ChatAPI.loadUndeliveredMessages(new ChatAPI.UndeliveredMessagesLoadedCallback() {
			@Override
			public synchronized void onUndeliveredMessagesLoaded(List<ChatMessage> chatMessages) {
				if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE)
					return;
				for (ChatMessage m : chatMessages) {
					if (isPendingMessage(m))
						mUndeliveredMessages.put(m.getId(), m);
				}

				// Checking unhandled messages
				for(ChatMessage m : mUnhandledMessageUpdates){
					if(isPendingMessage(m))
						mUndeliveredMessages.put(m.getId(), m);
					else
						mUndeliveredMessages.remove(m.getId());
				}

				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
						"Finished loading undelivered messages. Undelivered messages count=" + 
						mUndeliveredMessages.size() + ";");

				// The capabilities fetch starts only after loading completes, so the log in the
				// next state shows the full pending set.
				switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK);
			}
		}, mContactUri);
	}
	
	/**
	 * Update the tech to be used, based on controller state and capabilities
	 * @param force Force tech update, given capabilities
	 * @param first Flag to represent the first caps are retrieved
	 * @param capabilities Reference capabilities
	 */
	synchronized private void updateTechnology(Capabilities capabilities, boolean force, boolean first) {
		// Null capabilities always mean XMS and leave the switch permission untouched. With force,
		// IM is chosen when available (chat-to-offline counts) and mForceSms is off. Without
		// force, the tech can only drop from IM to XMS, never rise to IM.
		mView.updateContactStatus(first, capabilities);
		
		if (capabilities == null) {
			
			// No capabilities, only xms option is allowed
			mView.onTechnologyXms(first, mCanBeInvited, mAlreadyInvited);
			mCurrentTech = ChatMessage.Tech.TECH_XMS;
		} else {
			
			// Verifies if im is available for the current contact
			boolean isImAvailable = isImAvailable(capabilities, true);
			boolean allowChatWhenOffline = allowChatWhenOfflineEnabled(capabilities);
			
			// It is only possible to change tech if im is available or if the offline option is available
			mView.allowTechSwitch(isImAvailable || allowChatWhenOffline);
			mView.setHasCapabilities(isImAvailable);
			
			if (force) {
				
				// Check feasibility of using im tech
				if (isImAvailable && !mForceSms) {
					mView.onTechnologyIm(first);
					mCurrentTech = ChatMessage.Tech.TECH_IM;
				} else {
					// IM is not available so forces xms
					mView.onTechnologyXms(first, mCanBeInvited, mAlreadyInvited);
					mCurrentTech = ChatMessage.Tech.TECH_XMS;
				}
			} else {
				
				// Cancel any current im tech
				if (mCurrentTech == ChatMessage.Tech.TECH_IM && !isImAvailable) {
					mView.onTechnologyXms(first, mCanBeInvited, mAlreadyInvited);
					mCurrentTech = ChatMessage.Tech.TECH_XMS;
				}
			}
		}
    }
	
	/**
	 * Process the current undelivered messages
	 * @param capabilities Reference capabilities
	 */
	public void processUndeliveredMessages(Capabilities capabilities) {
		// Here only online IM counts; chat-to-offline does not. Otherwise the contact's pending
		// warnings are ignored so no timeout warning is raised. An empty map only logs.
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
				"Processing undelivered messages. Undelivered messages count=" + 
				mUndeliveredMessages.size() + ";");

		if (mUndeliveredMessages.isEmpty()) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "No timed-out messages to be sent.");
		} else if (isImAvailable(capabilities, false)) {
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"Current tech set to im. Pending messages will be sent automatically.");
		} else {
			// IM is not available, ignore the timeout warning of the current pending messages
			ChatAPI.ignoreWarning(mContactUri);
		}
	}
	
	// ---------------------------------------------------------------
	//     Tellafriend status fetch interface implementation
	// ---------------------------------------------------------------
	
    @Override
    public void onFetchTellAFriendStatusCallback(String msisdn, boolean canBeInvited, boolean alreadyInvited) {
    	
    	// Ignored while idle. Coming from CHECKING_TELLAFRIEND_STATUS, the switch to CONFIGURED
    	// makes the forced tech choice with these invite flags.
    	if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE)
    		return;
    	mCanBeInvited = canBeInvited;
    	mAlreadyInvited = alreadyInvited;
    	
    	switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED);
    }
	
	// ---------------------------------------------------------------
	//     Chat database callbacks
	// ---------------------------------------------------------------

	@Override
	public synchronized void onEventMessageAdded(ChatMessage msg) {

		if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE) {
			
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"Controller is idle. Message added event ignored.");
		} else {
			
			// Track the pending state of the new message
			onEventMessageUpdated(msg);

			// The update path above runs first, so a new outgoing IM is tracked as pending or
			// queued while loading. An incoming message in another tech, while configured, moves
			// to that tech and always allows switching.
			if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED &&
				msg.getIncoming() &&
				msg.getTech() != mCurrentTech) {

				// A returned value is used at once. The listener applies a later result and
				// refreshes only the contact status, not the tech.
				Capabilities capabilities =
					CapabilitiesManager.getInstance().retrieveCapabilities(mContactUri.getUsername(), true, new ISpecificCapabilitiesListener() {
						@Override
						public void onCapabilitiesUpdate(Capabilities capabilities) {
							mCurrentCapabilities = capabilities;
							mView.updateContactStatus(false, mCurrentCapabilities);
						}
					});

				// The tech changes automatically to the current message tech since the user has received a message from that tech
				if(capabilities != null) {
					mCurrentCapabilities = capabilities;
					mView.updateContactStatus(false, mCurrentCapabilities);
				}

				mView.allowTechSwitch(true);

				if (msg.getTech() == ChatMessage.Tech.TECH_IM) {

					mView.onTechnologyIm(false);
					mCurrentTech = ChatMessage.Tech.TECH_IM;
				} else {

					mView.onTechnologyXms(false, mCanBeInvited, mAlreadyInvited);
					mCurrentTech = ChatMessage.Tech.TECH_XMS;
				}
			}
		}
	}

	@Override
	public synchronized void onEventMessageUpdated(ChatMessage msg) {

		// Process database message update

		if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_IDLE) {

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"Controller is idle. Message updated event ignored.");
		} else if (mState == TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_LOADING_MESSAGES) {
			
			// Queuing unhandled message updates until the current initial messages load operation is complete
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, 
					"Unhandled message update queued. Unhandled messages count=" + 
							mUnhandledMessageUpdates.size() + ";");
			// Applied in arrival order once the undelivered messages finish loading.
			mUnhandledMessageUpdates.add(msg);
		} else {

			// Checking if message is a pending message
			if (isPendingMessage(msg)) {

				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
						"Undelivered message added: " + 
						"Id=" + msg.getId() + "; " +
						"State=" + msg.getState() + "; " +
						"Tech=" + msg.getTech());
				// Keyed by message id, so repeated updates replace the entry instead of adding
				// another.
				mUndeliveredMessages.put(msg.getId(), msg);
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
						"Undelivered messages count=" + mUndeliveredMessages.size() + ";");
			} else if (mUndeliveredMessages.containsKey(msg.getId())) {

				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
					"Undelivered message removed: " +
					"Id=" + msg.getId() + "; " +
					"State=" + msg.getState() + "; " +
					"Tech=" + msg.getTech());
				mUndeliveredMessages.remove(msg.getId());
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, 
						"Undelivered messages count=" + mUndeliveredMessages.size() + ";");
			}

			// Refreshing timeout task according to the current undelivered messages
			refreshTimeoutTask();
		}
	}
	
	/**
	 * Disables the timeout exceeded warning of the current pending messages
	 */
	synchronized private void disablePendingMessagesWarning()
	{
		mUndeliveredMessages.clear();
		ChatAPI.ignoreWarning(mContactUri);

		ReportManagerAPI
				.log(LogLevel.LL_DEBUG, TAG, 
						"Disabled warning for current pending messages. Undelivered messages count=" + 
						mUndeliveredMessages.size() + ";");
	}

	// ---------------------------------------------------------------
	//     Capabilities callback
	// ---------------------------------------------------------------

	@Override
	public synchronized void onCapabilitiesUpdate(Capabilities capabilities) {

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
			"Capabilities update - " +
			"currentState=" + mState + "; " +
			"capabilities=" + capabilities + ";");

		// Only the three states below react. In IDLE, LOADING_MESSAGES and
		// CHECKING_TELLAFRIEND_STATUS the update only reaches the superclass.
		switch (mState) {
			case TECH_SWITCH_CONTROLLER_STATE_INITIAL_CAPABILITIES_CHECK:
				mCurrentCapabilities = capabilities;
				
				switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CHECKING_TELLAFRIEND_STATUS);
				break;
			case TECH_SWITCH_CONTROLLER_STATE_CHECKING_CAPABILITIES:
				mCurrentCapabilities = capabilities;
				
				switchState(TechSwitchControllerState.TECH_SWITCH_CONTROLLER_STATE_CONFIGURED);
				break;
			case TECH_SWITCH_CONTROLLER_STATE_CONFIGURED:
				
				// While configured, an update can enable switching but never disables it or
				// changes the tech. forceGuiUpdate is always true here.
				mCurrentCapabilities = capabilities;
				boolean isImAvailable = isImAvailable(capabilities, true);
				if(isImAvailable) {
					mView.allowTechSwitch(isImAvailable);
					mView.setHasCapabilities(isImAvailable);
				}
				mView.updateContactStatus(true, capabilities);
				break;
		}
		
		super.onCapabilitiesUpdate(capabilities);
	}

	synchronized public Capabilities getCurrentCapabilities()
	{
		return mCurrentCapabilities;
	}
	
	/**
	 * Refresh the current message timeout task.
	 * The task is stopped only when all the undelivered messages change
	 * to a state different from PENDING. If there are no running tasks
	 * a new one is started.
	 */
	synchronized private void refreshTimeoutTask() {

		// At most one task is posted, because the flag blocks reposting. The delay counts from the
		// update that scheduled it, not from the latest one. The task is stopped early only when
		// no message is pending.
		if (mUndeliveredMessages.isEmpty() && mTimeoutTaskRunning) {
			// No more messages in pending state. Stopping current task.

			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "No more pending messages. Stopping timeout task.");
			mTimeoutHandler.removeCallbacks(mTimeoutTask);
			mTimeoutTaskRunning = false;
		} else if (!mTimeoutTaskRunning) {
			// Scheduling new timeout task
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
				"Scheduling timeout task. timeout=" + mTimeoutDuration + " sec;");

			mTimeoutTaskRunning = true;
			// Seconds to milliseconds, e.g. 30 becomes 30000.
			mTimeoutHandler.postDelayed(mTimeoutTask, mTimeoutDuration * 1000);
		}
	}
	
	/**
	 * Returns the list of pending im entries
	 * @return List of entries
	 */
	synchronized private ArrayList<Entry> getPendingEntries() {

		// A new list is built on every call. Its order follows HashMap iteration, not message
		// order.
		ArrayList<Entry> entries = new ArrayList<>();

		for (ChatMessage m : mUndeliveredMessages.values()) {
			entries.add(new ChatMessageEntry(m));
		}

		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, 
			"Pending im entries count=" + entries.size() + ";");

		return entries;
	}

	/**
	 * True if message is an outgoing im message that is not yet delivered,
	 * displayed or failed and whose timeout warning is not ignored
	 */
	private boolean isPendingMessage(ChatMessage chatMessage) {
		return chatMessage != null &&
			   chatMessage.getTech() == ChatMessage.Tech.TECH_IM &&
			   !chatMessage.getIncoming() &&
			   chatMessage.getTimeoutState() != ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE &&
			   chatMessage.getState() != ChatMessage.State.STATE_DELIVERED &&
			   chatMessage.getState() != ChatMessage.State.STATE_DISPLAYED &&
			   chatMessage.getState() != ChatMessage.State.STATE_FAILED;
	}

	/** 
     * Checks if IM is available for the specified capabilities
     */
	public static boolean isImAvailable(Capabilities capabilities, boolean isChatToOfflineConsideration) {
		boolean indicateImAvailable = false;
		// When not registered, IM is never available, whatever the capabilities say.
		if (capabilities != null && ControlManager.getInstance().isRegistered()) {
			
			boolean imOnlineAvailable = capabilities.isOnline() && capabilities.hasIm();
			
			boolean chatToOfflineAvailable = capabilities.isRCSe() && ConfigurationCache.INSTANCE.isChatToOfflineAvailable();
			
			// With the flag set, an RCSe contact also counts when the configuration allows chat to
			// offline. Without it, only an online contact with IM counts.
			indicateImAvailable = isChatToOfflineConsideration ? 
					(imOnlineAvailable || chatToOfflineAvailable) : imOnlineAvailable;
		}
		
		return indicateImAvailable;
	}
	
	/** 
     * Checks if chat When offline is available for the specified capabilities
     */
	public static boolean allowChatWhenOfflineEnabled(Capabilities capabilities) {
		// Uses a different configuration switch from the chat-to-offline one read in
		// isImAvailable.
		return capabilities != null && ControlManager.getInstance().isRegistered() && capabilities.isRCSe()
				&& ConfigurationCache.INSTANCE.allowChatWhenOfflineEnabled();
	}
}
