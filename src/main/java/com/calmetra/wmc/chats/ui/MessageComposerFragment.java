package com.calmetra.wmc.chats.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessage.Tech;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryMostUsedContactsFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.Session.SessionState;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.blacklist.BlackListManager;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.blacklist.ContactBlockHelper;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesController;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.capabilities.cb.ISpecificCapabilitiesListener;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ChatUtils.TECH_TYPE;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.ComposerEditText;
import com.calmetra.wmc.components.DelayedTextWatcher;
import com.calmetra.wmc.components.Emoticon;
import com.calmetra.wmc.components.FontEditText;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.components.IEmoticonSelectedListener;
import com.calmetra.wmc.components.IInputMessageDeleteListener;
import com.calmetra.wmc.components.ITextWatcherListener;
import com.calmetra.wmc.components.Sticker;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.contacts.ContactValues.ContactsListFilter;
import com.calmetra.wmc.contacts.ContactValues.ContactsListMode;
import com.calmetra.wmc.contacts.ContactsController;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.contacts.b.ContactItem;
import java.util.Collections;
import android.text.style.ForegroundColorSpan;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactUtils.ContactNameOrder;
import com.ixvoza.common_library.contacts.entities.ContactSearchResult;
import com.calmetra.wmc.chats.ui.ContactSearchPreviewAdapter.ContactSearchEntry;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.oobe.OverlayedOobeTourDialog;
import com.calmetra.wmc.plugin.PluginSessionInfo;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Message Composer Fragment
 */
public class MessageComposerFragment extends BaseChatFragment implements SessionAPI.EventRegistrationCallback {

   /**
    * Bundle keys written by saveInstance and read back by restoreInstance. The composer type is
    * stored as its enum ordinal, so reordering the ComposerType constants would change what an
    * already saved bundle restores to.
    */
   private final static String COMPOSER_TYPE = "COMPOSER_TYPE";
   private static final String RECIPIENTS = "RECIPIENTS";
   private static final String TOPIC = "TOPIC";
   /**
    * Duration in milliseconds of the 45 degree rotation that turns the add-contact button into a
    * remove button and back in checkSelectedChips.
    */
   private static final long ROTATION_DURATION = 300;

   /**
    * NEW_MESSAGE or NEW_GROUP_CHAT; it selects the layout, the picker, the chip colours and the
    * send path. It is read from the activity in setSpecificUIComponents and overwritten by
    * restoreInstance.
    */
   private MessageComposerActivity.ComposerType mComposerType;

   // Recipients and topic
   private ComposerEditText mRecipientsEditText;
   /**
    * Group chat topic field. Its text always starts with the label mTopicSpanText plus spaces,
    * drawn as an image span, and getTopic strips that prefix to get the user's topic.
    */
   private ComposerEditText mTopicEditText;

   /**
    * Message body field; InputTextChangeObserver replaces the base class text observer on it.
    */
   private FontEditText mInputMessageEditText;
   /**
    * Last posted checkCapabilities task. TextChangeObserver removes it before posting a new one,
    * so a burst of edits in the recipients field leads to a single capabilities check.
    */
   private Runnable mCheckingCapabilitiesRunnable;
   /**
    * Self-reposting task that redraws the single recipient chip with the next frame of the
    * checking animation; a new chip drawing removes the previous task before starting its own.
    */
   private Runnable mCheckingCapabilitiesAnimationRunnable;
   /**
    * Frame shown by the checking animation; it advances by one per redraw and wraps back to 0
    * after the last frame.
    */
   private int mCurrentCapabilitiesAnimationFrameIndex;
   // Search
   private DelayedTextWatcher mSearchTextWatcher;
   /**
    * Container of the contact search preview; it is looked up on the activity, not on the fragment
    * view.
    */
   private View mPreviewContainer;
   private TextView mPreviewSearchResultsNumber;
   private ListView mPreviewSearchList;
   /**
    * Search results adapter; setPreviewListAdapter swaps it with the most-contacted adapter on the
    * same ListView.
    */
   private ContactSearchPreviewAdapter mPreviewSearchListAdapter;
   /**
    * Most-contacted adapter, shown while nothing is typed after the last recipient.
    */
   private MostContactedPreviewAdapter mMostContactedListAdapter;
   private View mPreviewSearchListBottomDivider;
   private View mPreviewSearchListTopDivider;
   /**
    * Background search in progress, if any. setSearchFilter cancels it before starting a new one,
    * and switching to the most-contacted adapter cancels it too.
    */
   private SearchContactsThread mSearchContactsThread;
   private TextView mNoSearchResultsFound;
   // Observers
   private TextChangeObserver mRecipientsObserver;
   /**
    * Watcher for the message field, created in setSpecificUIComponents and removed in onDestroy.
    */
   private InputTextChangeObserver mInputTextObserver;
   /**
    * Only created for group chats, so it stays null in NEW_MESSAGE mode; onDestroy checks for
    * that.
    */
   private TopicTextChangeObserver mTopicObserver;
   // Topic emoticons button
   private ImageView mTopicEmoButton;
   // Add/remove contact button
   private boolean mAddButton = true;
   // Layout xms/joyn
   private ChatMessage.Tech mLastTech = Tech.TECH_NONE;
   /**
    * Wrapper of the composer views; setSearchFilter does nothing while it is still null.
    */
   private LinearLayout mComposerWrapper;
   /**
    * Clickable tech-switch area; it only gets a click listener while the capability result allows
    * switching between IM and SMS.
    */
   private RelativeLayout mTechTypeContainer;
   private ImageView mTechTypeCorner;
   /**
    * Banner under the recipients that shows contact status, SMS or broadcast hints; it slides in
    * and out through the animate*StatusIndicator methods.
    */
   private TextView mStatusIndicatorTextView;

   // Network connection
   private boolean mGroupChatNetworkConnectionAvailable = true;
   /**
    * Registered in subscribeNetworkChanges and set back to null in unsubscribeNetworkChanges, so a
    * non-null value means it is currently registered.
    */
   private BroadcastReceiver mNetworkConnectionChangeBroadcastReceiver;
   /**
    * Last session registration state; the IM layout is chosen only while it is
    * REG_STATE_REGISTERED.
    */
   private Session.SessionState mCurrentState;
   /**
    * True from subscribing to a contact's capabilities until the result arrives or the user types
    * or the banner animates. While true, with one chip and SMS/MMS tech, chips are drawn with the
    * animated checking icon.
    */
   private boolean mCheckingCapabilitiesAnimation;

   /**
    * Tracks whether the banner is shown, so repeated show or hide calls do not replay the slide
    * animation.
    */
   private boolean mStatusRolloutIsShowing = false;

   /**
    * Filled asynchronously by updateMostContactedContacts. While it is still null,
    * getMostContactsFiltered returns an empty list and the preview stays hidden.
    */
   private List<Contact> mMostContactedContacts = null;
   private ContactsController mMostContactedContactsController;
   /**
    * Topic label text. Group chats set it from a string resource and setSpecificUIComponents then
    * appends one space to it.
    */
   private String mTopicSpanText;
   /**
    * Recipients text saved by saveInstance; applied to the field only when setSpecificUIComponents
    * runs after restoreInstance.
    */
   private String mRestoredRecipients;
   private String mRestoredTopic;
   /**
    * When true, the recipients field shows one summary chip with its text watcher detached, and
    * taps, searches and added numbers behave differently.
    */
   private boolean mIsRecipientsCollapsed;
   /**
    * Latest capabilities of mContactUri; cleared when the capability subscription ends.
    */
   private Capabilities mCapabilities;
   /**
    * True while subscribed to one contact's capabilities; refreshedCapabilities ignores results
    * once it is false.
    */
   private boolean mSubscribeCapabilities = false;
   /**
    * Width of the add-contact wrapper saved when collapsing hides it. expandParticipantsList
    * passes its negative as the chip width offset if the wrapper is still hidden when chips are
    * redrawn.
    */
   int mAddContactButtonWidth;

   public MessageComposerFragment() {
      // TAG is inherited and prefixes every log line written by this fragment.
      TAG = "MessageComposerFragment";
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      // Paired with mPluginController.destroy in onDestroy.
      super.onActivityCreated(savedInstanceState);

      //Plugin controller
      mPluginController.create();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onResume() {
      super.onResume();

      // Registers network, contact and registration listeners; onPause releases the same set
      // through unsubscribeEvents.
      subscribeEvents();
      //reset background
      mChatBackgroundImageView = (ImageView) mActivity.findViewById(R.id.iv_chat_background);
      // The background is only reapplied when the activity layout has the background view.
      if (mChatBackgroundImageView != null) {
         mChatBackgroundController.reapplyBackground(mActivity.getApplicationContext(), "default_background");
      }

      //Apply Multiline settings for input control
      View view = getView();
      if (view != null) {
         // Re-applies the multiline rule of the base class for the current orientation.
         super.applyMultilineSetting((FontEditText) view.findViewById(R.id.et_chat_input_message),
               getResources().getConfiguration().orientation);
      }

      // An unfocused message field is kept to one line; the focus listener set in
      // setSpecificUIComponents applies the multiline setting again once it gains focus.
      if (mInputMessageEditText != null && (!mInputMessageEditText.hasFocus())) {
         mInputMessageEditText.setMaxLines(1);
      }

      Set<URI> numbers = getComposerNumbers();

      // With exactly one recipient the file transfer controller is pointed at it, so attachments
      // go to that number; with none or several it keeps its current contact.
      if (numbers != null && numbers.size() == 1) {
         for (URI number : numbers) {
            mFileTransferController.setContactUri(number);
         }
      }

      // if composer type group chat we check network connection availability
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
         // Group chats recheck registration, airplane mode and connectivity each time the screen
         // resumes.
         evaluateNetworkConnection();
      }

      // Decides again whether the single recipient's capabilities must be watched.
      checkCapabilities();
      // oobe tour
      if (ModuleManager.isBoolArgumentEnabledName("Configurations", "display_oobe_tour")) {
         // The tour shows only when the module flag is on and the preference for the current
         // composer type, single or group, is still false.
         if ((!Preferences.getBoolean(getActivity(), "oobe_composer_single_tour", false) && mComposerType != MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) ||
               (!Preferences.getBoolean(getActivity(), "oobe_composer_group_tour", false) && mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT)) {
            setOobeTour();
         }
      }

      // Reloads the most-contacted list on every resume; the result arrives in a callback.
      updateMostContactedContacts();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onPause() {
      super.onPause();

      // Undoes subscribeEvents, including the capability subscription without touching the layout.
      unsubscribeEvents();
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   public void onDestroy() {
      // Detaches every watcher this fragment attached before the base class tears down; each one
      // is null-checked because group-only observers may never have been created.
      if (mSearchTextWatcher != null) mSearchTextWatcher.removeListener();
      if (mRecipientsEditText != null && mRecipientsObserver != null) {
         mRecipientsEditText.removeTextChangedListener(mRecipientsObserver);
      }
      if (mInputMessageEditText != null && mInputTextObserver != null) {
         mInputMessageEditText.removeTextChangedListener(mInputTextObserver);
      }
      if (mTopicEditText != null && mTopicObserver != null) {
         mTopicEditText.removeTextChangedListener(mTopicObserver);
      }
      if (mPluginController != null) {
         mPluginController.destroy();
      }
      super.onDestroy();
   }

   /**
    * Saves the recipients, topic and composer type into the given bundle
    */
   public void saveInstance(Bundle outState) {
      // Serialises every chip as "name|number; ", the same format updateAllImageSpan parses back
      // into chips. For example chips Ann/+100 and Bob/+200 give "Ann|+100; Bob|+200; ". Text
      // typed after the last chip is not saved.
      List<RecipientChip> recipients = new ArrayList<>(mRecipientsObserver.getRecipientsList());
      String recipientsText = "";
      for (RecipientChip chip : recipients) {
         recipientsText += chip.getName() + "|" + chip.getNumber() + "; ";
      }
      outState.putString(RECIPIENTS, recipientsText);
      // Saves only the user's topic; the label prefix is removed by getTopic.
      outState.putString(TOPIC, getTopic());
      // Saved as the enum ordinal; restoreInstance indexes values() with it.
      outState.putInt(COMPOSER_TYPE, mComposerType.ordinal());
   }

   /**
    * Restores the recipients, topic and composer type from the given bundle
    */
   public void restoreInstance(Bundle savedInstanceState) {
      // These texts are only held here; setSpecificUIComponents puts them into the fields, so this
      // must run before it to have an effect.
      mRestoredRecipients = savedInstanceState.getString(RECIPIENTS);
      mRestoredTopic = savedInstanceState.getString(TOPIC);
      // Bundle.getInt returns 0 when the key is missing, which maps to the first ComposerType
      // constant; an out-of-range ordinal throws.
      mComposerType = MessageComposerActivity.ComposerType.values()[savedInstanceState.getInt(COMPOSER_TYPE)];
      ((MessageComposerActivity) getActivity()).setComposerType(mComposerType);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Marked as processed before the result code is checked, so cancelled results are marked
      // too.
      setProcessedActivityResult(true);
      if (resultCode != Activity.RESULT_OK) return;
      // Only RESULT_OK results reach this switch.
      switch (requestCode) {
         case Values.REQUEST_CODE_CAMERA_PICTURE:
         case Values.REQUEST_CODE_CAMERA_PICTURE_CUSTOM:
         case Values.REQUEST_CODE_CAMERA_VIDEO:
         case Values.REQUEST_CODE_CAMERA_VIDEO_CUSTOM:
         case Values.REQUEST_CODE_SELECT_FILE:
         case Values.REQUEST_CODE_AUDIO_RECORDER:
         case 8:
         case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD:
         case Values.REQUEST_CODE_PICK_STICKER:
         case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_PICTURE:
         case Values.REQUEST_CODE_CAMERA_QUICK_SHARE_VIDEO:
            // These codes are handled by the base fragment; REQUEST_CODE_PICK_STICKER also carries
            // stickers chosen from the grid.
            super.onActivityResult(requestCode, resultCode, data);
            break;
         // REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT is the contact picker opened by openPicker in
         // both modes.
         case Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT:
            // The picker returns the chosen URIs as a serialized HashSet under this extra.
            Set<URI> n = (HashSet<URI>) data.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
            List<URI> numbers = new ArrayList<>(n);
            // Free slots plus one, with getParticipantsCount counting the composer numbers plus
            // one. Example: maximum 10 and 2 numbers already entered give 10 - 3 + 1 = 8; the loop
            // stops when count reaches 8, so at most 7 picked numbers are added and the warning
            // shows.
            int availableSlots = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - getParticipantsCount() + 1;
            int count = 0;
            List<String> numbersToAdd = new ArrayList<>();
            for (URI number : numbers) {
               // The count is incremented before the comparison, and the limit applies only to
               // group chats; a new message adds every picked number.
               if (++count == availableSlots && mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
                  showMaxParticipantsWarning();
                  break;
               }
               numbersToAdd.add(number.getUsername());
            }
            // false keeps whatever is typed after the last chip.
            addNumbers(numbersToAdd, false);
            break;
         default:
            break;
      }
   }

   /**
    * Show max participants warning
    */
   private void showMaxParticipantsWarning() {
      int maxParticipants = ConfigurationCache.INSTANCE.getMaxGroupChatSize();
      // Fills the placeholder with a plain string replace instead of String.format.
      String message = getString(R.string.group_chat_max_participants_warning).replace("%1$d", maxParticipants + "");
      Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void clearCachedInformation() {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void setMessageText(String text) {
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void subscribeEvents() {
      // Network changes only register for group chats; see subscribeNetworkChanges.
      subscribeNetworkChanges();
      subscribeContactEvents();
      SessionAPI.subscribeRegistrationEvent(this);
   }

   /**
    * Subscribe contact events on the contact events controller
    */
   private void subscribeContactEvents() {
      // Hands the contacts controller the usernames of the current composer numbers, so contact
      // changes for those numbers reach refreshContact.
      Set<URI> numberUris = getComposerNumbers();
      String[] numbers = new String[numberUris.size()];
      int index = 0;
      for (URI number : numberUris) {
         numbers[index++] = number.getUsername();
      }

      // The array has exactly one slot per URI because index walks the same set.
      mContactsController.resume(numbers);
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void unsubscribeEvents() {
      unsubscribeNetworkChanges();
      unsubscribeContactEvents();
      // false releases the capability subscription without switching the layout back to SMS.
      unsubscribeCapabilitiesEvent(false);
      SessionAPI.unsubscribeRegistrationEvent(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void createAdapter(Activity chatActivity, List<MessageItem2> conversationMessages, BaseChatFragment chatFragment) {
   }

   /**
    * {@inheritDoc}
    */
   @SuppressLint("WrongViewCast")
   @SuppressWarnings("deprecation")
   @Override
   protected void setSpecificUIComponents() {

      // Without a fragment view the whole setup is skipped and the fields below stay null.
      final View view = getView();
      if (view != null) {
         view.findViewById(R.id.ll_composer_list_wrapper).setVisibility(View.VISIBLE);

         // Controller used by the most-contacted list to act on the tapped contact.
         mMostContactedContactsController = new ContactsController(this,
               ContactsListMode.PICK_MOST_CONTACTED.ordinal());

         //Composer views
         RelativeLayout composerListWrapper = (RelativeLayout) view.findViewById(R.id.ll_composer_list_wrapper);
         // Starting value from airplane mode and connectivity only; evaluateNetworkConnection
         // later also requires a registered session.
         mGroupChatNetworkConnectionAvailable = !Utils.isAirplaneModeOn(mActivity) && PlatformService.isConnected();

         //Get composer type from activity
         mComposerType = ((MessageComposerActivity) mActivity).getComposerType();
         // The wrapper must be assigned before any search, because setSearchFilter returns early
         // while it is null.
         mComposerWrapper = (LinearLayout) view.findViewById(R.id.rl_composer_wrapper);

         ((MessageComposerActivity) mActivity).showActionBarLine(false, false);

         // Needed before the composer type switch below, which hides it for group chats.
         mTechTypeContainer = (RelativeLayout) view.findViewById(R.id.rl_tech_switch_wrapper);

         //Check composer type
         switch (mComposerType) {
            case NEW_MESSAGE:
               view.findViewById(R.id.tv_group_chat_message).setVisibility(View.GONE);
               break;
            case NEW_GROUP_CHAT:
               // Only group chats set a topic label; in NEW_MESSAGE mode the topic wrapper is
               // hidden.
               mTopicSpanText = getString(R.string.group_chat_subject);

               //Set tech type
               mTechTypeContainer.setVisibility(View.GONE);
               // Group chats show the group message banner and never offer the tech switch.
               view.findViewById(R.id.tv_group_chat_message).setVisibility(View.VISIBLE);

               // Group chats clear the margins of the scroll view and search results wrapper.
               ScrollView scrollView = (ScrollView) view.findViewById(R.id.sv_composer_scroll);
               RelativeLayout resultsWrapper = (RelativeLayout) view.findViewById(R.id.fl_search_results_wrapper);

               RelativeLayout.LayoutParams layoutParamsScroll = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
               if (layoutParamsScroll != null) {
                  layoutParamsScroll.setMargins(0, 0, 0, 0);
                  scrollView.setLayoutParams(layoutParamsScroll);
               }

               RelativeLayout.LayoutParams layoutParamsWrapper = (RelativeLayout.LayoutParams) resultsWrapper.getLayoutParams();
               if (layoutParamsWrapper != null) {
                  layoutParamsWrapper.setMargins(0, 0, 0, 0);
                  resultsWrapper.setLayoutParams(layoutParamsWrapper);
               }

               // Group chats always start with chat tech, so updateSendButtonState takes the IM
               // layout branch and sendMessageInternal creates an RCS group chat.
               mTechType = TECH_TYPE.TECH_CHAT;
               break;
            default:
               break;
         }

         //Set text appearance at the beginning
         setInputTextAppearance(mTechType);

         // The conversation list is hidden; the composer only shows the recipient and input areas.
         ListView list = (ListView) view.findViewById(R.id.lv_list_messages);

         mInputMessageEditText = (FontEditText) view.findViewById(R.id.et_chat_input_message);

         LinearLayout inputWrapper = (LinearLayout) view.findViewById(R.id.input_wrapper);
         LinearLayout topicWrapper = (LinearLayout) view.findViewById(R.id.ll_topic_wrapper);
         TextView topicCounter = (TextView) view.findViewById(R.id.tv_topic_counter);

         // Swaps the message list out for the composer views.
         list.setVisibility(View.GONE);
         mComposerWrapper.setVisibility(View.VISIBLE);
         composerListWrapper.setVisibility(View.VISIBLE);
         inputWrapper.setVisibility(View.VISIBLE);

         // Corner icon of the tech switch, shown only while switching is allowed.
         mTechTypeCorner = (ImageView) view.findViewById(R.id.iv_message_type);
         //Input Composer
         LinearLayout llComposerWrapper = (LinearLayout) view.findViewById(R.id.ll_input_composer_wrapper);
         // The recipients field is told its wrapper so focus changes can restyle the wrapper's
         // background.
         mRecipientsEditText = (ComposerEditText) view.findViewById(R.id.et_contact_recipients);
         mRecipientsEditText.setParentLayoutView(llComposerWrapper);
         mRecipientsEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               View view = ((FontEditText) v).getParentLayoutView();
               Utils.setViewEditTextStateBackgroundDrawable(view, v.isEnabled(), hasFocus, false);
            }
         });

         //Topic
         mTopicEditText = (ComposerEditText) view.findViewById(R.id.et_topic);
         // Lets the topic focus listener below restyle the topic wrapper.
         mTopicEditText.setParentLayoutView(topicWrapper);

         // Looked up on the activity, like the other search preview views.
         mPreviewContainer = mActivity.findViewById(R.id.fl_search_results_wrapper);

         //Check prerequisites
         switch (mComposerType) {
            case NEW_MESSAGE:
               // NEW_MESSAGE has no topic, so mTopicObserver stays null.
               topicWrapper.setVisibility(View.GONE);
               break;
            case NEW_GROUP_CHAT:
               topicWrapper.setVisibility(View.VISIBLE);
               // In a group chat the recipients field takes no keyboard focus; taps outside a chip
               // open the picker from the touch listener set later.
               mRecipientsEditText.setFocusable(false);
               mRecipientsEditText.setClickable(true);

               // Group chat hint for the message field.
               mInputMessageEditText.setHint(R.string.chat_send_message_hint_group);

               // Created before mTopicSpanText gets its trailing space, so its length filter is
               // computed from the shorter label.
               mTopicObserver = new TopicTextChangeObserver(mTopicEditText, topicCounter);
               mTopicEditText.addTextChangedListener(mTopicObserver);

               // Hides the emoticon grid when a finger lifts; returning false lets the field
               // handle the touch normally.
               OnTouchListener hideEmoticonKeyboard = new OnTouchListener() {
                  @Override
                  public boolean onTouch(View view, MotionEvent motionEvent) {
                     if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        mEmoticonGrid.setVisibility(View.GONE);
                        mShowEmoticonKeyboard = false;
                        updateEmoticonButtonBackgroundResource(mShowEmoticonKeyboard);
                     }
                     return false;
                  }
               };

               mRecipientsEditText.setOnTouchListener(hideEmoticonKeyboard);
               // The topic field keeps this listener, so tapping it hides the emoticon grid.
               mTopicEditText.setOnTouchListener(hideEmoticonKeyboard);

               mTopicEmoButton = (ImageView) view.findViewById(R.id.iv_topic_emoticon_button);
               // Topic emoticons go into the topic field instead of the message field.
               mTopicEmoButton.setOnClickListener(topicEmoticonsButtonClickListener());
               break;
            default:
               break;
         }

         // Subscribe for chips updates
         mRecipientsObserver = new TextChangeObserver(this, mRecipientsEditText);
         // Parses the recipients text into chips on each change.
         mRecipientsEditText.addTextChangedListener(mRecipientsObserver);

         // Second watcher on the same field; it drives the contact search preview.
         mSearchTextWatcher = getSearchTextWatcher();
         // The delayed watcher reports text changes from the recipients field.
         mSearchTextWatcher.setListener(mRecipientsEditText);

         mPreviewSearchResultsNumber = (TextView) mActivity.findViewById(R.id.tv_search_results_number);
         mPreviewSearchList = (ListView) mActivity.findViewById(R.id.lv_contact_search_preview);
         mPreviewSearchListBottomDivider = mActivity.findViewById(R.id.v_contact_search_preview_bottom_divider);
         mPreviewSearchListTopDivider = mActivity.findViewById(R.id.v_contact_search_preview_top_divider);
         // Both adapters are created once and swapped on the same preview list.
         mPreviewSearchListAdapter = new ContactSearchPreviewAdapter(mActivity);
         mMostContactedListAdapter = new MostContactedPreviewAdapter(mActivity);


         // Label shown when a search finds nothing.
         mNoSearchResultsFound = (TextView) mActivity.findViewById(R.id.tv_no_results);

         //Add contact button
         final ImageView addContact = (ImageView) view.findViewById(R.id.iv_add_contact);
         // Opens the picker or removes selected chips depending on mAddButton.
         addContact.setOnClickListener(getAddButtonClickListener());

         //Evaluate session state
         mCurrentState = SessionAPI.getSessionState();

         // A new message starts in the SMS/MMS layout until capabilities say otherwise; a group
         // chat only refreshes the send button.
         switch (mComposerType) {
            case NEW_MESSAGE:
               //Set composer layout
               setLayoutXms();
               updateSendButtonState(true);
               break;
            case NEW_GROUP_CHAT:
               updateSendButtonState(true);
               break;
            default:
               break;
         }

         // Close the number being typed when touching the screen
         final RelativeLayout chatLayout = (RelativeLayout) view.findViewById(R.id.rl_chat_create_screen);
         // Any touch on the screen background closes the number being typed into a chip; returning
         // false leaves the touch unhandled.
         chatLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
               checkComposerNumber();
               return false;
            }
         });

         mStatusIndicatorTextView = (TextView) view.findViewById(R.id.tv_status_indicator);
         // Focusing the message field closes a pending number, collapses the recipients and
         // re-applies multiline. setSearchFilter("") fills the most-contacted list and the next
         // call swaps the search adapter back in, which setPreviewListAdapter shows with the list
         // and labels invisible.
         mInputMessageEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               if (hasFocus) {
                  checkComposerNumber();
                  collapseParticipantsList();
                  View view = getView();
                  if (view != null) {
                     FontEditText input = (FontEditText) view.findViewById(R.id.et_chat_input_message);
                     applyMultilineSetting(input, getResources().getConfiguration().orientation);
                  }
                  setSearchFilter("");
                  setPreviewListAdapter(mPreviewSearchListAdapter);
               } else {
                  // Losing focus restores the full chip list.
                  expandParticipantsList();
               }
            }
         });

         // Focusing the topic expands the recipients so all participants stay visible while naming
         // the chat.
         mTopicEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
               if (hasFocus) {
                  expandParticipantsList();
               }
               View view = mTopicEditText.getParentLayoutView();
               Utils.setViewEditTextStateBackgroundDrawable(view, mTopicEditText.isEnabled(), hasFocus, false);
            }
         });

         // The label gains a trailing space, so a 7-character label becomes 8 characters and the
         // initial topic text below is 9 characters long. getTopic strips label length + 1 = 9
         // characters, leaving "" at first and the restored topic otherwise.
         mTopicSpanText = mTopicSpanText + " ";
         if (TextUtils.isEmpty(mRestoredTopic)) {
            // Label, its space and one more space; the topic observer later covers the label
            // characters with an image span.
            mTopicEditText.setText(mTopicSpanText + " ");
         } else {
            mTopicEditText.setText(mTopicSpanText + " " + mRestoredTopic);
            // The cursor goes to the end of the restored topic.
            if (mTopicEditText.getText() != null)
               mTopicEditText.setSelection(mTopicEditText.getText().toString().length());
         }
         // The base class observer is swapped for InputTextChangeObserver, which adds emoticon,
         // hint, SMS counter and banner handling.
         mInputMessageEditText.removeTextChangedListener(mTextChangeObserver);
         mInputTextObserver = new InputTextChangeObserver(mInputMessageEditText);
         mInputMessageEditText.addTextChangedListener(mInputTextObserver);

         // Restored "name|number; " text becomes chips through the recipients observer.
         if (!TextUtils.isEmpty(mRestoredRecipients)) {
            mRecipientsEditText.setText(mRestoredRecipients);
         }

         // Chip widths come from the field width, which is 0 before layout, so chips are redrawn
         // once the first layout pass has run.
         ViewTreeObserver vto = mRecipientsEditText.getViewTreeObserver();
         if (vto != null) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
               @Override
               public void onGlobalLayout() {
                  // Before Jelly Bean only the older, later deprecated, listener removal method
                  // exists.
                  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                     mRecipientsEditText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                  } else {
                     mRecipientsEditText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                  }
                  // true forces all chip bitmaps to be rebuilt even if no new separator was typed.
                  mRecipientsObserver.updateSpans(true);
               }
            });
         }
         // The topic label bitmap is also sized from the field width, so it is redrawn after
         // layout as well.
         if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
            ViewTreeObserver vtoTopic = mTopicEditText.getViewTreeObserver();
            if (vtoTopic != null) {
               vtoTopic.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                  @Override
                  public void onGlobalLayout() {
                     if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mRecipientsEditText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                     } else {
                        mRecipientsEditText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                     }
                     // Redraws the label span now that the field has its width.
                     mTopicObserver.updateSpans();
                  }
               });
            }
         }

         // Replaces the recipients touch listener. It only handles taps while the field is focused
         // or in a group chat; otherwise it hides the emoticon grid and expands a collapsed list.
         mRecipientsEditText.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(android.view.View view, android.view.MotionEvent event) {
               boolean consumed = false;
               if (view.isFocused() || mComposerType != MessageComposerActivity.ComposerType.NEW_MESSAGE) {
                  // A collapsed field holds one summary chip, so chip hit-testing only runs while
                  // expanded.
                  if (!mIsRecipientsCollapsed) {
                     int action = event.getAction();
                     float x = event.getX();
                     float y = event.getY();
                     // Maps the touch to a text offset and moves it back onto a chip or text. An
                     // offset of -1, when there is no layout yet, matches no chip.
                     int offset = putOffsetInRange(getOffsetForPosition(mRecipientsEditText, x, y));
                     RecipientChip currentChip = findChip(offset);
                     if (currentChip != null) {
                        // Each finger lift toggles the chip's selection, redraws the chips and
                        // updates the add/remove button; every event over a chip is consumed so
                        // the cursor does not move.
                        if (action == MotionEvent.ACTION_UP) {
                           if (currentChip.isSelected()) {
                              mRecipientsObserver.removeSelection(currentChip.getNumber());
                           } else {
                              mRecipientsObserver.addSelection(currentChip.getNumber());
                           }
                           mRecipientsObserver.updateSpans(true);
                           checkSelectedChips();
                        }
                        consumed = true;
                     } else {
                        if (action == MotionEvent.ACTION_UP) {
                           // In a group chat a tap on empty space opens the contact picker, since
                           // the field does not take focus.
                           if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
                              openPicker();
                           }
                        }
                        consumed = false;
                     }
                  } else {
                     // A tap on the collapsed summary expands the chip list again.
                     if (event.getAction() == MotionEvent.ACTION_UP) {
                        expandParticipantsList();
                     }
                  }
               } else {
                  // An unfocused new-message field: hide the emoticon grid and, if collapsed,
                  // expand the list, and let the field take focus normally.
                  if (event.getAction() == MotionEvent.ACTION_UP) {
                     mEmoticonGrid.setVisibility(View.GONE);
                     mShowEmoticonKeyboard = false;
                     updateEmoticonButtonBackgroundResource(mShowEmoticonKeyboard);
                     if (mIsRecipientsCollapsed) {
                        expandParticipantsList();
                     }
                  }
               }
               return consumed;
            }
         });

         Button sendButton = (Button) view.findViewById(R.id.btn_chat_send_button);
         // The label is replaced only on a send button that already has text; a button without
         // text is left as it is.
         if (sendButton != null && sendButton.getText() != null && !TextUtils.isEmpty(sendButton.getText().toString())) {
            sendButton.setText(R.string.chat_send_message_button);
         }

         // The recipients field has no fixed leading token, while the topic field's token is the
         // label and its space.
         mRecipientsEditText.setInitialSpanToken("");
         mTopicEditText.setInitialSpanToken(mTopicSpanText + " ");

         // Recipients can be preset from the launching intent; a single PHONE_NUMBER extra takes
         // precedence over the PHONE_NUMBERS set.
         Intent intent = mActivity.getIntent();

         if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
            URI numberToAdd = (URI) intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER");
            addNumber(numberToAdd, false);
         } else if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS")) {
            // The set extra is read without a type check; the cast assumes a Set of URI.
            Set<URI> numbers = (Set<URI>) intent.getExtras().get("com.ixvoza.messaging.intent.extra.PHONE_NUMBERS");
            List<String> numbersToAdd = new ArrayList<>();
            for (URI uri : numbers) {
               numbersToAdd.add(uri.getUsername());
            }
            addNumbers(numbersToAdd, false);
         }

         // Handled after the recipients are added, so external actions see the preset numbers.
         handleExternalActions(mActivity.getIntent());
      }
   }

   /**
    * Warns about the tech change when sending a file transfer, if necessary
    */
   private void showTechChange(ChatMessage.Tech tech) {
      // Only new messages warn. The toast appears when at least one recipient exists, a file
      // transfer is being composed, the tech changes to XMS and the user has not chosen to send
      // SMS with a download link.
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
         // Check valid input composer type
         if (getValidRecipientsSize() < 1 || mCurrentInputComposerType != InputComposer.FILE_TRANSFER) return;

         // Check share method
         boolean showWarning = tech == Tech.TECH_XMS && !Preferences.getSmsWithDownloadLink(mActivity);

         // Check composer type
         if (((mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) && (mLastTech != tech)) && showWarning) {
            Toast.makeText(mActivity, mActivity.getString(R.string.chat_message_composer_mms), Toast.LENGTH_SHORT).show();
         }

         // Remembered whether or not a toast was shown, so the same tech does not warn twice;
         // updateSendButtonState resets it to TECH_NONE when sending is disabled.
         mLastTech = tech;
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void updateSendButtonState(boolean updateInputComposer) {
      // Chooses among three states: disabled group chat without network, enabled in the IM or
      // SMS/MMS layout, or disabled.
      final View view = getView();

      if (view == null || mActivity == null) {
         return;
      }

      FontEditText inputMessage = (FontEditText) view.findViewById(R.id.et_chat_input_message);

      // Minimum number of valid composer numbers: 1 for a new message, 2 for a group chat. A group
      // chat with one number and some text therefore stays disabled.
      int contactsNumber;
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
         contactsNumber = 1;
      } else {
         contactsNumber = 2;
      }


      // No network for a group chat disables sending before recipients or text are looked at.
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT && !mGroupChatNetworkConnectionAvailable) {
         if (mActivity.getTheme() != null) {
            mActivity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOff, tv, true);
            mTechSendButtonText.setTextAppearance(mActivity, tv.resourceId);
         }

         setDisableLayoutChat();
      } else if ((getComposerNumbers().size() >= contactsNumber) && ((inputMessage.getText().length() > 0) || (mCurrentInputComposerType == InputComposer.FILE_TRANSFER))) {
         // IM layout except for a new message in SMS or MMS tech, so group chats always get it.
         if ((mTechType != TECH_TYPE.TECH_SMS && mTechType != TECH_TYPE.TECH_MMS) || (mComposerType != MessageComposerActivity.ComposerType.NEW_MESSAGE)) {
            setLayoutJoyn();

            if (updateInputComposer) {
               updateInputComposer();
            }
         } else {
            setLayoutXms();

            if (updateInputComposer) {
               updateInputComposer();
            }
         }

         if (mActivity.getTheme() != null) {
            mActivity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOn, tv, true);
            mTechSendButtonText.setTextAppearance(mActivity, tv.resourceId);
         }

         // The share action is disabled while the send button is enabled; the tour is re-offered
         // at this point.
         setShareActionEnabled(false);
         setOobeTour();
      } else {

         if (updateInputComposer) {
            updateInputComposer();
         }

         // Forgetting the last tech makes showTechChange warn again the next time XMS is chosen.
         mLastTech = Tech.TECH_NONE;

         if (mActivity.getTheme() != null) {
            mActivity.getTheme().resolveAttribute(R.attr.buttonChatSendMessageTextColorOff, tv, true);
            mTechSendButtonText.setTextAppearance(mActivity, tv.resourceId);
         }

         setDisableLayoutChat();
      }

      // Keep the share action disabled for group chats with pending content
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT &&
            (getCurrentInputComposerType() == InputComposer.FILE_TRANSFER ||
                  ((getCurrentInputComposerType() == InputComposer.TEXT) && !TextUtils.isEmpty(mInputMessageEditText.getText().toString())))) {
         setShareActionEnabled(false);
      }

   }

   @SuppressLint("NewApi")
   private int getOffsetForPosition(EditText editText, float x, float y) {
      // The platform method is only used above API 13; older systems use the helpers below.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
         return editText.getOffsetForPosition(x, y);
      } else {
         return GetOffsetForPositionOlderSdk(editText, x, y);
      }
   }

   private int GetOffsetForPositionOlderSdk(EditText editText, float x, float y) {
      // -1 when the text has not been laid out yet.
      if (editText.getLayout() == null)
         return -1;
      final int line = GetLineAtCoordinateOlderSDK(editText, y);
      return GetOffsetAtCoordinateOlderSDK(editText, line, x);
   }

   private int GetLineAtCoordinateOlderSDK(EditText editText, float y) {
      // Converts the touch y into layout coordinates: remove top padding, clamp into the content
      // height and add the scroll offset.
      y -= editText.getTotalPaddingTop();
      y = Math.max(0.0f, y);
      y = Math.min(editText.getHeight() - editText.getTotalPaddingBottom() - 1, y);
      y += editText.getScrollY();
      // Line containing that vertical position.
      return editText.getLayout().getLineForVertical((int) y);
   }

   private int GetOffsetAtCoordinateOlderSDK(EditText editText, int line, float x) {
      // Horizontal position within the line, converted the same way as y.
      x = ConvertToLocalHorizontalCoordinateOlderSDK(editText, x);
      return editText.getLayout().getOffsetForHorizontal(line, x);
   }

   private float ConvertToLocalHorizontalCoordinateOlderSDK(EditText editText, float x) {
      // Removes left padding; the clamp keeps it between 0 and the last content pixel before
      // scroll is added.
      x -= editText.getTotalPaddingLeft();
      // Clamp the position to inside of the view.
      x = Math.max(0.0f, x);
      x = Math.min(editText.getWidth() - editText.getTotalPaddingRight() - 1, x);
      x += editText.getScrollX();
      return x;
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected IEmoticonSelectedListener createEmoticonGridEmoticonSelectedListener(final FontEditText inputMessage) {
      // Both callbacks write into the field given here, which is the message field or the topic
      // field depending on which button opened the grid.
      return new IEmoticonSelectedListener() {
         @Override
         public void onSelectEmo(Emoticon emoticon) {

            // Emoticons are inserted only while composing text, not while a file transfer is
            // pending.
            if (mCurrentInputComposerType == InputComposer.TEXT) {
               Editable oldText = inputMessage.getText();

               String text = emoticon.getExpressions()[0];

               // Text emoticons get a trailing space and a leading one when the character before
               // the cursor is not a space. Example: "hi" with the cursor at 2 and ":)" inserts "
               // :) ", giving "hi :) "; emoji are inserted as they are.
               if (!emoticon.isEmoji()) {
                  text += " ";
                  if (inputMessage.getSelectionStart() != 0) {
                     if (inputMessage.getText().toString().charAt(inputMessage.getSelectionStart() - 1) != ' ') {
                        text = " " + text;
                     }
                  }
               }

               // Inserted at the cursor; the field's text watcher then replaces the expression
               // with its image.
               oldText.insert(inputMessage.getSelectionStart(), text);
            }
         }

         @Override
         public void onSelectSticker(Sticker sticker) {
            //Create an intent to send via onActivityResult
            Intent result = new Intent();
            // The sticker URL and preview URL travel as extras, as if returned by a sticker
            // picker.
            result.putExtra("com.ixvoza.messaging.intent.extra.STICKER", sticker.getUrl());
            result.putExtra("com.ixvoza.messaging.intent.extra.STICKER_PREVIEW", sticker.getPreviewUrl());
            // Stickers go through the activity-result path with REQUEST_CODE_PICK_STICKER and
            // RESULT_OK.
            onActivityResult(Values.REQUEST_CODE_PICK_STICKER, Activity.RESULT_OK, result);
         }
      };
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected IInputMessageDeleteListener createInputMessageDeleteListener(final FontEditText inputMessage) {
      // Used as the grid's delete key for the message or topic field.
      return new IInputMessageDeleteListener() {
         @Override
         public void onDelete() {
            // Deletes like a backspace key, so the text watchers' emoticon handling applies.
            inputMessage.handleBackSpaceKeyEvent();
         }

         @Override
         public void onLongPress() {
            // A long press on the grid's delete key clears the whole field.
            inputMessage.setText("");
         }
      };
   }

   @Override
   protected OnClickListener composerEmoticonsButtonClickListener(final FontEditText inputMessage) {
      // Points the emoticon grid at the message field and toggles between the grid and the soft
      // keyboard.
      return new OnClickListener() {
         @Override
         public void onClick(View v) {
            // The grid is rewired on each click, since the topic button points it at the topic
            // field.
            mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(inputMessage));

            mEmoticonGrid.setOnEmoticonGridDeleteListener(createInputMessageDeleteListener(inputMessage));

            mEmoticonGrid.setOnEmoticonGridPageChangedListener(createEmoticonsPageChangedListener());

            if (inputMessage.getText() != null) {
               // The grid's delete key visibility follows the current text length.
               updateDeleteButtonEmoticonsVisibility(inputMessage.getText().toString().length());
            }

            inputMessage.requestFocus();

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            boolean showEmoticonKeyboard = false;

            inputMessage.setFocusableInTouchMode(true);

            inputMessage.requestFocus();
            // Grid visible: hide it and show the keyboard. Otherwise hide the keyboard and post
            // showing the grid, but only if mKeyboardIsVisible is false; the flags record the grid
            // as shown either way.
            if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
               mEmoticonGrid.setVisibility(View.GONE);
               imm.showSoftInput(inputMessage, 0);
            } else {
               imm.hideSoftInputFromWindow(inputMessage.getWindowToken(), 0);
               if (!mKeyboardIsVisible) {
                  mEmoticonGrid.post(new Runnable() {
                     @Override
                     public void run() {
                        mEmoticonGrid.setVisibility(View.VISIBLE);
                        inputMessage.requestFocus();
                     }
                  });
               }
               mShowEmoticonKeyboard = true;
               showEmoticonKeyboard = true;
               mKeyboardIsVisible = false;
            }

            // The button icon and sticker tab follow the new state, then the grid is sized.
            updateEmoticonButtonBackgroundResource(showEmoticonKeyboard);
            setEmoticonKeyboardSize();
         }
      };
   }

   /**
    * {@inheritDoc}
    */
   @SuppressWarnings("deprecation")
   @Override
   protected void updateEmoticonButtonBackgroundResource(boolean showEmoticonKeyboard) {

      // While the grid is shown the stickers tab depends on the module setting for the current
      // share filter, and it is hidden whenever the topic field has focus.
      if (showEmoticonKeyboard) {
         if (ModuleManager.isStringArgumentEnabled(ChatListFragment.class.getName(), "share_sticker", getShareFilter()) && !mTopicEditText.hasFocus()) {
            mEmoticonGrid.showStickers();
         } else {
            mEmoticonGrid.hideStickers();
         }
         //Put keyboard icon
         if (mActivity.getTheme() != null) {
            // The resolved icon id stays in the shared tv and is applied below.
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatKeyboard, tv, true);
         }
      } else {
         //Put emoticon keyboard icon
         if (mActivity.getTheme() != null) {
            mActivity.getTheme().resolveAttribute(R.attr.drawableChatEmoticonKeyboard, tv, true);
         }

         // Clearing the flag here keeps it in step with the icon when the grid is closed.
         mShowEmoticonKeyboard = false;
      }

      // Both emoticon buttons show the same icon; the topic button exists only in group chats.
      mEmoticonsButton.setBackgroundResource(tv.resourceId);
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
         mTopicEmoButton.setBackgroundResource(tv.resourceId);
      }
   }

   /**
    * Listener for the Emoticons button clicked event
    *
    * @return The OnClickListener
    */
   @SuppressWarnings("deprecation")
   private OnClickListener topicEmoticonsButtonClickListener() {
      // Same toggle as the message field's button, but the grid writes into the topic field.
      return new OnClickListener() {
         @Override
         public void onClick(View view) {
            mEmoticonGrid.setOnEmoticonSelectedListener(createEmoticonGridEmoticonSelectedListener(mTopicEditText));
            mEmoticonGrid.setOnEmoticonGridDeleteListener(createInputMessageDeleteListener(mTopicEditText));

            mEmoticonGrid.setOnEmoticonGridPageChangedListener(createEmoticonsPageChangedListener());

            // Uses the topic length without the label, so an empty topic hides the delete key.
            updateDeleteButtonEmoticonsVisibility(getTopic().length());

            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            boolean showEmoticonKeyboard = false;

            // Focus moves to the topic before the keyboard or grid is toggled.
            mTopicEditText.requestFocus();

            if (mEmoticonGrid.getVisibility() == View.VISIBLE) {
               mEmoticonGrid.setVisibility(View.GONE);
               imm.showSoftInput(mTopicEditText, 0);
            } else {
               imm.hideSoftInputFromWindow(mTopicEditText.getWindowToken(), 0);
               if (!mKeyboardIsVisible) {
                  mEmoticonGrid.post(new Runnable() {
                     @Override
                     public void run() {
                        mEmoticonGrid.setVisibility(View.VISIBLE);
                        mTopicEditText.requestFocus();
                     }
                  });
               }
               mShowEmoticonKeyboard = true;
               showEmoticonKeyboard = true;
               mKeyboardIsVisible = false;
            }

            // Refreshes both button icons; the topic has focus here, so stickers stay hidden.
            updateEmoticonButtonBackgroundResource(showEmoticonKeyboard);
            setEmoticonKeyboardSize();
         }
      };
   }

   private OnClickListener getAddButtonClickListener() {
      return new OnClickListener() {
         @Override
         public void onClick(View v) {
            // mAddButton is true while the button shows a plus and false after it rotated into the
            // remove icon.
            if (mAddButton) {
               openPicker();
            } else {
               removeSelectedChips();
            }
         }
      };
   }

   // open contact picker
   private void openPicker() {
      // Both modes return through onActivityResult with REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT
      // and the current numbers are passed as usernames; the filter arguments differ per mode.
      switch (mComposerType) {
         case NEW_MESSAGE:
            startActivityForResult(IntentCreator.pickMultiNumberGroupChat(getActivity(),
                  participantsToArray(getComposerNumbers()),
                  ContactsListFilter.ANDROID_ALL,
                  ContactsListFilter.ANDROID_MOST_CONTACTED,
                  ContactsListFilter.ANDROID_ALL),
                  Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT);
            break;
         case NEW_GROUP_CHAT:
            // Free group slots. Example: maximum 10 with 3 numbers entered gives 10 - (3 + 1) = 6;
            // with no slots left only the warning shows.
            int availableSlots = ConfigurationCache.INSTANCE.getMaxGroupChatSize() - getParticipantsCount();
            if (availableSlots <= 0) {
               showMaxParticipantsWarning();
               return;
            }
            // With no numbers yet the picker asks for at least two, otherwise at least one.
            int minItems = 1;
            if (getComposerNumbers().size() == 0) {
               minItems = 2;
            }

            TypedValue typedValue = new TypedValue();
            // The picker's action bar text comes from a theme attribute.
            mActivity.getTheme().resolveAttribute(R.attr.actionBarMultipleContactsText, typedValue, true);

            startActivityForResult(IntentCreator.pickMinMultiNumberGroupChat(getActivity(),
                  participantsToArray(getComposerNumbers()),
                  availableSlots, minItems,
                  getString(typedValue.resourceId),
                  ContactsListFilter.ANDROID_MOST_CONTACTED_RCS,
                  ContactsListFilter.ANDROID_MOST_CONTACTED_RCS,
                  ContactsListFilter.ANDROID_JOYN),
                  Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_CHAT);
            break;
         default:
            break;
      }
   }

   /**
    * Get participants URIs and converts them into a list of usernames
    *
    * @param participants participants
    * @return the participants collection
    */
   private ArrayList<String> participantsToArray(Set<URI> participants) {
      // Returns usernames in the set's iteration order, which has no fixed order for a HashSet.
      ArrayList<String> currentParticipants = new ArrayList<>();

      for (URI participant : participants) {
         currentParticipants.add(participant.getUsername());
      }
      return currentParticipants;
   }

   private Animation.AnimationListener getAddButtonAnimationListener() {
      return new Animation.AnimationListener() {

         @Override
         public void onAnimationStart(Animation animation) {
         }

         @SuppressWarnings("deprecation")
         @Override
         public void onAnimationEnd(Animation animation) {
            // After the rotation, the rotated drawable is cleared and the icon is replaced by the
            // plus or remove icon that matches mAddButton, which was already flipped when the
            // animation started.
            final View view = getView();
            if (view != null) {
               final ImageView addContact = (ImageView) view.findViewById(R.id.iv_add_contact);
               addContact.clearAnimation();

               TypedValue tv = new TypedValue();
               if (getActivity().getTheme() != null) {
                  if (mAddButton) {
                     getActivity().getTheme().resolveAttribute(R.attr.composerAddIcon, tv, true);
                  } else {
                     getActivity().getTheme().resolveAttribute(R.attr.composerRemoveIcon, tv, true);
                  }

                  addContact.setImageResource(tv.resourceId);
               }
            }
         }

         @Override
         public void onAnimationRepeat(Animation animation) {
         }
      };
   }

   /**
    * Check selected contacts
    */
   private void checkSelectedChips() {

      // Rotates the button to remove mode when the first chip is selected and back when no
      // selection remains; mAddButton flips at once, so repeated calls do not restart the
      // animation.
      List<String> selections = mRecipientsObserver.getSelections();

      if (selections.size() > 0 && mAddButton) {
         final View view = getView();
         if (view != null) {
            final ImageView addContact = (ImageView) view.findViewById(R.id.iv_add_contact);
            // Rotates about the button's centre by +45 degrees to remove mode, or -45 back.
            RotateAnimation animation = new RotateAnimation(0f, 45f, addContact.getWidth() / 2, addContact.getHeight() / 2);
            animation.setDuration(ROTATION_DURATION);
            animation.setFillAfter(true);
            animation.setAnimationListener(getAddButtonAnimationListener());
            addContact.startAnimation(animation);

            mAddButton = !mAddButton;
         }
      } else if (selections.size() == 0 && !mAddButton) {
         final View view = getView();
         if (view != null) {
            final ImageView addContact = (ImageView) view.findViewById(R.id.iv_add_contact);
            RotateAnimation animation = new RotateAnimation(0f, -45f, addContact.getWidth() / 2, addContact.getHeight() / 2);
            animation.setDuration(ROTATION_DURATION);
            animation.setFillAfter(true);
            animation.setAnimationListener(getAddButtonAnimationListener());
            addContact.startAnimation(animation);

            mAddButton = !mAddButton;
         }
      }
   }

   /**
    * Remove selected chips
    */
   private void removeSelectedChips() {
      // Removes selected chips one at a time and restarts the scan after each, since removing from
      // the list while a for-each iterates it would throw ConcurrentModificationException.
      boolean hasSelections;
      do {
         hasSelections = false;
         for (RecipientChip chip : mRecipientsObserver.getRecipientsList()) {
            if (chip.isSelected()) {
               mRecipientsObserver.removeRecipient(chip);
               hasSelections = true;
               break;
            }
         }
         // An empty list ends the loop.
         if (mRecipientsObserver.getRecipientsList().size() == 0)
            hasSelections = false;
      } while (hasSelections);
      // Selections are cleared, the text is rebuilt from the remaining chips and the button
      // rotates back.
      mRecipientsObserver.clearSelections();
      mRecipientsObserver.updateSpanList();
      checkSelectedChips();

      // A group chat with fewer than two chips left gets its action bar actions disabled.
      if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
         if (mRecipientsObserver.getRecipientsList().size() < 2) {
            ((MessageComposerActivity) mActivity).updateActionBarActions(false);
         }
      }
   }

   /**
    * Moves a touch offset onto text or a chip. Trailing spaces do not count, so an offset at or
    * past the last visible character is returned unchanged; inside the text the offset walks left
    * over spaces outside chips. Example: for "A|1; " the length is 5 and the visible length 4, so
    * offset 5 stays 5.
    */
   private int putOffsetInRange(int position) {
      int offset = position;

      Editable text = mRecipientsEditText.getText();
      int length = text.length();
      int realLength = length;
      for (int i = length - 1; i >= 0; i--) {
         if (text.charAt(i) == ' ') {
            realLength--;
         } else {
            break;
         }
      }

      if (offset < realLength) {
         // Move back until reaching text or a chip
         Editable editable = mRecipientsEditText.getText();
         // The walk can end at -1, which no chip contains.
         while (offset >= 0 && findText(editable, offset) == -1 && findChip(offset) == null) {
            offset--;
         }
      }
      return offset;
   }

   private int findText(Editable text, int offset) {
      // Returns the offset when the character there is not a space, else -1.
      if (text.charAt(offset) != ' ') {
         return offset;
      } else {
         return -1;
      }
   }

   /**
    * Check if there is a chip present at the specified position
    *
    * @param offset position
    */
   private RecipientChip findChip(int offset) {
      // Chip ranges include their end, so an offset on the boundary of two adjacent chips matches
      // the earlier chip first.
      List<RecipientChip> chips = mRecipientsObserver.getRecipientsList();
      RecipientChip result = null;
      for (RecipientChip r : chips) {
         int start = r.getStart();
         int end = r.getEnd();

         if (offset >= start && offset <= end) {
            result = r;
            break;
         }
      }
      return result;

   }

   /**
    * Closes the number being typed in the recipients field and updates the status indicator
    */
   private void checkComposerNumber() {

      // Only while expanded: text not ending in ';' or ',' gets "; " appended so the observer
      // turns it into a chip.
      if (!mIsRecipientsCollapsed) {
         String text = mRecipientsEditText.getText().toString().trim();
         if (text.length() > 0 && !text.endsWith(";") && !text.endsWith(",")) {
            mRecipientsEditText.setText(text + "; ");
            // A valid number may show the broadcast banner; an invalid one hides the banner and
            // disables the action bar and send button.
            if (PhoneNumberUtils.isValidNumber(text)) {
               addNumberStatusIndicator();
            } else {
               animateHideStatusIndicator();

               ((MessageComposerActivity) mActivity).updateActionBarActions(false);
               updateSendButtonState(true);
            }
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void refreshSpecificUIComponents() {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void refreshedCapabilities(Capabilities capabilities) {
      // Calls the base no-argument refresh first. The UI update then runs on the UI thread and
      // only while the capability subscription is still active.
      super.refreshedCapabilities();
      mCapabilities = capabilities;
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "refreshedCapabilities capabilities=" + mCapabilities);

      if (getView() != null) {

         if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  if (mSubscribeCapabilities && mActivity != null) {

                     ((MessageComposerActivity) mActivity).updateActionBarActions(true);

                     // The tour may be offered once the result arrives.
                     setOobeTour();
                     // Display name for the banner: the first name when it is not blank, else the
                     // contact's display name, else the raw username when the contact is unknown.
                     Contact contact = ChatManager.getInstanceInternal().getContactInfo(mContactUri.getUsername());
                     String name;
                     if (contact != null) {
                        name = contact.getFirstName() == null ? "" : contact.getFirstName() + " ";
                        name = name.trim();
                        if (name.length() == 0) {
                           name = contact.getDisplayName();
                        }
                     } else {
                        name = mContactUri.getUsername();
                     }

                     // IM layout requires an online contact with IM support, a registered session
                     // and exactly one chip; anything else falls back to SMS.
                     if (mCapabilities != null && mCapabilities.isOnline() && mCapabilities.hasIm() && mCurrentState == SessionState.REG_STATE_REGISTERED && getValidRecipientsSize() == 1) {
                        showTechChange(Tech.TECH_IM);

                        setLayoutJoyn();
                        updateSendButtonState(true);

                        // Only the IM branch enables the tech switch and its corner icon.
                        mTechTypeContainer.setOnClickListener(switchTechnology());
                        mTechTypeContainer.setEnabled(true);
                        mIsTechSwitchAllowed = true;
                        mTechTypeCorner.setVisibility(View.VISIBLE);

                        mRecipientsObserver.updateSpans(true);
                        // The banner slides in with the contact's status text.
                        animateShowStatusIndicator();

                        Date lastActive = mCapabilities.getLastActiveDate();

                        // Status text: no last active date shows ready to chat, under 60000 ms
                        // since last activity shows active, otherwise last active plus the time
                        // difference. Example: 45 seconds ago reads active, 5 minutes ago reads
                        // last active and the difference.
                        if (lastActive == null) {
                           mStatusIndicatorTextView.setText(name + " - " + getString(R.string.chat_status_ready_to_chat));
                        } else {
                           Date current = new Date();

                           if (current.getTime() - lastActive.getTime() < 60000) {
                              mStatusIndicatorTextView.setText(name + " - " + getString(R.string.chat_status_active));

                           } else {
                              mStatusIndicatorTextView.setText(name + " - " + getString(R.string.chat_status_last_active) + ": " + Utils.getFormattedTimeDiff(lastActive));
                           }
                        }

                        mStatusIndicatorTextView.setBackgroundColor(getResources().getColor(R.color.vf_blue));
                     } else {
                        mIsTechSwitchAllowed = false;
                        // The fallback warns about XMS, disables the tech switch and shows the SMS
                        // status banner.
                        showTechChange(Tech.TECH_XMS);

                        setLayoutXms();
                        updateSendButtonState(true);

                        mTechTypeContainer.setOnClickListener(null);
                        mTechTypeContainer.setEnabled(false);
                        mTechTypeCorner.setVisibility(View.GONE);

                        animateShowStatusIndicator();
                        mRecipientsObserver.updateSpans(true);
                        mStatusIndicatorTextView.setText(name + " - " + getString(R.string.chat_status_sms));
                        mStatusIndicatorTextView.setBackgroundColor(getResources().getColor(R.color.vf_dark_green));
                     }
                  }
               }
            });
         }

         // Checked outside the posted task: with SMS or MMS tech and no SMS control, sending is
         // turned off by hiding the send button and switch and disabling the input and emoticon
         // button.
         if (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) {
            if (!ControlManager.getInstance().hasSMS() && mActivity != null) {
               mIsTechSwitchAllowed = false;
               mTechSendButton.setVisibility(View.GONE);

               getView().findViewById(R.id.rl_tech_switch_wrapper).setVisibility(View.GONE);

               FontEditText editText = (FontEditText) getView().findViewById(R.id.et_chat_input_message);
               editText.setHint(mActivity.getString(R.string.chat_send_message_unavailable));
               editText.clearComposingText();
               editText.setEnabled(false);

               getView().findViewById(R.id.btn_chat_emoticons_button).setEnabled(false);

               hideSmsCharCounter();
               InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
               // The keyboard is closed once the input is disabled.
               imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }

         }

      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void refreshedCapabilities() {
      // Asks for a fresh fetch for the subscribed contact; the result comes back through the
      // overload taking Capabilities. Without a contact URI nothing happens.
      if (mContactUri != null) {
         CapabilitiesManager.getInstance().fetchCapabilities(mContactUri, new ISpecificCapabilitiesListener() {
            @Override
            public void onCapabilitiesUpdate(Capabilities capabilities) {
               refreshedCapabilities(capabilities);
            }
         }, CapabilitiesDefinitions.CapabilitiesReason.CAPABILITIES_REASON_PERIODIC_REFRESH);
      }
   }

   /**
    * Animate the status indicator
    */
   private void animateShowStatusIndicator() {

      // Cancels the checking animation state, then slides the banner down from above by its own
      // height over 500 ms.
      mCheckingCapabilitiesAnimation = false;

      if (!mStatusRolloutIsShowing) {
         mStatusRolloutIsShowing = true;
         mStatusIndicatorTextView.setVisibility(View.VISIBLE);

         // A banner never laid out has height 0, so the slide waits for the next layout to learn
         // its real height.
         if (mStatusIndicatorTextView.getHeight() == 0) {

            ViewTreeObserver vto = mStatusIndicatorTextView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
               @Override
               public void onGlobalLayout() {
                  TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -mStatusIndicatorTextView.getHeight(), 0);
                  translateAnimation.setDuration(500);
                  mStatusIndicatorTextView.startAnimation(translateAnimation);

                  ViewTreeObserver vto = mStatusIndicatorTextView.getViewTreeObserver();
                  // The layout listener removes itself after one run.
                  Utils.removeOnGlobalLayoutListener(vto, this);
               }
            });

         } else {
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, -mStatusIndicatorTextView.getHeight(), 0);
            translateAnimation.setDuration(500);
            mStatusIndicatorTextView.startAnimation(translateAnimation);
         }

      }
   }

   /**
    * Add number casuistic
    */
   private void addNumberStatusIndicator() {
      // Capabilities only apply to one recipient, so a second chip ends the subscription and
      // resets the layout to SMS. Exactly two chips show the SMS broadcast banner and hint; a
      // third hides it.
      if (getValidRecipientsSize() > 1) {
         unsubscribeCapabilitiesEvent(true);
         setOobeTour();

         if (getValidRecipientsSize() > 2) {
            animateHideStatusIndicator();
         } else {
            mStatusIndicatorTextView.setText(R.string.recent_start_sms_broadcast);
            mStatusIndicatorTextView.setBackgroundColor(getResources().getColor(R.color.vf_dark_green));
            mInputMessageEditText.setHint(R.string.chat_send_message_hint);
            animateShowStatusIndicator();
         }
      }
   }

   /**
    * Remove number casuistic
    */
   private void removeNumberStatusIndicator() {
      // Only acts when the last chip is gone: hide the banner and disable the action bar and send
      // button.
      if (getValidRecipientsSize() == 0) {
         animateHideStatusIndicator();
         ((MessageComposerActivity) mActivity).updateActionBarActions(false);
         updateSendButtonState(true);
      }
   }

   /**
    * Animate the status indicator hide
    */
   public void animateHideStatusIndicator() {

      // Slides the banner up by its height over 500 ms and hides it when the animation ends.
      mCheckingCapabilitiesAnimation = false;

      if (mStatusRolloutIsShowing) {
         mStatusRolloutIsShowing = false;
         TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -mStatusIndicatorTextView.getHeight());
         translateAnimation.setDuration(500);
         mStatusIndicatorTextView.startAnimation(translateAnimation);

         translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
               mStatusIndicatorTextView.setVisibility(View.GONE);
            }
         });
      }
   }

   /**
    * Collects the valid numbers entered in the recipients field
    *
    * @return a Set of Phone Numbers
    */
   protected Set<URI> getComposerNumbers() {
      // Collects the valid chip numbers, already in international format, into a set so duplicates
      // count once.
      Set<URI> numbers = new HashSet<>();

      for (RecipientChip recipient : mRecipientsObserver.getRecipientsList()) {
         String number = recipient.getNumber();

         boolean isValid = PhoneNumberUtils.isValidNumber(number);

         if (isValid) {
            numbers.add(new URI(number));
         }
      }

      // The text after the last ';' or ',' is also taken if it is a valid number. Example: "A|100;
      // 200" adds 200. Without any separator the whole text is used only when no chip number was
      // found.
      String lastNumber = "";
      String text = mRecipientsEditText.getText().toString();

      int last = text.lastIndexOf(";");
      int lastIndexSpan = text.lastIndexOf(",");
      if (last > lastIndexSpan) {
         lastIndexSpan = last;
      }
      // A separator at index 0 is treated like no separator.
      if (lastIndexSpan > 0) {
         lastNumber = text.substring(lastIndexSpan + 1, text.length()).trim();
      } else if (numbers.size() == 0) {
         lastNumber = text;
      }

      if (lastNumber.length() > 0) {
         boolean isValid = PhoneNumberUtils.isValidNumber(lastNumber);
         if (isValid) {
            numbers.add(new URI(lastNumber));
         }
      }

      return numbers;
   }

   /**
    * Retrieve number of participants
    */
   private int getParticipantsCount() {
      // Always one more than the composer numbers; openPicker and onActivityResult derive free
      // group slots from it.
      return getComposerNumbers().size() + 1;
   }

   /**
    * Retrieve the topic text without the topic label
    */
   protected String getTopic() {
      // Drops the label and one character. Example: with an 8-character mTopicSpanText, "<label>
      // Hello" of 14 characters gives "Hello"; text shorter than 9 characters gives "".
      String topic = mTopicEditText.getText().toString();
      if (topic.length() == 0 || (mTopicSpanText.length() + 1) > topic.length()) {
         topic = "";
      } else {
         topic = topic.substring(mTopicSpanText.length() + 1, topic.length());
      }
      return topic;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void sendMessage(final FontEditText inputMessage) {
      // When any number is blocked a dialog lists them and sends only through its callback;
      // otherwise sending happens at once.
      final List<URI> numbers = new ArrayList<>(getComposerNumbers());
      int blockedNumbersCount = BlacklistManager.getInstance().blockedNumbersCount(numbers);
      if (blockedNumbersCount > 0) {
         // The unblock action name records whether a group chat or a single chat send was blocked.
         ContactBlockHelper.setUnblockContactsAction((mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) ? "send-group-chat" : "send-chat");
         ContactBlockHelper.showBlockedContactComposerDialog(mActivity, numbers, blockedNumbersCount, new Runnable() {
            @Override
            public void run() {
               sendMessageInternal(inputMessage);
            }
         });
      } else {
         sendMessageInternal(inputMessage);
      }
   }

   private void sendMessageInternal(final FontEditText inputMessage) {
      // The trimmed text is sent; an empty message does nothing.
      final String message = inputMessage.getText().toString().trim();

      if (!TextUtils.isEmpty(message)) {
         View v = getView();
         if (v != null) {
            Button sendButton = (Button) v.findViewById(R.id.btn_chat_send_button);
            // The send button is disabled before any send starts.
            sendButton.setEnabled(false);

            final Set<URI> numbers = getComposerNumbers();

            if (numbers != null && !numbers.isEmpty()) {

               if (mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
                  // A single recipient may be sent as MMS, decided by ChatUtils from the current
                  // tech and the message.
                  if (numbers.size() == 1) {
                     final URI number = numbers.iterator().next();
                     boolean mmsFromXms = (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) ? true : false;

                     boolean sendAsMMS = ChatUtils.shouldConvertToMMS(mmsFromXms, message);

                     if (sendAsMMS) {
                        mFileTransferController.setContactUri(number);

                        // When confirmation is on, the MMS is sent from the dialog callback, which
                        // also opens the chat and finishes; returning here skips the code below.
                        if (Preferences.getShowDialogMmsConfirmation(mActivity)) {
                           mFileTransferController.showMmsConfirmationDialog(new ICustomDialogAction() {
                              @Override
                              public void onSelection(DialogFragment dialog) {
                                 mFileTransferController.sendMMS(mActivity, message, false);
                                 updateRecentEmoticons(message);
                                 startActivity(IntentCreator.openChat(getActivity(), number));
                                 getActivity().finish();
                                 ((FontEditText) getView().findViewById(R.id.et_chat_input_message)).setText("");
                              }
                           });
                           return;
                        } else {
                           mFileTransferController.sendMMS(mActivity, message, false);
                        }

                     } else {
                        // Text goes through the chat controller as XMS for SMS/MMS tech and as IM
                        // otherwise.
                        mChatController.setmURI(number);
                        ChatController.SendMessageResults result = null;
                        try {
                           result = mChatController.sendTextMessage(message, (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) ? Tech.TECH_XMS : Tech.TECH_IM);


                        } catch (RuntimeException e) {
                           // A RuntimeException from sending is shown as the invalid GSM alphabet
                           // popup and the composer stays open.
                           showInvalidSMSForGsmAlphabetPopup();
                           return;
                        }

                        // An SMS that reports SENT also shows the no-network warning.
                        if (((mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) && result == ChatController.SendMessageResults.SENT)) {
                           ChatUtils.showSmsNoNetworkWarning(mActivity);
                        }
                     }
                     updateRecentEmoticons(message);

                     // After sending to one recipient the conversation opens and the composer
                     // activity finishes.
                     startActivity(IntentCreator.openChat(getActivity(), number));
                     getActivity().finish();

                  } else {
                     // Several recipients in a new message: MMS to each number in turn, or an SMS
                     // broadcast after a charset check.
                     boolean mmsFromXms = (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) ? true : false;

                     boolean sendAsMMS = ChatUtils.shouldConvertToMMS(mmsFromXms, message);
                     if (sendAsMMS) {

                        if (Preferences.getShowDialogMmsConfirmation(mActivity)) {
                           mFileTransferController.showMmsConfirmationDialog(new ICustomDialogAction() {
                              @Override
                              public void onSelection(DialogFragment dialog) {
                                 // One MMS per number, each after pointing the controller at that
                                 // number.
                                 for (URI number : numbers) {
                                    mFileTransferController.setContactUri(number);
                                    mFileTransferController.sendMMS(mActivity, message, false);
                                 }

                                 updateRecentEmoticons(message);

                                 getActivity().finish();
                                 ((FontEditText) getView().findViewById(R.id.et_chat_input_message)).setText("");
                              }
                           });
                           return;
                        } else {

                           for (URI number : numbers) {
                              mFileTransferController.setContactUri(number);
                              mFileTransferController.sendMMS(mActivity, message, false);
                           }
                        }

                        updateRecentEmoticons(message);

                        getActivity().finish();
                     } else {

                        try {
                           // Throws on characters the SMS charset cannot carry; the popup is shown
                           // and nothing is sent.
                           ChatUtils.verifySMSCharset(message);
                        } catch (RuntimeException e) {
                           showInvalidSMSForGsmAlphabetPopup();
                           return;
                        }
                        updateRecentEmoticons(message);

                        mChatController.startSMSBroadcast(numbers, message);
                     }

                  }
               } else {
                  // Chat tech starts an RCS group chat, any other tech a broadcast; group chats
                  // are set to chat tech in setSpecificUIComponents.
                  final GroupChatInfo.GroupChatType type = (mTechType == TECH_TYPE.TECH_CHAT) ? GroupChatInfo.GroupChatType.GC_TYPE_RCS : GroupChatInfo.GroupChatType.GC_TYPE_BROADCAST;
                  {
                     // Emoticons used in both topic and message count as recently used.
                     updateRecentEmoticons(getTopic());
                     updateRecentEmoticons(message);

                     mChatController.startGroupChat(type, numbers, getTopic(), message);
                  }
               }

               ((FontEditText) getView().findViewById(R.id.et_chat_input_message)).setText("");
            }
         }
      }
   }

   @Override
   protected void sendFileTransfer() {
      // Same blocked-number gate as sendMessage, but the callback sends the pending file.
      final List<URI> numbers = new ArrayList<>(getComposerNumbers());
      int blockedNumbersCount = BlacklistManager.getInstance().blockedNumbersCount(numbers);
      if (blockedNumbersCount > 0) {
         ContactBlockHelper.setUnblockContactsAction((mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) ? "send-group-chat" : "send-chat");
         ContactBlockHelper.showBlockedContactComposerDialog(mActivity, numbers, blockedNumbersCount, new Runnable() {
            @Override
            public void run() {
               sendFileTransferInternal();
            }
         });
      } else {
         sendFileTransferInternal();
      }
   }

   private void sendFileTransferInternal() {
      // Does nothing without a valid composer number.
      final Set<URI> numbers = getComposerNumbers();
      if (numbers != null && !numbers.isEmpty()) {

         if (mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
            // The dialog check runs first; when it reports a dialog for SMS/MMS tech, nothing is
            // sent.
            if (!mFileTransferController.showFileNotSupportedDialogIfNeeded(null, mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS)) {
               // With one recipient the composer is registered as the media source and the
               // controller gets the contact.
               if (numbers.size() == 1) {
                  for (URI contactUri : numbers) {
                     FileTransferManager.getInstance().addComposerFileTransferMediaSource(contactUri.getUsername());
                     mFileTransferController.setContactUri(contactUri);
                  }
               }

               // MMS with confirmation on sends from the dialog callback; otherwise the file is
               // sent at once with the MMS flag set only for MMS tech.
               if (mTechType == TECH_TYPE.TECH_MMS && Preferences.getShowDialogMmsConfirmation(mActivity)) {
                  mFileTransferController.showMmsConfirmationDialog(new ICustomDialogAction() {
                     @Override
                     public void onSelection(DialogFragment dialog) {
                        mFileTransferController.sendFileTransfer(numbers, false, false);
                     }
                  });
               } else {
                  mFileTransferController.sendFileTransfer(numbers, mTechType == TECH_TYPE.TECH_MMS ? true : false, false);
               }
            }
         } else {
            // A group chat is started with the pending file and the topic.
            mFileTransferController.startGroupChat(numbers, getTopic());
         }

      }
   }

   @Override
   protected void sendFileTransfer(String filePath, ShareAction shareAction) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void handleIsTyping(boolean state) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onEventRegistration(SessionState state, com.dortatra.wcl.Session.SessionRegistrationError sessionRegistrationError, int registrationErrorCode) {

      // The state is stored first so the checks below see it.
      mCurrentState = state;

      // Manage network status (just for group chat)
      if(mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT){
         // Group chats re-evaluate network availability on every registration change; a new
         // message with exactly one chip re-fetches that contact's capabilities instead, since the
         // IM layout needs a registered session.
         evaluateNetworkConnection();
      } else{
         // Update capabilities
         if (getValidRecipientsSize() == 1) {
            refreshedCapabilities();
         }
      }

   }

   @SuppressWarnings("deprecation")
   @Override
   protected OnClickListener createEmoticonsButtonClickListener(FontEditText inputMessage) {
      // The base class asks for the emoticon button listener; the composer's version is used.
      return composerEmoticonsButtonClickListener(inputMessage);
   }

   /**
    * Listener for the Switch technology button clicked event
    *
    * @return The OnClickListener
    */
   private OnClickListener switchTechnology() {
      return new OnClickListener() {
         @Override
         public void onClick(View view) {
            // Toggles between the SMS/MMS and IM layouts; switching to SMS/MMS also shows the
            // KitKat warning tooltip.
            if (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) {
               setLayoutJoyn();
            } else {
               setLayoutXms();
               showKitKatWarningTooltip(true);
            }
         }
      };
   }

   /**
    * Add a new number to the edit text
    *
    * @param number     number to add
    * @param clearField true to replace the text typed after the last recipient, false otherwise
    */
   private void addNumber(final URI number, boolean clearField) {
      // Delegates with the URI's username.
      addNumber(number.getUsername(), clearField);
   }

   /**
    * Add a new number to the edit text
    *
    * @param number     number to add
    * @param clearField true to replace the text typed after the last recipient, false otherwise
    */
   private void addNumber(final String number, boolean clearField) {
      // Single numbers go through the same path as lists.
      List<String> numbers = new ArrayList<>(1);
      numbers.add(number);
      addNumbers(numbers, clearField);
   }

   /**
    * Add new numbers to the edit text
    *
    * @param numbers    numbers to add
    * @param clearField true to replace the text typed after the last recipient, false otherwise
    */
   private void addNumbers(final List<String> numbers, final boolean clearField) {
      // Runs later on the field's message queue. The new "number;" or "name|number;" segments go
      // after the last "; " or ", " and the text after it is kept. Example: "A|100; 20" plus B
      // gives "A|100; B|200; 20".
      mRecipientsEditText.post(new Runnable() {
         @Override
         public void run() {
            String text = "";

            if (mRecipientsEditText.getText() != null) {
               text = mRecipientsEditText.getText().toString();
            }

            // The separator position is computed once, so several numbers all go at the same place
            // and end up in reverse order: adding X then Y to "A|1; " gives "A|1; Y; X; ".
            int last = text.lastIndexOf("; ");
            int lastIndexSpan = text.lastIndexOf(", ");
            if (last > lastIndexSpan) {
               lastIndexSpan = last;
            }

            // clearField keeps the text up to the last separator and its space and drops the rest;
            // with no separator the field is emptied first.
            if (clearField) {
               if (lastIndexSpan > 0) {
                  text = text.substring(0, lastIndexSpan + 2);
               } else {
                  text = "";
               }
            }

            for (String number : numbers) {
               // Get contact number type
               List<Contact> contacts = ContactManager.getInstance().getCachedContactsByNumber(number);

               Contact contact = null;
               if (contacts != null && contacts.size() > 0) {
                  contact = contacts.get(0);
               }

               String contactValue = number + ";";
               if (contact != null) {
                  // Commas and semicolons in the name become spaces, since they are chip
                  // separators.
                  String contactName = contact.getDisplayName().replace(',', ' ').replace(';', ' ');
                  // Contacts with more than one number get the number's type after the name, so
                  // chips for the same contact can be told apart.
                  if (contact.getNumbers().size() > 1) {
                     String numberType = ContactUtils.getContactNumberType(mActivity, contact, number);
                     if (!TextUtils.isEmpty(numberType)) {
                        contactName += " - " + numberType;
                     }
                  }
                  contactValue = contactName + "|" + contactValue;
               }

               if (lastIndexSpan > 0) {
                  text = text.substring(0, lastIndexSpan + 2) + contactValue + text.substring(lastIndexSpan + 1, text.length());
               } else {
                  // Without a separator the segment is put in front of the existing text,
                  // separated by a space.
                  text = contactValue + " " + text;
               }
            }

            mRecipientsEditText.setText(text);
            // Group chats rebuild the chips directly and offer the tour; new messages show or hide
            // the banner depending on whether every added number is valid.
            if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
               mRecipientsObserver.updateAllImageSpan(mRecipientsEditText.getText().toString());
               setOobeTour();
            } else if (areValidNumbers(numbers)) {
               addNumberStatusIndicator();
            } else {
               animateHideStatusIndicator();
            }
            // A collapsed field is collapsed again so the summary chip includes the new numbers.
            if (mIsRecipientsCollapsed) {
               collapseParticipantsList();
            }
         }
      });
   }

   /**
    * Checks if all phone numbers are valid
    *
    * @param numbers numbers to add
    * @return true if all numbers are valid and false otherwise
    */
   private boolean areValidNumbers(List<String> numbers) {
      // An empty list counts as all valid.
      boolean allValid = true;
      for (String number : numbers) {
         boolean isValid = PhoneNumberUtils.isValidNumber(number);
         if (!isValid) {
            allValid = false;
            break;
         }
      }

      return allValid;
   }

   /**
    * Creates the text watcher that updates the contact search while typing recipients
    *
    * @return the text watcher
    */
   @SuppressWarnings("deprecation")
   private DelayedTextWatcher getSearchTextWatcher() {
      // Reacts to recipient changes with no delay. applyChanges searches only for an expanded
      // new-message field; onTextChanged shows the most-contacted adapter while the filter is
      // empty and the search adapter otherwise.
      return new DelayedTextWatcher(0, new ITextWatcherListener() {
         @Override
         public void applyChanges(String text) {
            if (!mIsRecipientsCollapsed && mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
               setSearchFilter(getCurrentSearchFilter());
            }
         }

         @Override
         public void onTextChanged(String text) {
            BaseAdapter adapter = TextUtils.isEmpty(getCurrentSearchFilter()) ? mMostContactedListAdapter : mPreviewSearchListAdapter;
            setPreviewListAdapter(adapter);
         }

         @Override
         public void onInvalidPasteDetected() {
         }
      });
   }

   private void setPreviewListAdapter(BaseAdapter adapter) {
      // Only acts when the adapter changes. The search adapter shows the container with the list
      // and labels invisible until results arrive; the most-contacted adapter cancels the running
      // search.
      if (!adapter.equals(mPreviewSearchList.getAdapter())) {
         mPreviewSearchList.setAdapter(adapter);
         if (adapter instanceof ContactSearchPreviewAdapter) {
            mPreviewContainer.setVisibility(View.VISIBLE);
            mPreviewSearchResultsNumber.setVisibility(View.GONE);
            mPreviewSearchList.setVisibility(View.INVISIBLE);
            mPreviewSearchListBottomDivider.setVisibility(View.INVISIBLE);
            mPreviewSearchListTopDivider.setVisibility(View.INVISIBLE);
            mNoSearchResultsFound.setVisibility(View.INVISIBLE);
         } else if (adapter instanceof MostContactedPreviewAdapter) {
            if (mSearchContactsThread != null) {
               mSearchContactsThread.cancel();
            }
         }
      }
   }

   /**
    * Get the current search filter
    *
    * @return the current search filter
    */
   private String getCurrentSearchFilter() {
      // Returns the trimmed text after the last ';' or ','. Example: "A|100; jo" gives "jo". With
      // no separator, or one at index 0, the whole untrimmed text is returned.
      String text = "";
      if (mRecipientsEditText.getText() != null) {
         text = mRecipientsEditText.getText().toString();
      }

      int last = text.lastIndexOf(";");
      int lastIndexSpan = text.lastIndexOf(",");
      if (last > lastIndexSpan) {
         lastIndexSpan = last;
      }

      String searchText = text;
      if (lastIndexSpan > 0 && text.length() > lastIndexSpan) {
         searchText = text.substring(lastIndexSpan + 1, text.length()).trim();
      }

      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Searching > search: " + searchText);
      return searchText;
   }

   /**
    * Method that perform the search operation in all contacts, in background
    */
   private void setSearchFilter(String searchFilter) {
      // Does nothing before the activity and composer views exist.
      if (mActivity == null || mComposerWrapper == null) {
         return;
      }

      // An empty filter shows most-contacted contacts; otherwise any running search is cancelled
      // and a new thread searches the cached contacts.
      if (TextUtils.isEmpty(searchFilter)) {
         showMostContactedList();
      } else {
         if (mSearchContactsThread != null) {
            mSearchContactsThread.cancel();
         }
         mSearchContactsThread = new SearchContactsThread(searchFilter);
         mSearchContactsThread.start();
      }
   }

   private void showMostContactedList() {
      // The adapter is switched first, cancelling a running search, and the data fill runs on the
      // UI thread.
      setPreviewListAdapter(mMostContactedListAdapter);

      mActivity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // At most five contacts, none already in the composer.
            List<Contact> contacts = getMostContactsFiltered(mMostContactedContacts);
            mMostContactedListAdapter.setData(contacts);

            // The most-contacted list is shown only in new messages with at least one contact;
            // group chats and empty lists hide every preview view.
            if (!contacts.isEmpty() && mComposerType != MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
               mPreviewContainer.setVisibility(View.VISIBLE);
               mPreviewSearchList.setVisibility(View.VISIBLE);
               mPreviewSearchListBottomDivider.setVisibility(View.VISIBLE);
               mPreviewSearchListTopDivider.setVisibility(View.VISIBLE);
               mNoSearchResultsFound.setVisibility(View.GONE);
               mPreviewSearchResultsNumber.setVisibility(View.VISIBLE);
               mPreviewSearchResultsNumber.setText(getString(R.string.search_contacts_most_contacted));
               mPreviewSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                  @Override
                  public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                     // A tap drops the message field's focus before the controller handles the
                     // tapped contact.
                     if (mInputMessageEditText.hasFocus()) {
                        mInputMessageEditText.clearFocus();
                        emptySpaceClicked();
                     }

                     mMostContactedContactsController.startListAction(mMostContactedListAdapter.getItem(i), false, false);
                  }
               });
            } else {
               mPreviewContainer.setVisibility(View.GONE);
               mPreviewSearchResultsNumber.setVisibility(View.GONE);
               mPreviewSearchList.setVisibility(View.GONE);
               mPreviewSearchListBottomDivider.setVisibility(View.GONE);
               mPreviewSearchListTopDivider.setVisibility(View.GONE);
               mNoSearchResultsFound.setVisibility(View.GONE);
            }
         }
      });
   }

   private void updateMostContactedContacts() {
      // Filter passed to the history search; its type mask and period are taken as they are.
      HistoryMostUsedContactsFilter filter = new HistoryMostUsedContactsFilter();
      filter.setTypes(523263);
      filter.setValidPeriod(720L);
      final long time = System.currentTimeMillis();

      HistoryAPI.searchMostUsedContacts(new HistoryAPI.MostUsedContactsCallback() {
         @Override
         public void onContactsLoaded(List<String> strings) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "updateMostContactedContacts | searchMostUsedContacts time = " + (System.currentTimeMillis() - time));
            // Results that arrive after the activity is gone or finishing are dropped.
            if (mActivity == null || mActivity.isFinishing()) {
               return;
            }

            List<Contact> updatedContacts = new ArrayList<>();
            // Each returned number maps to its first cached contact; unknown numbers and blocked
            // contacts are skipped.
            for (String contactURI : strings) {
               List<Contact> contactsList = ContactManager.getInstance().getCachedContactsByNumber(contactURI);
               if (contactsList != null && contactsList.size() > 0) {
                  Contact contact = contactsList.get(0);
                  if (!BlacklistManager.getInstance().isBlocked(contact)) {
                     updatedContacts.add(contact);
                  }
               }
            }

            final List<Contact> finalContacts = updatedContacts;
            mActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // The list is stored and the current search refreshed on the UI thread, so it is
                  // never written from the callback's thread.
                  mMostContactedContacts = finalContacts;
                  setSearchFilter(getCurrentSearchFilter());
               }
            });
         }
      }, filter);
   }

   /**
    * Method that receives a list of contacts and eliminate
    * those that are on the composer and return a filtered list
    *
    * @param contacts all contacts
    * @return at most five contacts that are not on the composer
    */
   public List<Contact> getMostContactsFiltered(List<Contact> contacts) {
      // Keeps contacts in the given order and skips null ones, contacts without numbers, contacts
      // with any number already in the composer, and duplicates.
      List<Contact> contactsResult = new ArrayList<Contact>();

      Set<URI> composerNumbers = getComposerNumbers();
      if (contacts != null && !contacts.isEmpty()) {
         for (Contact contact : contacts) {
            if (contact == null || contact.getNumbersCount() <= 0) {
               if (contactsResult.size() >= 5) {
                  break;
               }
               continue;
            }

            boolean exists = false;
            for (PhoneNumber phoneNumber : contact.getNumbers()) {
               String number = phoneNumber.getValue();
               URI uri = new URI(number);
               // Numbers are compared as URIs built from the raw phone number value.
               if (composerNumbers.contains(uri)) {
                  exists = true;
               }
            }

            if (!exists && !contactsResult.contains(contact)) {
               contactsResult.add(contact);
            }

            // Stops once five contacts are collected.
            if (contactsResult.size() >= 5) {
               break;
            }
         }
      }
      return contactsResult;
   }

   /**
    * Removes contacts from the set it receives and returns that same set.
    */
   public Set<Contact> getSearchContactsFiltered(Set<Contact> contacts) {
      Set<URI> composerNumbers = getComposerNumbers();
      if (contacts != null && !contacts.isEmpty()) {
         for (URI composerUri : composerNumbers) {
            for (Contact contact : contacts) {
               // At most one contact is removed per composer number, the first that has it; the
               // break also ends the iteration before the set changes again. Two contacts sharing
               // a number leave the second in the results.
               if (contact.hasNumber(composerUri.getUsername())) {
                  contacts.remove(contact);
                  break;
               }
            }
         }
      }

      return contacts;
   }

   private void checkCapabilities() {
      // Only new messages use capabilities. With exactly one chip and nothing typed after its ";
      // ", that chip's number is subscribed; any other case ends the subscription and resets the
      // layout to SMS.
      if (mComposerType != MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
         if (getValidRecipientsSize() != 0 && getValidRecipientsSize() <= 1) {
            String text = "";
            if (mRecipientsEditText.getText() != null) {
               text = mRecipientsEditText.getText().toString();
            }

            // Example: "A|100; " subscribes to 100, while "A|100; 2" unsubscribes because a second
            // number is being typed.
            int last = text.lastIndexOf("; ");
            int lastIndexSpan = text.lastIndexOf(", ");
            if (last > lastIndexSpan) {
               lastIndexSpan = last;
            }
            if (lastIndexSpan > 0) {

               String searchText = text.substring(lastIndexSpan + 1, text.length()).trim();

               if (searchText.length() > 0) {
                  unsubscribeCapabilitiesEvent(true);
               } else {
                  subscribeCapabilitiesEvent(mRecipientsObserver.getRecipientsList().get(0).getNumber());
               }
            } else {
               unsubscribeCapabilitiesEvent(true);
            }
         } else {
            unsubscribeCapabilitiesEvent(true);
         }
      }
   }

   private int getValidRecipientsSize() {
      // Counts chips only; numbers are not validated here.
      int size = mRecipientsObserver.getRecipientsList().size();
      if (size < 0) {
         size = 0;
      }
      return size;
   }

   /**
    * Subscribe contact capabilities event
    */
   private void subscribeCapabilitiesEvent(String number) {
      // A second call while subscribed does nothing. An invalid number clears the flag again
      // without subscribing.
      if (!mSubscribeCapabilities) {
         mSubscribeCapabilities = true;

         if (PhoneNumberUtils.isValidNumber(number)) {
            mContactUri = new URI(number);

            // Get capabilities of the contact
            mCapabilitiesController.resume(mContactUri, CapabilitiesController.ResumeAction.RESUME_ACTION_FORCE);
            mFileTransferController.setContactUri(mContactUri);

            // The chip is redrawn with the checking animation until a result or an edit arrives.
            mCheckingCapabilitiesAnimation = true;
            mRecipientsObserver.updateSpans(true);
         } else {
            mSubscribeCapabilities = false;
         }
      }
   }

   /**
    * Unsubscribe contact capabilities event
    *
    * @param updateLayout true to switch the layout back to SMS
    */
   private void unsubscribeCapabilitiesEvent(boolean updateLayout) {
      // Only acts while subscribed: the file transfer contact is cleared, the controller paused
      // and the stored capabilities forgotten.
      if (mSubscribeCapabilities) {
         mFileTransferController.setContactUri(null);
         mCheckingCapabilitiesAnimation = false;
         mSubscribeCapabilities = false;
         mCapabilitiesController.pause();
         mCapabilities = null;

         // With updateLayout, the tech goes back to SMS, the chips are redrawn in SMS colours, the
         // send button and input style are refreshed and the tech switch is disabled.
         if (updateLayout) {
            mTechType = TECH_TYPE.TECH_SMS;

            showTechChange(Tech.TECH_XMS);

            mRecipientsObserver.updateSpans(false);
            mRecipientsObserver.updateFirstSpanBackground();
            updateSendButtonState(true);
            setInputTextAppearance(mTechType);

            mTechTypeContainer.setOnClickListener(null);
            mTechTypeContainer.setEnabled(false);
            mIsTechSwitchAllowed = false;
            mTechTypeCorner.setVisibility(View.GONE);

            // With one chip the banner shows the same SMS broadcast text and hint that
            // addNumberStatusIndicator uses for two.
            if (getValidRecipientsSize() == 1) {
               mStatusIndicatorTextView.setText(R.string.recent_start_sms_broadcast);
               mStatusIndicatorTextView.setBackgroundColor(getResources().getColor(R.color.vf_dark_green));
               mInputMessageEditText.setHint(R.string.chat_send_message_hint);
               animateShowStatusIndicator();
            }
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void activityResult(int requestCode, int resultCode, Intent data) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void createSpecificLongClickDialog(List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, MessageEntry entry) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void showSpecificOobeTour() {
      // Same preference check as onResume. The tour highlights the add-contact button plus the
      // topic wrapper in group chats or the input wrapper otherwise, and is given the preference
      // key for that type.
      if ((!Preferences.getBoolean(getActivity(), "oobe_composer_single_tour", false) && mComposerType != MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) ||
            (!Preferences.getBoolean(getActivity(), "oobe_composer_group_tour", false) && mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT)) {
         View view = getView();
         if (view != null) {
            List<Rect> viewsPositions = new ArrayList<>();
            Rect bounds = new Rect();

            view.findViewById(R.id.iv_add_contact).getGlobalVisibleRect(bounds);
            viewsPositions.add(bounds);
            if (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
               Rect topicBounds = new Rect();
               view.findViewById(R.id.ll_topic_wrapper).getGlobalVisibleRect(topicBounds);
               viewsPositions.add(topicBounds);
               showOverlayedOobeDialog(viewsPositions, "oobe_composer_group_tour", null, false, OverlayedOobeTourDialog.TOUR_TYPE.GROUP_CHAT_COMPOSER);
            } else {
               Rect inputBounds = new Rect();
               view.findViewById(R.id.ll_input_composer_wrapper).getGlobalVisibleRect(inputBounds);
               viewsPositions.add(inputBounds);
               showOverlayedOobeDialog(viewsPositions, "oobe_composer_single_tour", null, false, OverlayedOobeTourDialog.TOUR_TYPE.SINGLE_CHAT_COMPOSER);
            }
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected void setOobeTour() {
      // Waits for the action bar to lay out and calls showOobeTour on each layout pass until the
      // listener is removed 3000 ms after the first pass; every call adds another such listener.
      Activity actviity = getActivity();
      if (actviity == null) {
         return;
      }
      final ActionBar actionBar = (ActionBar) actviity.findViewById(R.id.ab_actionbar);
      ViewTreeObserver vto = actionBar.getViewTreeObserver();
      if (vto != null) {
         vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
               if (mActivity != null) {
                  showOobeTour();
               }

               final ViewTreeObserver.OnGlobalLayoutListener listener = this;

               new Handler().postDelayed(new Runnable() {
                  @Override
                  public void run() {
                     if (actionBar.getViewTreeObserver() != null) {
                        Utils.removeOnGlobalLayoutListener(actionBar.getViewTreeObserver(), listener);
                     }
                  }
               }, 3000);
            }
         });
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateLocationState(Location info) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onEventFileTransferStateChanged(FileTransferInfo ftMessage) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onEventFileTransferProgress(int id, long total, long transferred) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onContactDeleted(long contactId) {
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setContactPhotos(long contactId) {
   }

   @Override
   public void selectContactNumber(String number) {
      // Appends the chosen number without clearing typed text.
      addNumber(number, false);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void refreshContact(long oldContactId, Contact contact) {
      // The contact subscription is renewed with the current numbers and the chips are rebuilt so
      // names reflect the changed contact.
      unsubscribeContactEvents();
      subscribeContactEvents();
      refreshContactsInfo();
   }

   /**
    * Used to refresh contacts info on the list
    */
   private void refreshContactsInfo() {
      ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Refreshing contacts info");
      Set<URI> numbers = getComposerNumbers();
      if (numbers != null && !numbers.isEmpty()) {
         // The field is cleared at once; each addNumber runs later from the field's queue with
         // clearField true, so the numbers come back in set order with freshly looked-up names.
         mRecipientsEditText.setText("");
         for (URI number : numbers) {
            addNumber(number, true);
         }

         // This redraw runs before the posted adds, on the cleared text.
         mRecipientsObserver.updateSpans(true);
      }

      String filter = getCurrentSearchFilter();
      // A visible preview with a non-empty filter is searched again so results show updated
      // contacts.
      if (mPreviewContainer.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(filter)) {
         setSearchFilter(filter);
      }
   }

   /**
    * Checks whether a group chat can be started and updates the rollout and send button
    */
   private void evaluateNetworkConnection() {
      if (mActivity != null) {
         // Group chats can be started only while registered, with airplane mode off and a network
         // connection; the banner and send button follow that result.
         mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
               if (SessionAPI.getSessionState() == SessionState.REG_STATE_REGISTERED && !Utils.isAirplaneModeOn(mActivity) && PlatformService.isConnected()) {
                  hideStatusRollout();
                  mGroupChatNetworkConnectionAvailable = true;
               } else {
                  showGroupChatUnavailableRollout();
                  mGroupChatNetworkConnectionAvailable = false;
               }
               // false keeps the input composer as it is while only the send state changes.
               updateSendButtonState(false);
            }
         });
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getShareFilter() {
      // "NONE", "SINGLE", "GROUP" or "BROADCAST" by the number of valid recipients and composer
      // type; updateEmoticonButtonBackgroundResource passes it to the module check for stickers.
      Set<URI> recipients = getComposerNumbers();
      if (recipients == null || recipients.isEmpty()) {
         return "NONE";
      } else if (recipients.size() == 1) {
         return "SINGLE";
      } else {
         return (mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT ? "GROUP" : "BROADCAST");
      }
   }

   /**
    * Show rollout with a network not available warning for group chats
    */
   private void showGroupChatUnavailableRollout() {
      if (mActivity != null) {
         ActionBar actionBar = ((MessageComposerActivity) mActivity).getActionbar();
         if (actionBar != null) {
            // A permanent action bar rollout with the no-network warning above the chat fragment
            // and composer scroll view.
            actionBar.showStatusRollout(true, ActionBar.ROLLOUT_DURATION_PERMANENT,
                  mActivity.getString(R.string.group_chat_session_offline_warn_no_network),
                  mActivity.getResources().getColor(R.color.white),
                  mActivity.getResources().getColor(R.color.vf_blue), mActivity.findViewById(R.id.fl_chat_fragment),
                  mActivity.findViewById(R.id.sv_composer_scroll));
         }
      }
   }

   /**
    * Hide the status rollout
    */
   private void hideStatusRollout() {
      if (mActivity != null) {
         ActionBar actionBar = ((MessageComposerActivity) mActivity).getActionbar();
         if (actionBar != null) {
            // Removes the rollout from the same two views it was shown over.
            actionBar.hideStatusRollout(true, mActivity.findViewById(R.id.fl_chat_fragment),
                  mActivity.findViewById(R.id.sv_composer_scroll)
            );
         }
      }
   }

   /**
    * Subscribe network status changes and update UI accordingly
    */
   private synchronized void subscribeNetworkChanges() {
      // Registers once and only for group chats; each connectivity broadcast re-evaluates whether
      // the group chat can be sent. Both methods are synchronized so registering and unregistering
      // cannot interleave.
      if (mActivity != null && mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT && mNetworkConnectionChangeBroadcastReceiver == null) {
         //Broadcast action received
         mNetworkConnectionChangeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
               evaluateNetworkConnection();
            }
         };

         mActivity.registerReceiver(mNetworkConnectionChangeBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
      }
   }

   /**
    * Unsubscribe network status changes
    */
   private synchronized void unsubscribeNetworkChanges() {
      if (mNetworkConnectionChangeBroadcastReceiver != null && mActivity != null) {
         // The field is nulled so the next subscribe registers a fresh receiver.
         mActivity.unregisterReceiver(mNetworkConnectionChangeBroadcastReceiver);
         mNetworkConnectionChangeBroadcastReceiver = null;
      }
   }


   private void collapseParticipantsList() {
      // The flag is set even with one chip or none, but only more than one chip changes the field.
      mIsRecipientsCollapsed = true;

      if (getValidRecipientsSize() > 1) {
         // Runs after layout so the field and button widths are known.
         mRecipientsEditText.post(new Runnable() {
            @Override
            public void run() {
               if (mActivity != null) {
                  View addButton = mActivity.findViewById(R.id.ll_add_contact_wrapper);
                  RecipientChip firstChip = mRecipientsObserver.getRecipientsList().get(0);
                  // Builds "first name +N more". Example: 4 chips replace "[1]" with 3.
                  String andMore = " " + mActivity.getString(R.string.chat_message_composer_more_collapsed_recipients).replace("[1]", "" + (getValidRecipientsSize() - 1));
                  // The first name is shortened to the field's inner width, plus the add button
                  // width it is about to take over, minus chip padding and the width of the
                  // suffix.
                  CharSequence name = TextUtils.ellipsize(firstChip.getName(), mRecipientsEditText.getPaint(),
                        (mRecipientsEditText.getWidth() - mRecipientsEditText.getPaddingLeft() - mRecipientsEditText.getPaddingRight() + addButton.getWidth() -
                              2 * mRecipientsObserver.mChipPadding - mRecipientsEditText.getPaint().measureText(andMore)), TextUtils.TruncateAt.END);
                  SpannableString ss = new SpannableString(name + andMore);
                  TextPaint paint = mRecipientsEditText.getPaint();

                  // The summary chip is drawn without further ellipsizing and covers the whole
                  // text.
                  Bitmap chip = mRecipientsObserver.createUnselectedChip(ss.toString(), paint, 0, false);

                  ImageSpan imageSpan = new ImageSpan(getActivity(), chip, DynamicDrawableSpan.ALIGN_BOTTOM);
                  ss.setSpan(imageSpan, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                  // The watcher is detached so the summary text is not parsed into chips;
                  // expandParticipantsList attaches it again.
                  mRecipientsEditText.removeTextChangedListener(mRecipientsObserver);

                  mRecipientsEditText.setText(ss);
                  // The button width is saved before hiding it so expanding can offset chip
                  // widths.
                  mAddContactButtonWidth = addButton.getWidth();
                  addButton.setVisibility(View.GONE);
               }
            }
         });
      }
   }

   private void expandParticipantsList() {
      // The flag is cleared first, so checkComposerNumber in the posted task closes a pending
      // number.
      mIsRecipientsCollapsed = false;

      mRecipientsEditText.post(new Runnable() {
         @Override
         public void run() {
            if (mActivity != null) {
               checkComposerNumber();
               // The chip list, not the summary text, is the source: every chip is written back as
               // "name|number; ".
               List<RecipientChip> recipients = new ArrayList<>(mRecipientsObserver.getRecipientsList());
               String recipientsText = "";
               for (RecipientChip chip : recipients) {
                  recipientsText += chip.getName() + "|" + chip.getNumber() + "; ";
               }
               mInputMessageEditText.setMaxLines(1);

               mRecipientsEditText.setText(recipientsText);

               View addButton = mActivity.findViewById(R.id.ll_add_contact_wrapper);
               // While the add button is still hidden, chips are drawn narrower by its saved
               // width.
               mRecipientsObserver.updateSpans(true, addButton.getVisibility() == View.VISIBLE ? 0 : -mAddContactButtonWidth);

               // The recipients observer is attached again now that the text holds real chip
               // segments.
               mRecipientsEditText.addTextChangedListener(mRecipientsObserver);

               addButton.setVisibility(View.VISIBLE);
            }
         }
      });

   }

   @Override
   public void addChatMessage(ChatMessage message) {
   }

   @Override
   public void updateChatMessage(ChatMessage message) {
   }

   @Override
   public void addGroupChatMessage(GroupChatMessage gcMessage) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void updateGroupChatMessage(GroupChatMessage gcMessage) {

   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void updateGroupChatInfo(GroupChatInfo groupChatInfo) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setupChat(URI uri) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void setupGroupChat(GroupChatInfo gcInfo, boolean firstTime) {
      // Opens the new group chat and finishes the composer.
      startActivity(IntentCreator.openGroupChat(getActivity(), gcInfo.getUri()));
      getActivity().finish();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void showTyping(URI uri) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void hideTyping(URI uri) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void requestSubject(Set<URI> uris) {

   }


   /**
    * {@inheritDoc}
    */
   @Override
   public void updateParticipant(GroupChatParticipant participant) {

   }

   /*************************************** Multimessaging implementations *************************************************************************/

   /**
    * {@inheritDoc}
    */
   @Override
   public void showCustomDialog(DialogFragment customDialog) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void dismissCustomDialog() {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onModifiedMessageReceived(String id, String messageSender, String messageReceiver, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String pluginFetchUrl, Bundle extraInfos) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void remoteViews(String id, String mimeType, RemoteViews remoteViews) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void objectReceived(String pluginId, String originalId, String mimeType) {

   }

   @Override
   public void createObject(String extensionMimetype, String objectMimetype, String text, String extensionId, String streamId, String userId) {
      // Plugin objects are sent only for a new message with exactly one valid number, then that
      // chat opens and the composer finishes.
      final Set<URI> numbers = getComposerNumbers();
      if (numbers != null && !numbers.isEmpty()) {

         if (mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
            if (numbers.size() == 1) {
               final URI number = numbers.iterator().next();
               mChatController.setmURI(number);

               super.sendPluginMessage(number, extensionMimetype, objectMimetype, text, extensionId, streamId, userId);

               startActivity(IntentCreator.openChat(getActivity(), number));
               getActivity().finish();
            }
         }

      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void remoteSessionViews(String sessionId, String mimeType, RemoteViews remoteViews, String url) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onSessionStarted(PluginSessionInfo sessionInfo) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onSessionChanged(PluginSessionInfo sessionInfo) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void onSessionClosed(PluginSessionInfo sessionInfo) {

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void noSessionsAvailable() {

   }

   /**
    * Internal class used to handle the text change of the chat input message field related with text and emoticons
    */
   private class InputTextChangeObserver implements TextWatcher {

      /**
       * Field watched by this observer; the before and on callbacks record state that
       * afterTextChanged uses.
       */
      private FontEditText mInputMessage;
      /**
       * Cursor position to restore after the text is rewritten.
       */
      private int mCursorIndex;
      private String mPreviousText;
      private String mCurrentText;

      /**
       * Range of the last emoticon image found before the cursor, or -1 when none; used when a
       * backspace should remove the whole emoticon.
       */
      private int emoStartCursorIndex;
      private int emoEndCursorIndex;

      /**
       * -1 means no change seen yet; the first onTextChanged skips hiding the banner.
       */
      private int mPreviousTextSize = -1;
      private int mCurrentTextSize = -1;

      /**
       * Whether the text was last judged to need MMS, so the MMS toast only appears on the change
       * into MMS.
       */
      private boolean mIsMMS;

      /**
       * A value that can differ from any real hint, so the first afterTextChanged always sets a
       * hint.
       */
      private String lastHint = "empty";

      /**
       * Constructor.
       *
       * @param inputMessage the input message field
       */
      public InputTextChangeObserver(FontEditText inputMessage) {
         mInputMessage = inputMessage;
         // Starts from the field's current text so the first comparison has a baseline.
         mPreviousText = mInputMessage.getText().toString().trim();
         mCursorIndex = inputMessage.getSelectionStart();
      }

      /**
       * Update the character counter.
       *
       * @param textChanged true if the text has changed, false otherwise
       */
      public void updateCharCounter(boolean textChanged) {
         // Three outcomes: MMS hides the SMS counter and shows the MMS switch text, toasting once
         // when text changed and recipients exist; a single segment above N_XMS_MIN_CHARACTERS
         // hides the counter; anything else shows it.
         boolean shouldConvertMMS = ChatUtils.shouldConvertToMMS((mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) ? true : false, mInputMessage.getText().toString());

         if (shouldConvertMMS) {

            hideSmsCharCounter();
            updateSwitchTechText(true);
            // The toast only appears on the change into MMS while text changes and at least one
            // chip exists.
            if (!mIsMMS && textChanged && getValidRecipientsSize() > 0) {
               Toast.makeText(mActivity, R.string.chat_message_as_mms, Toast.LENGTH_SHORT).show();
            }
            mIsMMS = true;
         } else if (ChatUtils.getSmsCounter(mInputMessage.getText().toString()) > N_XMS_MIN_CHARACTERS && ChatUtils.getSmsCounterSegment(mInputMessage.getText().toString()) <= 1) {
            hideSmsCharCounter();
            updateSwitchTechText(false);
            mIsMMS = false;
         } else {
            mSmsCharCounter.setText(ChatUtils.getSmsCounterText("" + mInputMessage.getText()));
            showSmsCharCounter();
            updateSwitchTechText(false);
            mIsMMS = false;
         }
      }

      @Override
      public void afterTextChanged(Editable editable) {
         // Uses the text and cursor recorded by the earlier callbacks; when onTextChanged restored
         // the previous text they are equal and nothing is rewritten.
         String previousText = mPreviousText;
         String currentText = mCurrentText;
         int cursorIndex = mCursorIndex;

         boolean textChanged = !previousText.equals(currentText);

         String newHint = "";
         if (currentText != null && textChanged) {
            // The cursor is clamped to the new length before setNewText rewrites the text.
            if (cursorIndex > currentText.length()) {
               cursorIndex = currentText.length();
            }
            setNewText(mInputMessage, previousText, currentText, cursorIndex);
         }

         String message = mInputMessage.getText().toString();

         // An empty field gets the group hint for chat tech or group chats and the normal hint
         // otherwise; non-empty text clears the hint.
         if (message.length() == 0) {

            if (mTechType == TECH_TYPE.TECH_CHAT || mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT) {
               newHint = getString(R.string.chat_send_message_hint_group);
            } else {
               newHint = getString(R.string.chat_send_message_hint);
            }
         }

         // The hint is only set when it changes.
         if (!newHint.equals(lastHint)) {
            lastHint = newHint;
            mInputMessage.setHint(lastHint);
         }

         // The SMS counter is updated only for SMS or MMS tech.
         if (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) {
            updateCharCounter(textChanged);
         }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         // A null sequence gives size 0.
         mPreviousText = (s != null) ? s.toString() : null;

         if (mPreviousText == null) {
            mPreviousTextSize = 0;
         } else {
            mPreviousTextSize = mPreviousText.length();
         }

         // Records the emoticon just before the cursor so a backspace can remove it.
         getLastEmoticonIndexesBeforeSelectionStart();
      }

      /**
       * Get the cursor index of the last emoticon before the selection start that is being observed.
       */
      private void getLastEmoticonIndexesBeforeSelectionStart() {
         // Looks for image spans in up to 8 characters before the cursor and keeps the last one.
         // Example: cursor 20 searches 12 to 20, cursor 5 searches 0 to 5.
         int[] lastEmoticonIndex = {-1, -1};

         int cursorStart = mInputMessage.getSelectionStart();
         int offset = 8;
         int offsetPosition = cursorStart - offset > 0 ? cursorStart - offset : 0;

         ImageSpan[] spans = mInputMessage.getText().getSpans(offsetPosition, cursorStart, ImageSpan.class);

         if (spans.length > 0) {
            // The last span in the array is taken as the one nearest the cursor.
            lastEmoticonIndex[0] = mInputMessage.getText().getSpanStart(spans[spans.length - 1]);
            lastEmoticonIndex[1] = mInputMessage.getText().getSpanEnd(spans[spans.length - 1]);
         }

         emoStartCursorIndex = lastEmoticonIndex[0];
         emoEndCursorIndex = lastEmoticonIndex[1];
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Records the text and, for deletions, decides whether afterTextChanged should rewrite.
         mCurrentText = s.toString();

         boolean skipHideRollout = false;
         // The first call only sets the size, so the banner is not hidden on setup.
         if (mCurrentTextSize == -1) {
            skipHideRollout = true;
         }
         mCurrentTextSize = mCurrentText.length();

         // Going from empty to non-empty or back updates the send button and the emoticon delete
         // key.
         if ((mPreviousTextSize == 0 && mCurrentTextSize > 0) || (mPreviousTextSize > 0 && mCurrentTextSize == 0)) {
            updateSendButtonState(true);
            updateDeleteButtonEmoticonsVisibility(mCurrentTextSize);
         }


         // Deletions of a selection or of more than one character keep the previous text as the
         // current value, so afterTextChanged leaves the edit as it is.
         if (before > count) {
            int amountDeleted = before - count;

            if (mInputMessage.getSelectionStart() != mInputMessage.getSelectionEnd() || amountDeleted != 1) {
               mCurrentText = mPreviousText;
               return;
            }

            String text = mInputMessage.getText().toString();
            if (text.length() > 0) {
               // A single backspace goes to fixEmoticonString, which returns the corrected text
               // and sets the new cursor through newSelection.
               MutableInteger newSelection = new MutableInteger(mInputMessage.getSelectionStart());
               text = fixEmoticonString(mActivity, mInputMessage, mPreviousText, text, emoStartCursorIndex, emoEndCursorIndex, newSelection);

               mCurrentText = text;
               mCursorIndex = newSelection.value;
               return;
            }
         }

         // Any length change after the first one hides the status banner.
         if (!skipHideRollout && mPreviousTextSize != mCurrentTextSize) {
            animateHideStatusIndicator();
         }

         if (!mPreviousText.equals(mCurrentText)) {
            // After an insertion the cursor goes to its end. Example: inserting "ab" at 3 gives 5.
            mCursorIndex = start + count;
         }

      }
   }

   /**
    * Internal class used to handle the text change of the chat topic field related with text and emoticons
    */
   private class TopicTextChangeObserver implements TextWatcher {

      /**
       * The topic field this observer formats.
       */
      private EditText mTopicEditText;
      private TextView mCounter;

      private int mCursorIndexTopic;
      private String mPreviousTopicText;
      private String mCurrentTopicText;

      private int emoStartCursorIndexTopic;
      private int emoEndCursorIndexTopic;

      // Span
      private int mMaxTopicSize = 25;
      private int mChipHeight;
      private int mChipPadding;
      private float mChipFontSize;
      private int mTextPaddingBottom;

      /**
       * Constructor.
       *
       * @param topicEditText the topic field
       * @param counter       the topic counter
       */
      private TopicTextChangeObserver(EditText topicEditText, TextView counter) {
         mTopicEditText = topicEditText;
         mCounter = counter;

         mChipHeight = (int) getResources().getDimension(R.dimen.chat_composer_chip_height);
         mChipPadding = (int) Utils.convertDpToPixel(getActivity(), 3);
         mTextPaddingBottom = (int) Utils.convertDpToPixel(getActivity(), 4);
         mChipFontSize = getResources().getDimension(R.dimen.chat_composer_text_size);

         // The observer is created before the label gains its trailing space, so maxLength = 25 +
         // old label length + 2 equals 25 + final label length + 1. Example: a 7-character label
         // gives 34.
         int maxLength = mMaxTopicSize + mTopicSpanText.length() + 2;
         InputFilter[] fArray = new InputFilter[2];
         fArray[0] = new InputFilter.LengthFilter(maxLength);
         // Input containing a newline is dropped whole: returning "" replaces it with nothing and
         // null accepts it unchanged. Pasting "ab\ncd" inserts nothing.
         fArray[1] = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
               for (int i = start; i < end; i++) {
                  if (source.charAt(i) == '\n') {
                     return "";
                  }
               }
               return null;
            }
         };

         mTopicEditText.setFilters(fArray);

         // Starting cursor and text so the first comparison has a baseline.
         mCursorIndexTopic = mTopicEditText.getSelectionStart();
         mPreviousTopicText = mTopicEditText.getText().toString().trim();
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
         // Stores the text before the change, as the message observer does.
         mPreviousTopicText = (s != null) ? s.toString() : null;
         getLastEmoticonIndexesBeforeSelectionStart();
      }

      /**
       * Get the cursor index of the last emoticon before the selection start that is being observed.
       */
      private void getLastEmoticonIndexesBeforeSelectionStart() {
         // Same 8-character look-back as the message observer, applied to the topic.
         int[] lastEmoticonIndex = {-1, -1};

         int cursorStart = mTopicEditText.getSelectionStart();
         int offset = 8;
         int offsetPosition = cursorStart - offset > 0 ? cursorStart - offset : 0;

         ImageSpan[] spans = mTopicEditText.getText().getSpans(offsetPosition, cursorStart, ImageSpan.class);

         if (spans.length > 0) {
            lastEmoticonIndex[0] = mTopicEditText.getText().getSpanStart(spans[spans.length - 1]);
            lastEmoticonIndex[1] = mTopicEditText.getText().getSpanEnd(spans[spans.length - 1]);
         }

         emoStartCursorIndexTopic = lastEmoticonIndex[0];
         emoEndCursorIndexTopic = lastEmoticonIndex[1];
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Records the new text, moves the cursor after an insertion and updates the emoticon
         // delete key from the topic length without the label.
         mCurrentTopicText = s.toString();

         if (!mPreviousTopicText.equals(mCurrentTopicText)) {
            mCursorIndexTopic = start + count;
         }

         updateDeleteButtonEmoticonsVisibility(getTopic().length());

         if (before > count) {
            String text = mTopicEditText.getText().toString();

            // A deletion that leaves too little text or puts the cursor inside the label restores
            // the previous text, redraws the label span and puts the cursor after it. Example:
            // with an 8-character label, a cursor at 6 goes back to 10.
            if (mPreviousTopicText.length() < mTopicSpanText.length() + 2 || mCursorIndexTopic < mTopicSpanText.length() + 1) {
               mCurrentTopicText = mPreviousTopicText;
               mCursorIndexTopic = mTopicSpanText.length() + 2;
               updateSpans();
               return;
            }

            int amountDeleted = before - count;

            // A single backspace may remove a whole emoticon through fixEmoticonString; any other
            // deletion keeps the previous text.
            if (mTopicEditText.getSelectionStart() == mTopicEditText.getSelectionEnd() && amountDeleted == 1) {
               if (text.length() > 0) {
                  MutableInteger newSelection = new MutableInteger(mTopicEditText.getSelectionStart());
                  text = fixEmoticonString(mActivity, mTopicEditText, mPreviousTopicText, text, emoStartCursorIndexTopic, emoEndCursorIndexTopic, newSelection);

                  mCurrentTopicText = text;
                  mCursorIndexTopic = newSelection.value;
               }
            } else {
               mCurrentTopicText = mPreviousTopicText;
            }
         }
      }

      @SuppressLint("DefaultLocale")
      @Override
      public void afterTextChanged(Editable editable) {
         // When the text changed, emoticons become images, the label span is reapplied, the text
         // and clamped cursor are set and the counter updated.
         String previousText = mPreviousTopicText;
         String currentText = mCurrentTopicText;
         int cursorIndex = mCursorIndexTopic;

         if (currentText != null && previousText != null) {
            if (!previousText.equals(currentText)) {
               if (cursorIndex > currentText.length()) {
                  cursorIndex = currentText.length();
               }

               // A null result means nothing needs rewriting; the counter is still updated.
               SpannableString newText = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImagesOnText(mActivity, previousText, currentText, mTopicEditText.getText(), R.dimen.emoticon_message_composer, false, true);
               if (newText != null) {
                  newText = getTopicSpan(newText);
                  mTopicEditText.clearComposingText();
                  mTopicEditText.setText(newText);
                  mTopicEditText.setSelection(cursorIndex);
                  mTopicEditText.setTypeface(FontUtils.getFont(mActivity, "Roboto_Bold.ttf"));
               }

               updateCounter();
            }
         }
      }

      private void updateCounter() {
         // Counts characters left before the length filter's limit, showing the counter at 5 or
         // fewer. Example: an 8-character label gives 34; with 31 characters typed the counter
         // shows 3.
         int max = mMaxTopicSize + mTopicSpanText.length() + 1;

         int dif = max - mTopicEditText.getText().toString().length();
         if (dif > 5) {
            mCounter.setVisibility(View.GONE);
         } else {
            mCounter.setVisibility(View.VISIBLE);
            mCounter.setText(dif + "");
         }
      }

      /**
       * Update Spans
       */
      private void updateSpans() {
         // Redraw without moving the cursor.
         updateSpans(-1);
      }

      /**
       * Update Spans
       */
      @SuppressLint("DefaultLocale")
      private void updateSpans(int selection) {
         // Rebuilds from the stored text with emoticon images and the label image span, then
         // reapplies the typeface.
         String text = mCurrentTopicText;

         SpannableString ss = EmoticonManager.getInstance(mActivity).replaceEmoticonsWithImages(mActivity, text, R.dimen.emoticon_chat_balloon, true);

         TextPaint paint = mTopicEditText.getPaint();
         Bitmap topic = createTopicSpan(mTopicSpanText, paint);

         ImageSpan is = new ImageSpan(getActivity(), topic);

         ss.setSpan(is, 0, mTopicSpanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

         mTopicEditText.setText(ss);

         // -1 leaves the cursor where setText put it.
         if (selection != -1) {
            mTopicEditText.setSelection(selection);
         }

         mTopicEditText.setTypeface(FontUtils.getFont(mActivity, "Roboto_Bold.ttf"));
      }

      /**
       * Applies the topic label span to the given text
       */
      private SpannableString getTopicSpan(SpannableString ss) {
         // Adds the label image span to text already holding emoticon images.
         TextPaint paint = mTopicEditText.getPaint();
         Bitmap topic = createTopicSpan(mTopicSpanText, paint);

         ImageSpan is = new ImageSpan(getActivity(), topic);

         ss.setSpan(is, 0, mTopicSpanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         return ss;
      }

      /**
       * Creates a bitmap of a topic
       *
       * @return The bitmap
       */
      private Bitmap createTopicSpan(String name, TextPaint paint) {
         // Draws the label as a bitmap in the theme's label colour, as wide as the ellipsized text
         // plus padding on both sides. The paint is the field's own, so the size, colour and
         // typeface set here apply to the field as well.
         int height = mChipHeight;

         int iconWidth = 0;


         float[] widths = new float[1];
         paint.getTextWidths(" ", widths);


         // The label may use the field's inner width minus the width of one space.
         CharSequence ellipsizedText = ellipsizeText(name, paint, calculateAvailableWidth() - iconWidth - widths[0]);


         // Never negative, since bitmaps cannot have a negative width.
         int width = Math.max(0, (int) Math.floor(paint.measureText(ellipsizedText, 0, ellipsizedText.length()) + (mChipPadding * 2) + iconWidth));


         Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

         Canvas canvas = new Canvas(tmpBitmap);
         TypedValue tvColor = new TypedValue();

         mActivity.getTheme().resolveAttribute(R.attr.topicSpanTextColor, tvColor, true);


         paint.setColor(getActivity().getResources().getColor(tvColor.resourceId));
         paint.setTypeface(FontUtils.getFont(mActivity, "Roboto_Regular.ttf"));
         canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding, getTextYOffset(height), paint);

         return tmpBitmap;
      }

      private CharSequence ellipsizeText(CharSequence text, TextPaint paint, float maxWidth) {
         // Sets the chip font size on the shared paint before measuring.
         paint.setTextSize(mChipFontSize);
         return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
      }

      private float calculateAvailableWidth() {
         // Depends on getWidth, so before layout it goes negative; the topic is redrawn after the
         // first layout.
         return mTopicEditText.getWidth() - mTopicEditText.getPaddingLeft() - mTopicEditText.getPaddingRight() - (mChipPadding * 2);
      }

      private float getTextYOffset(int height) {
         // Text baseline inside the chip
         return height - mTextPaddingBottom;
      }
   }


   /**
    * Internal class used to handle the chips
    */
   private class TextChangeObserver implements TextWatcher {

      /**
       * Chips in text order, each with its text range; updateAllImageSpan replaces the whole list
       * each time it parses.
       */
      private List<RecipientChip> mRecipientsList;
      /**
       * The owning fragment, used to run its checkCapabilities.
       */
      private MessageComposerFragment mMessageComposerFragment;

      private EditText mRecipients;

      // Span
      private int mChipHeight;
      private int mChipPadding;
      private float mChipFontSize;

      private int mTextPaddingBottom;

      // Selected chips
      private List<String> mSelectedNumbers;

      /**
       * True while no chips exist; the first chip in a new message then moves focus to the message
       * and shows the keyboard once.
       */
      private boolean mClearedComposer = true;

      public TextChangeObserver(MessageComposerFragment messageComposerFragment, EditText recipients) {
         mMessageComposerFragment = messageComposerFragment;
         mRecipientsList = new ArrayList<>();

         mRecipients = recipients;

         // Same padding as the topic chips, with the recipients chip height.
         mChipHeight = (int) getResources().getDimension(R.dimen.chat_composer_topic_chip_height);
         mChipPadding = (int) Utils.convertDpToPixel(getActivity(), 3);
         mTextPaddingBottom = (int) Utils.convertDpToPixel(getActivity(), 4);
         mChipFontSize = getResources().getDimension(R.dimen.chat_composer_text_size);

         mSelectedNumbers = new ArrayList<>();
      }

      /**
       * Get recipients list
       *
       * @return the recipients list
       */
      public List<RecipientChip> getRecipientsList() {
         // The live list, not a copy; callers that change it while iterating copy it first.
         return mRecipientsList;
      }

      /**
       * Remove a recipient from the list
       *
       * @param chip to remove
       */
      public void removeRecipient(RecipientChip chip) {
         // Only the list changes here; callers rebuild the text afterwards.
         mRecipientsList.remove(chip);
         removeNumberStatusIndicator();
         checkSelectedChips();
      }

      @Override
      public void afterTextChanged(Editable s) {

         // In a new message the first chip moves focus to the message field and shows the keyboard
         // once, until the list becomes empty again.
         if (mRecipientsList.size() == 1 && mClearedComposer && mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
            mClearedComposer = false;
            mInputMessageEditText.requestFocus();
            mInputMessageEditText.post(new Runnable() {
               @Override
               public void run() {
                  InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.showSoftInput(mInputMessageEditText, 0);
                  mShowSoftKeyboard = false;
               }
            });
         } else if (mRecipientsList.size() == 0) {
            mClearedComposer = true;
         }

         String message = mRecipients.getText().toString();
         // Enter in the recipients field turns the trailing newline into "; ", closing the number
         // into a chip.
         if (null != message && message.length() != 0 && message.charAt(message.length() - 1) == '\n') {
            message = message.substring(0, message.length() - 1) + "; ";
            mRecipients.setText(message);
         }

      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
         // Every change updates the send button; emptying the field clears all chips.
         updateSendButtonState(true);

         if (count != before && mRecipients.getText().toString().trim().length() == 0) {
            mRecipients.clearComposingText();
            mRecipientsList.clear();
         } else {
            // A deletion with the cursor inside a chip removes that chip's whole text, its
            // selection and its list entry, then redraws. A chip's start is excluded and its end
            // included.
            if (before > count) {

               int selStart = mRecipients.getSelectionStart();
               for (RecipientChip r : mRecipientsList) {
                  if (selStart > r.getStart() && selStart <= r.getEnd()) {

                     String text = mRecipients.getText().toString();

                     int chipStart = r.getStart();
                     int chipEnd = r.getEnd();

                     if (chipStart < 0) {
                        chipStart = 0;
                     }
                     if (chipEnd > text.length()) {
                        chipEnd = text.length();
                     }

                     text = text.substring(0, chipStart) + text.substring(chipEnd, text.length());
                     mRecipients.setText(text);
                     removeSelection(r.getNumber());
                     mRecipientsList.remove(r);
                     removeNumberStatusIndicator();
                     updateSpans(true);
                     return;
                  }
               }
            } else if (count > before) {
               // Typing stops the checking animation state.
               mCheckingCapabilitiesAnimation = false;
               // Text typed among the chips is moved to the end. Example: "x" at 3 in "A|1; B|2; "
               // gives "A|1x; B|2; ", rewritten to "A|1; B|2; x".
               if (mRecipientsList.size() > 1 && start > 1 && start <= mRecipientsList.get(mRecipientsList.size() - 1).getStart()) {
                  String added = s.toString().substring(start, start + count);
                  String text = s.toString().substring(0, start) + s.toString().substring(start + count, s.toString().length() - 1) + " " + added;
                  mRecipientsEditText.setText(text);
                  updateSpans(true);
               } else {
                  // Otherwise the spans are redrawn only if a new separator was typed.
                  updateSpans(false);
               }
            }

            // Only the latest capabilities check stays queued.
            if (mCheckingCapabilitiesRunnable != null) {
               mRecipientsEditText.removeCallbacks(mCheckingCapabilitiesRunnable);
            }
            mRecipientsEditText.post(mCheckingCapabilitiesRunnable = new Runnable() {
               @Override
               public void run() {
                  mMessageComposerFragment.checkCapabilities();
               }
            });
         }
      }

      /**
       * Update Spans
       */
      protected void updateSpans(boolean forceUpdateImages) {
         // No width offset.
         updateSpans(forceUpdateImages, 0);
      }

      /**
       * Update Spans
       */
      protected void updateSpans(boolean forceUpdateImages, int widthOffset) {
         // Rebuilds chips when a new separator was typed or when forced. For each separator not
         // followed by a space, one space is added to the end of the text, and separators are
         // counted.
         String text = mRecipients.getText().toString();
         boolean added = false;
         int i = 0;
         int numbers = 0;

         for (i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ';' || c == ',') {

               if (i == text.length() - 1) {
                  text += " ";
               } else if (text.charAt(i + 1) != ' ') {
                  text += " ";
               }

               numbers += 1;
            }
         }

         if (!TextUtils.isEmpty(text)) {
            // Only text after the last chip is checked for a new separator; a blank piece before
            // it is dropped.
            int lastIndexSpan = getLastIndexSpan();
            for (i = lastIndexSpan; i < text.length(); i++) {
               char c = text.charAt(i);
               if (c == ';' || c == ',') {
                  int index = lastIndexSpan;
                  if (lastIndexSpan - 1 >= 0) {
                     index = lastIndexSpan - 1;
                  }

                  // Example: "A|1; 200;" has its last chip end at 4, so scanning starts at 5,
                  // finds the ';' at 8 and keeps "200" as a new chip.
                  if (text.substring(index, i).trim().length() == 0) {
                     text = text.substring(0, lastIndexSpan);
                  }
                  added = true;
                  break;
               }
            }
         } else {
            // An empty field gets an empty spannable and no chips are rebuilt.
            SpannableString ss = new SpannableString("");
            mRecipients.setText(ss);
         }

         if (added || forceUpdateImages) {

            // More than one separator in a new message forces SMS tech, since IM is used only for
            // one recipient.
            if (numbers > 1 && mComposerType == MessageComposerActivity.ComposerType.NEW_MESSAGE) {
               mTechType = TECH_TYPE.TECH_SMS;
            }

            updateAllImageSpan(text, widthOffset);
         }
      }

      protected void updateFirstSpanBackground() {
         // With a single chip span and non-chat tech, the chip bitmap is repainted in place with
         // the SMS background and white name, then the field is redrawn.
         ImageSpan[] spans = mRecipients.getText().getSpans(0, mRecipients.getText().length(), ImageSpan.class);
         if (spans.length == 1 && mTechType != TECH_TYPE.TECH_CHAT) {
            String ellipsizedText = mRecipientsList.get(0).getName();
            TextPaint paint = mRecipients.getPaint();

            float[] widths = new float[1];
            paint.getTextWidths(" ", widths);

            CharSequence tempEllipsizedText = ellipsizeText(ellipsizedText, paint, calculateAvailableWidth() - 0 - widths[0]);

            int width = Math.max(0, (int) Math.floor(paint.measureText(tempEllipsizedText, 0, tempEllipsizedText.length()) + (mChipPadding * 2)));
            // The same chip height as createUnselectedChip.
            int height = (int) getResources().getDimension(R.dimen.chat_composer_topic_chip_height);


            getActivity().getTheme().resolveAttribute(R.attr.inputComposerBackgroundXms, tv, true);

            Drawable background = getActivity().getResources().getDrawable(tv.resourceId);

            BitmapDrawable bitDraw = (BitmapDrawable) spans[0].getDrawable();
            Canvas canvas = new Canvas(bitDraw.getBitmap());

            // The old pixels are cleared before the new background is drawn.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);


            background.setBounds(0, 0, width, height);
            background.draw(canvas);

            paint.setColor(getActivity().getResources().getColor(R.color.white));
            canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding, getTextYOffset(height), paint);

            mRecipientsEditText.invalidate();
         }
      }


      private void updateAllImageSpan(String text) {
         updateAllImageSpan(text, 0);
      }

      /**
       * Updates spans.
       */
      private void updateAllImageSpan(String text, int widthOffset) {
         // Parses the text into chips: each ';' or ',' ends one, a single leading space is skipped
         // and "name|number" is split at the last '|'. Example: "A|100; 200; " gives A/100 on 0 to
         // 6 and 200/200 on 7 to 11. Text after the last separator stays plain.
         List<RecipientChip> newRecipientsList = new ArrayList<>();

         SpannableString ss = new SpannableString(text);
         int pos = 0;
         String contactValue = "";

         for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ';' || c == ',') {

               if (text.charAt(pos) == ' ') {
                  pos++;
               }

               String name = "";
               String number = "";

               contactValue = text.substring(pos, i);

               if (contactValue.contains("|")) {
                  name = contactValue.substring(0, contactValue.lastIndexOf("|"));
                  number = contactValue.substring(contactValue.lastIndexOf("|") + 1, contactValue.length());
               } else {
                  // Without '|' the whole segment is both name and number.
                  name = contactValue;
                  number = contactValue;
               }

               // The span includes the separator; RecipientChip converts the number to
               // international format.
               RecipientChip recipient = new RecipientChip(name, number, pos, i + 1);
               ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "RecipientChip > name: " + name + " | number: " + number);
               if (hasSelection(recipient.getNumber())) {
                  recipient.setSelected(true);
               } else {
                  recipient.setSelected(false);
               }
               newRecipientsList.add(recipient);

               TextPaint paint = mRecipients.getPaint();
               Bitmap chip;
               // Selected chips get the selected look; unselected ones respect the width offset.
               if (recipient.isSelected()) {
                  chip = createSelectedChip(recipient.getName(), paint);
               } else {
                  chip = createUnselectedChip(recipient.getName(), paint, widthOffset, true);
               }

               ImageSpan imageSpan = new ImageSpan(getActivity(), chip);

               // The chip image replaces the segment and its separator.
               ss.setSpan(imageSpan, pos, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

               pos = i + 1;
            }

         }

         mRecipientsList = newRecipientsList;

         // More than one chip enables the action bar actions in group chat mode and disables them
         // for a new message.
         if (mRecipientsList.size() > 1) {
            ((MessageComposerActivity) mActivity).updateActionBarActions((mComposerType == MessageComposerActivity.ComposerType.NEW_GROUP_CHAT));
         }

         mRecipients.setText(ss);

         // The cursor goes to the end after rebuilding.
         int cursorPos = mRecipients.getText().toString().length();
         mRecipients.setSelection(cursorPos);
      }


      /**
       * Process the latest span in the list to get the end index
       *
       * @return the last index used by a span
       */
      private int getLastIndexSpan() {
         // The largest chip end plus one to skip the space after the separator, or 0 with no
         // chips. Example: chips ending at 6 and 11 give 12.
         int lastPos = 0;

         for (RecipientChip r : mRecipientsList) {
            if (r.getEnd() > lastPos) {
               lastPos = r.getEnd();
               continue;
            }
         }

         if (lastPos != 0) {
            lastPos += 1;
         }

         return lastPos;
      }

      /**
       * Draw one chip.
       */
      private Bitmap createUnselectedChip(String name, final TextPaint paint, int widthOffset, final boolean ellipsize) {
         // Unselected chip: name plus padding, with room for the checking icon while one SMS/MMS
         // chip is being checked. ellipsize false keeps the text as given, as the collapsed
         // summary does.
         CharSequence tempEllipsizedText = name;
         final int height = mChipHeight;

         float[] widths = new float[1];
         paint.getTextWidths(" ", widths);

         final int tempWidth;

         // Checking mode needs exactly one chip, the checking flag and SMS/MMS tech.
         if (getValidRecipientsSize() == 1 && mCheckingCapabilitiesAnimation && (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS)) {
            AnimationDrawable checkingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.vf_checking_animation);

            if (ellipsize) {
               tempEllipsizedText = ellipsizeText(name, paint, calculateAvailableWidth() + widthOffset - widths[0] - checkingDrawable.getIntrinsicWidth());
            }

            tempWidth = (int) (Math.floor(paint.measureText(tempEllipsizedText, 0, tempEllipsizedText.length()) + (mChipPadding * 2) + checkingDrawable.getIntrinsicWidth()));
         } else {
            if (ellipsize) {
               tempEllipsizedText = ellipsizeText(name, paint, calculateAvailableWidth() + widthOffset - widths[0]);
            }
            tempWidth = (int) Math.floor(paint.measureText(tempEllipsizedText, 0, tempEllipsizedText.length()) + (mChipPadding * 2));
         }
         final CharSequence ellipsizedText = tempEllipsizedText;

         final int width = tempWidth;

         TypedValue tv = new TypedValue();

         // New messages use SMS or IM backgrounds by tech; group chats always use IM.
         switch (mComposerType) {
            case NEW_MESSAGE:
               if (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) {
                  getActivity().getTheme().resolveAttribute(R.attr.inputComposerBackgroundXms, tv, true);
               } else {
                  getActivity().getTheme().resolveAttribute(R.attr.inputComposerBackgroundIm, tv, true);
               }
               break;
            case NEW_GROUP_CHAT:
               getActivity().getTheme().resolveAttribute(R.attr.inputComposerBackgroundIm, tv, true);
               break;
            default:
               break;
         }

         final Drawable background = getActivity().getResources().getDrawable(tv.resourceId);

         final Bitmap tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
         final Canvas canvas = new Canvas(tmpBitmap);

         if (background != null) {

            // Checking mode draws its frames from a task that repeats with each frame's duration
            // until the activity is finishing; any earlier task is removed first.
            if (getValidRecipientsSize() == 1 && mCheckingCapabilitiesAnimation && (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS)) {
               final AnimationDrawable checkingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.vf_checking_animation);
               // animate drawable when in checking mode
               if (mCheckingCapabilitiesAnimationRunnable != null) {
                  mRecipientsEditText.removeCallbacks(mCheckingCapabilitiesAnimationRunnable);
               }
               mCheckingCapabilitiesAnimationRunnable = new Runnable() {
                  @SuppressLint("NewApi")
                  @Override
                  public void run() {
                     if (mActivity != null && !mActivity.isFinishing()) {
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // Advances one frame and wraps to 0 after the last.
                        mCurrentCapabilitiesAnimationFrameIndex = mCurrentCapabilitiesAnimationFrameIndex < checkingDrawable.getNumberOfFrames() - 1 ? mCurrentCapabilitiesAnimationFrameIndex + 1 : 0;
                        background.setBounds(0, 0, width, height);
                        background.draw(canvas);

                        paint.setColor(getActivity().getResources().getColor(R.color.white));
                        Drawable drawable = checkingDrawable.getFrame(mCurrentCapabilitiesAnimationFrameIndex);
                        // The frame is placed at the chip's padding.
                        drawable.setBounds(mChipPadding, mChipPadding, checkingDrawable.getIntrinsicWidth(), checkingDrawable.getIntrinsicHeight());
                        drawable.draw(canvas);
                        canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding + checkingDrawable.getIntrinsicWidth(), getTextYOffset(height), paint);

                        mRecipientsEditText.invalidate();
                        mRecipientsEditText.postDelayed(this, checkingDrawable.getDuration(mCurrentCapabilitiesAnimationFrameIndex));
                     }
                  }
               };
               // The first frame is drawn at once, before the bitmap is returned.
               mCheckingCapabilitiesAnimationRunnable.run();

            } else {
               // draw the background and the name
               background.setBounds(0, 0, width, height);
               background.draw(canvas);

               paint.setColor(getActivity().getResources().getColor(R.color.white));
               // Without checking, the background and white name are drawn once.
               canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding, getTextYOffset(height), paint);
            }
         } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unable to draw a background for the chips as it was never set");
         }
         return tmpBitmap;
      }

      /**
       * Draw one chip.
       */
      private Bitmap createSelectedChip(String name, TextPaint paint) {
         // Selected chips use the selected background and draw the name in a colour matching the
         // tech. In checking mode the text starts after the icon's width, but the icon itself is
         // not drawn.
         int height = mChipHeight;

         int iconWidth = 0;

         float[] widths = new float[1];
         paint.getTextWidths(" ", widths);


         final CharSequence tempEllipsizedText;


         final int tempWidth;

         if (getValidRecipientsSize() == 1 && mCheckingCapabilitiesAnimation && (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS)) {
            AnimationDrawable checkingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.vf_checking_animation);
            tempEllipsizedText = ellipsizeText(name, paint, calculateAvailableWidth() - iconWidth - widths[0] - checkingDrawable.getIntrinsicWidth());
            tempWidth = Math.max(0, (int) Math.floor(paint.measureText(tempEllipsizedText, 0, tempEllipsizedText.length()) + (mChipPadding * 2) + iconWidth + checkingDrawable.getIntrinsicWidth()));
         } else {
            tempEllipsizedText = ellipsizeText(name, paint, calculateAvailableWidth() - iconWidth - widths[0]);
            tempWidth = Math.max(0, (int) Math.floor(paint.measureText(tempEllipsizedText, 0, tempEllipsizedText.length()) + (mChipPadding * 2) + iconWidth));
         }
         final CharSequence ellipsizedText = tempEllipsizedText;

         final int width = tempWidth;

         TypedValue tv = new TypedValue();

         // The selected colours follow the same tech and composer type rules as unselected chips.
         switch (mComposerType) {
            case NEW_MESSAGE:
               if (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS) {
                  getActivity().getTheme().resolveAttribute(R.attr.inputComposerSelectedBackgroundXms, tv, true);
                  paint.setColor(getActivity().getResources().getColor(R.color.vf_dark_green));
               } else {
                  getActivity().getTheme().resolveAttribute(R.attr.inputComposerSelectedBackgroundIm, tv, true);
                  paint.setColor(getActivity().getResources().getColor(R.color.vf_blue));
               }
               break;
            case NEW_GROUP_CHAT:
               getActivity().getTheme().resolveAttribute(R.attr.inputComposerSelectedBackgroundIm, tv, true);
               paint.setColor(getActivity().getResources().getColor(R.color.vf_blue));
               break;
            default:
               break;
         }

         Drawable background = getActivity().getResources().getDrawable(tv.resourceId);
         // Stays null when no background resolves.
         Bitmap tmpBitmap = null;
         if (background != null) {
            AnimationDrawable checkingDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.vf_checking_animation);

            tmpBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(tmpBitmap);

            background.setBounds(0, 0, width, height);

            background.draw(canvas);

            if (getValidRecipientsSize() == 1 && mCheckingCapabilitiesAnimation && (mTechType == TECH_TYPE.TECH_SMS || mTechType == TECH_TYPE.TECH_MMS)) {
               canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding + checkingDrawable.getIntrinsicWidth(), getTextYOffset(height), paint);
            } else {
               canvas.drawText(ellipsizedText, 0, ellipsizedText.length(), mChipPadding, getTextYOffset(height), paint);
            }
         } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_WARN, TAG, "Unable to draw a background for the chips as it was never set");
         }

         return tmpBitmap;
      }

      private CharSequence ellipsizeText(CharSequence text, TextPaint paint, float maxWidth) {
         // Changes the field's own paint text size before measuring.
         paint.setTextSize(mChipFontSize);
         return TextUtils.ellipsize(text, paint, maxWidth, TextUtils.TruncateAt.END);
      }

      private float calculateAvailableWidth() {
         // The field's inner width minus chip padding; 0-based on getWidth, so chips are redrawn
         // after layout.
         return mRecipients.getWidth() - mRecipients.getPaddingLeft() - mRecipients.getPaddingRight() - (mChipPadding * 2);
      }

      private float getTextYOffset(int height) {
         // Text baseline inside the chip
         return height - mTextPaddingBottom;
      }

      /**
       * Add new selected user
       */
      public void addSelection(String number) {
         mSelectedNumbers.add(number);
      }

      /**
       * Remove selected user
       */
      public void removeSelection(String number) {
         // Removing a selection rotates the add button back when it was the last one.
         if (mSelectedNumbers.contains(number)) {
            mSelectedNumbers.remove(number);
            checkSelectedChips();
         }
      }

      /**
       * Clear all selections
       */
      public void clearSelections() {
         // Does not redraw; callers rebuild the spans afterwards.
         mSelectedNumbers.clear();
      }

      /**
       * Check if contains the current number
       */
      public boolean hasSelection(String number) {
         return mSelectedNumbers.contains(number);
      }

      /**
       * Return the list of selected numbers
       *
       * @return the selected numbers
       */
      public List<String> getSelections() {
         return mSelectedNumbers;
      }

      /**
       * Update the span with the new list and selected numbers
       */
      public void updateSpanList() {
         // Rebuilds the text from the remaining chips, keeps trimmed text after the last separator
         // and parses it again. Example: A, B and C with B removed and "20" typed give "A|1; C|3;
         // 20".
         String lastNumber = "";
         String text = "";

         if (mRecipientsEditText.getText() != null) {
            text = mRecipientsEditText.getText().toString();
         }

         int last = text.lastIndexOf(";");
         int lastIndexSpan = text.lastIndexOf(",");
         if (last > lastIndexSpan) {
            lastIndexSpan = last;
         }
         if (lastIndexSpan > 0) {
            lastNumber = text.substring(lastIndexSpan + 1, text.length());
         }

         List<RecipientChip> copyR = new ArrayList<>(mRecipientsList);

         mRecipients.setText("");

         text = "";
         for (RecipientChip chip : copyR) {
            text += chip.getName() + "|" + chip.getNumber() + "; ";
         }

         text += lastNumber.trim();

         // The list is cleared before setText so the observer starts from nothing.
         mRecipientsList.clear();

         mRecipients.setText(text);

         mRecipientsObserver.updateAllImageSpan(mRecipientsEditText.getText().toString());
      }
   }

   /**
    * One recipient chip: the name and the number in international format, the range in the
    * recipients text from its start to just past its separator, and whether it is selected.
    */
   private class RecipientChip {
      private String mName;
      private String mNumber;
      private int mStart;
      private int mEnd;
      private boolean mSelected;

      /**
       * Creates a new chip
       */
      public RecipientChip(String name, String number, int start, int end) {

         mName = name;
         // Numbers are normalised here, so selections and composer numbers use the international
         // form.
         mNumber = COMLibApp.phoneUtils().toInternationalFormat(number);

         mStart = start;
         mEnd = end;

         mSelected = false;
      }

      /**
       * Returns the name of this chip
       */
      public String getName() {
         // The name is trimmed when read.
         return mName.trim();
      }

      /**
       * Returns the number of this chip
       */
      public String getNumber() {
         return mNumber;
      }

      /**
       * Returns the start index of this chip
       */
      public int getStart() {
         return mStart;
      }

      /**
       * Returns the end index of this chip
       */
      public int getEnd() {
         return mEnd;
      }


      /**
       * Sets whether the chip is selected
       */
      public void setSelected(boolean selected) {
         mSelected = selected;
      }

      /**
       * Returns true if chip is selected and false otherwise
       */
      public boolean isSelected() {
         return mSelected;
      }
   }

   /*
    * Searches contacts in a background thread; the search can be cancelled
    */
   private class SearchContactsThread extends Thread {

      /**
       * Filter this thread searches for; it is logged when the search is cancelled.
       */
      private String mSearchFilter;

      /**
       * Checked before each contact; once set, the thread stops without posting results.
       */
      private boolean mCancel;

      public SearchContactsThread(String searchFilter) {
         mSearchFilter = searchFilter;
         mCancel = false;
      }

      public void cancel() {
         mCancel = true;
      }

      @Override
      public void run() {
         // Searches cached contacts not already in the composer, builds highlighted entries for
         // matches, sorts them and posts them to the UI.
         if (mActivity == null) {
            return;
         }

         Set<Contact> contacts = ContactManager.getInstance().getCachedContacts();
         // Contacts already in the composer are removed from the set before matching.
         contacts = getSearchContactsFiltered(contacts);

         Comparator<ContactSearchEntry> comparator = ContactUtils.getContactRefComparator(mActivity);

         // The rows are sorted by the comparator once all contacts are searched.
         final List<ContactSearchEntry> contactListItems = new ArrayList<>();
         final int matchColor = mActivity.getResources().getColor(WmcApplication.getAttributeId(R.attr.highlightedTextColor));
         final ContactNameOrder viewMode = Preferences.getContactsViewMode(mActivity);

         // With no comparator nothing is matched, and the empty list shows the no results label.
         if (comparator != null) {
            for (Contact c : contacts) {
               if (mCancel) {
                  ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Contacts search cancelled - searchFilter=" + mSearchFilter);
                  return;
               }

               ContactSearchResult result = ContactUtils.search(mSearchFilter, c);
               if (result.getMatchStatus().match()) {
                  // The row shows (and a tap adds) the number that matched, else the first one.
                  int numberIndex = 0;
                  // The number whose normalized value equals the matched source,
                  // case-insensitively, is shown; when none does, the first. Example: a match on
                  // the second of three numbers gives index 1.
                  for (int n = 0; n < c.getNumbersCount(); n++) {
                     if (c.getNumbers().get(n).getNormalizedValue().equalsIgnoreCase(result.getSource())) {
                        numberIndex = n;
                     }
                  }
                  contactListItems.add(new ContactSearchEntry(mActivity, new ContactItem(c.getId(), c.getFirstName(), c.getSurname(), BlacklistManager.getInstance().isBlocked(c)),
                        numberIndex, viewMode, mSearchFilter, matchColor, result, new ForegroundColorSpan(matchColor)));
               }
            }
            // Sorted once after all contacts are searched.
            Collections.sort(contactListItems, comparator);
         }

         if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  // A collapsed field shows the most-contacted list instead of results.
                  if (mIsRecipientsCollapsed) {
                     showMostContactedList();
                  } else {
                     setPreviewListAdapter(mPreviewSearchListAdapter);
                     // No matches shows the no results label with the list invisible.
                     if (contactListItems.isEmpty()) {
                        mPreviewContainer.setVisibility(View.VISIBLE);
                        mPreviewSearchResultsNumber.setVisibility(View.GONE);
                        mPreviewSearchList.setVisibility(View.INVISIBLE);
                        mPreviewSearchListBottomDivider.setVisibility(View.INVISIBLE);
                        mPreviewSearchListTopDivider.setVisibility(View.INVISIBLE);
                        mNoSearchResultsFound.setVisibility(View.VISIBLE);
                     } else {
                        mPreviewContainer.setVisibility(View.VISIBLE);
                        mPreviewSearchList.setVisibility(View.VISIBLE);
                        mPreviewSearchListBottomDivider.setVisibility(View.VISIBLE);
                        mPreviewSearchListTopDivider.setVisibility(View.VISIBLE);
                        mNoSearchResultsFound.setVisibility(View.GONE);
                        // The adapter gets the filter and the entries, and the count label shows
                        // their number.
                        mPreviewSearchListAdapter.setData(mSearchFilter, contactListItems);
                        mPreviewSearchResultsNumber.setVisibility(View.VISIBLE);
                        mPreviewSearchResultsNumber.setText(getString(R.string.search_contacts_results_number) + ": " + mPreviewSearchListAdapter.getCount());
                        mPreviewSearchListAdapter.setOnItemClickListener(new ContactSearchPreviewAdapter.ItemClickListener() {
                           @Override
                           public void onItemClick(String number) {

                              // A tap adds the number in place of the typed filter, dropping focus
                              // from the message field first; an empty number adds nothing.
                              if (!TextUtils.isEmpty(number)) {
                                 if (mInputMessageEditText.hasFocus()) {
                                    mInputMessageEditText.clearFocus();
                                    emptySpaceClicked();
                                 }

                                 // true drops the typed search text so the chip replaces it.
                                 addNumber(number, true);
                              }
                              // Hide Preview list
                              mPreviewContainer.setVisibility(View.INVISIBLE);
                              mNoSearchResultsFound.setVisibility(View.GONE);
                           }
                        });
                     }
                  }
               }
            });

         }
      }
   }
}
