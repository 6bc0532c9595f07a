/*
 * Shows one chat head's conversation full screen, with a horizontal strip of all chat heads above
 * it; tapping another head swaps the chat fragment below. The first head comes from the launching
 * intent, and the rest arrive from ChatHeadService as Messenger replies handled by
 * ChatHeadServiceHandler, which merges them into the shared chatHeads list and pushes it to the
 * adapter. The adapter's DataSetObserver feeds selection and removal changes back into chatHead
 * and chatHeads. The chatHeadsRemovable flag decides what onPause does: it starts true and is
 * reset to true after every pause, so only a launch through the startActivity overrides,
 * ignoreIntent, or a tap on the already selected head keeps the heads alive. Public
 * updateActionBar* methods rewrite the action bar title and subtitle.
 */
package com.calmetra.wmc.chatheads;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.Vibrator;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.AdapterView;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.api.HistoryAPI;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.chats.ui.SingleChatFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedMediaController;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ImageItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedVideoItem;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.HorizontalListView;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.storage.cache.ImageDiskCache;
import com.calmetra.wmc.uxreport.UxReportEvents;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatHeadExpandedActivity extends AbstractFragActivity
{

    /**
     * Replaced on every openChat call; set to null in onDestroy, after which callers such as
     * onBackPressed must not run.
     */
    private BaseChatFragment chatFragment;

    /**
     * Created in startComLibService, so it is still null during the first openChat call in
     * onCreate.
     */
    private ChatHeadAdapter  chatHeadAdapter;

    /**
     * The head whose chat is shown; openChat reads it, so it must be assigned before each openChat
     * call.
     */
    private ChatHead         chatHead;

    /**
     * Shared by the handler, the adapter observer and onPause. CopyOnWriteArrayList iterators work
     * on a snapshot, so adds and removes made while another loop runs do not throw
     * ConcurrentModificationException.
     */
    private List<ChatHead>   chatHeads = new CopyOnWriteArrayList<>();

    /**
     * Set only by openChat; the action bar actions and the share action use it to choose between
     * group and single chat.
     */
    private URI              chatUri;

    /**
     * Created lazily by getImageFetcher and closed in onDestroy.
     */
    private ImageDiskCache   imageFetcherCache;

    /**
     * True means the next onPause asks the service to remove every chat head and finishes this
     * activity. False means the heads are kept, reordered and refreshed instead.
     */
    private boolean          chatHeadsRemovable;

    /**
     * Created in onCreate before the first openChat, so that call already loads the shared media
     * history for the opened chat.
     */
    private SharedMediaController sharedContentHistory;

    /**
     * Written by createChatFragment and read by setupActionBar to decide whether to show the
     * status animation.
     */
    private boolean          isGroupChat;

    /**
     * Cached by updateActionBarContactInfo so the asynchronous title update can append a number
     * type to it later.
     */
    private String           contactName;

    private ActionBar        actionBar;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private ScreenBroadcastReceiver screenReceiver;

    /**
     * Passed as replyTo in the bind and unbind messages, so service replies reach
     * ChatHeadServiceHandler on this activity's main thread.
     */
    private final Messenger  messenger = new Messenger( new ChatHeadServiceHandler() );

    public ChatHeadExpandedActivity()
    {
        // Default is removal, so leaving this screen by any path not listed above clears all chat
        // heads.
        chatHeadsRemovable = true;
    }

    @Override
    public void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The views in this layout must exist before openChat, startComLibService and
        // setupActionBar look them up.
        setContentView( R.layout.chat_head_expanded_view );

        // initialize the cache for all the content types
        sharedContentHistory = new SharedMediaController( null, null );

        // get the clicked chat head
        chatHead = (ChatHead) getIntent().getSerializableExtra( "com.ixvoza.messaging.intent.extra.CHAT_HEAD" );

        // Order matters here. openChat runs createChatFragment, which sets isGroupChat, and
        // setupActionBar reads that flag, so it must come after. The actionBar field is still null
        // at this point, so openChat skips hiding the status rollout.
        openChat( chatHead.getContactUri() );

        // Despite its name, this only wires the home icon and the chat heads strip; it needs
        // chatHead, which is already set.
        startComLibService();
        setupActionBar();

        screenReceiver = new ScreenBroadcastReceiver();
        // Only screen-off broadcasts reach the receiver, which then closes this screen.
        registerReceiver( screenReceiver, new IntentFilter( Intent.ACTION_SCREEN_OFF ) );

        UxReportEvents.sendClientOpenedEvent( getApplicationContext(), "bubble" );
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );

        if ( chatFragment != null )
        {
            // Forwards window focus to the current fragment. Before the first fragment exists, the
            // focus change is dropped.
            chatFragment.setFragmentHasFocus( hasFocus );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle map )
    {
        if ( chatFragment != null )
        {
            // The forward entry and its type are saved as a pair; restore requires both keys.
            map.putString( "FORWARD_ENTRY", chatFragment.getMessageForward() );
            map.putInt( "FORWARD_ENTRY_TYPE", chatFragment.getMessageForwardEntryType() );
        }
        // The selected head is saved so a restore can reopen the same conversation.
        map.putSerializable( "RESTORED_CHAT_HEAD", chatHead );
        // The intent action is saved because getIntent() is reused and its extras are rewritten by
        // openChat.
        map.putString( "INTENT_ACTION", getIntent().getAction() );
        super.onSaveInstanceState( map );
    }

    @Override
    protected void onRestoreInstanceState( Bundle map )
    {
        // Restores the forward state and switches to the saved head only when a fragment exists.
        // The intent action below is restored whenever a bundle is present.
        if ( chatFragment != null && map != null && map.containsKey( "FORWARD_ENTRY" ) && map.containsKey( "FORWARD_ENTRY_TYPE" ) )
        {
            chatFragment.setMessageForward( (String) map.get( "FORWARD_ENTRY" ) );
            chatFragment.setMessageForwardEntryType( (Integer) map.get( "FORWARD_ENTRY_TYPE" ) );
            // Rebuilds the strip with only the saved head; the rest come back from the service
            // list request in onResume.
            switchChatHead( (ChatHead) map.getSerializable( "RESTORED_CHAT_HEAD" ) );
        }
        if ( map != null )
        {
            getIntent().setAction( (String) map.get( "INTENT_ACTION" ) );
            super.onRestoreInstanceState( map );
        }
    }

    /**
     * Lazily creates the disk cache on first use and returns the same instance until onDestroy
     * closes it. After onDestroy, a call builds a new one.
     */
    public ImageDiskCache getImageFetcher()
    {
        if ( imageFetcherCache == null )
        {
            imageFetcherCache = AppUtils.createImageFetcherCache( this );
        }

        return imageFetcherCache;
    }

    /**
     * Despite its name, this sends a bind message to ChatHeadService carrying this activity's
     * messenger as replyTo. Service broadcasts can then reach ChatHeadServiceHandler while this
     * activity is resumed.
     */
    private void showMultipleClientsDialogIfNeeded()
    {
        // make sure the client is able to receive new broadcast calls from the service
        final Message msg = new Message();
        msg.replyTo = messenger;
        ChatHeadService.bind( msg );
    }

    /**
     * Despite its name, this sends the matching unbind message with the same messenger. onPause
     * calls it first, so no service replies are handled after pausing.
     */
    private void initPermissionState()
    {
        final Message msg = new Message();
        msg.replyTo = messenger;
        ChatHeadService.unbind( msg );
    }

    /**
     * Picks the fragment class from the form of chatUri and records the choice in isGroupChat. A
     * new instance is built each time, so switching heads never reuses the old fragment.
     */
    protected void createChatFragment()
    {
        if ( GroupChatUtils.isGroupChatURI( chatUri ) )
        {
            chatFragment = new GroupChatFragment();
            isGroupChat = true;
        }
        else
        {
            chatFragment = new SingleChatFragment();
            isGroupChat = false;
        }
    }

    /**
     * Configures actionbar
     */

    protected void setupActionBar()
    {
        // The action bar is looked up again here instead of reusing a reference, because openChat
        // runs before this and needs the field to stay null until now.
        actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        actionBar.setDisplayShowHomeEnabled( false );
        actionBar.setDisplayShowBackEnabled( false );
        actionBar.setDisplayShowTitleIconEnabled( false );
        // Adds one action button. Despite the builder's name, it opens the current chat in the
        // full messaging screen.
        actionBar.addAction( checkPermissionChanges() );
        actionBar.setDisplayShowTitleEnabled( true );
        actionBar.setDisplayShowSubtitleEnabled( true );

        // Only single chats get the animated status drawable; group chats set their subtitle
        // through updateActionBarList instead.
        if ( !isGroupChat )
        {
            // single chat, show the status check animation
            AnimationDrawable anim = (AnimationDrawable) getResources().getDrawable( R.drawable.vf_check_status_animation );
            actionBar.setSubtitleDrawable( anim );
            // Started only if the resource resolved to a drawable; the cast above already assumes
            // it is an AnimationDrawable.
            if ( anim != null )
            {
                anim.start();
            }
        }
    }

    private IAction checkPermissionChanges()
    {
        return new IAction() {

            @Override
            public void performAction( View view )
            {
                // Checks chatUri at tap time, so after a switch the button opens the head
                // currently shown.
                if ( GroupChatUtils.isGroupChatURI( chatUri ) )
                {

                    Intent openGroupChat = IntentUtils.openGroupChat( ChatHeadExpandedActivity.this, chatUri );
                    openGroupChat.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
                    openGroupChat.putExtra( "com.ixvoza.messaging.intent.extra.SHOW_ALIAS_PAGE", false );
                    startActivity( openGroupChat );
                    // The startActivity override sets chatHeadsRemovable to false, and this call
                    // then sets it back to true and finishes. Swapping the two steps would leave
                    // the heads alive after leaving.
                    removeChatHeadsOnPause();
                }
                else
                {

                    Intent openChat = IntentUtils.openChat( ChatHeadExpandedActivity.this, chatUri );
                    openChat.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );

                    startActivity( openChat );
                    removeChatHeadsOnPause();
                }
            }

            @Override
            public int getDrawable()
            {
                // Icon resolved from the current theme attribute.
                return WmcApplication.getAttributeId( R.attr.actionBarForwardButton );
            }
        };
    }

    /**
     * Hides the emoticon grid if it is showing, otherwise handles back as usual
     */

    @Override
    public void onBackPressed()
    {
        // hideEmoticonGrid returning true means the back press only closed the grid, so the
        // activity stays open.
        if ( !chatFragment.hideEmoticonGrid( true ) )
        {
            super.onBackPressed();
            // Called after super.onBackPressed, which may already have started finishing the
            // activity.
            setIgnorePauseApplication( false );
        }
    }

    /**
     * Activity Destroyed
     */
    @Override
    public void onDestroy()
    {
        // release the fragment reference
        chatFragment = null;
        // Balances the registerReceiver call made in onCreate.
        unregisterReceiver( screenReceiver );
        // close image fetcher
        if ( imageFetcherCache != null )
        {
            imageFetcherCache.closeCache();
            imageFetcherCache = null;
        }

        // destroy history cache
        if ( sharedContentHistory != null )
        {
            // Releases the media history; getGalleryMediaItems returns null once this field is
            // cleared.
            sharedContentHistory.destroy();
            sharedContentHistory = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        // Unbinds first so that messages the service sends while paused are not applied to a
        // closing strip.
        initPermissionState();

        if ( chatHeadsRemovable )
        {
            // Ask the service to drop every head, then close this screen; the heads are not kept
            // in this case.
            startService( IntentUtils.removeChatHeads( this ) );
            finish();
        }
        else
        {
            // Keep path. The shown head is moved to the front, so the collapsed heads keep the
            // strip's order. Example: [A, B, C] with B shown becomes [A, C], then [B, A, C].
            if ( !chatHeads.isEmpty() )
            {
                // reorder all the chat heads from the adapter list (this keeps the same order from the expanded view)
                chatHeads.remove( chatHead );
                chatHeads.add( 0, chatHead );
                // update all the chat heads without message count
                for ( int i = chatHeads.size() - 1; i >= 0; i-- )
                {
                    // Walks from the last element to the first, so for [B, A, C] the update
                    // requests go out for C, then A, then B, when their counts are zero.
                    ChatHead ch = chatHeads.get( i );

                    if ( ch.getMessageCount() == 0 )
                    {
                        // Only heads with no unread count are re-sent; heads with a count are left
                        // as the service holds them.
                        startService( IntentUtils.updateChatHead( this, ch ) );
                    }
                }
            }
        }

        // Reset so every later pause removes the heads unless something clears the flag again.
        chatHeadsRemovable = true;
        // Sent in both branches, after any remove or update requests above.
        startService( IntentUtils.openChatHeads( this, 1 ) );
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Binds before requesting the list. The service answers with MSG_REQUESTED_CHAT_HEADS,
        // handled below.
        showMultipleClientsDialogIfNeeded();
        // Runs after the bind, so the reply to this request can be delivered to the handler.
        startService( IntentUtils.requestChatHeads( this ) );
        super.onResume();
    }

    /**
     * CHAT HEADS RELATED METHODS
     * ********************************************************************************
     * ********************************************************************************
     */
    private void startComLibService()
    {
        // add click listener on the vf icon to close this view and open the home screen
        findViewById( R.id.iv_vf_icon ).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v )
            {
                // The startActivity call below sets chatHeadsRemovable to false, and the next line
                // sets it back to true. Going home therefore removes all heads on pause.
                finish();
                Intent intent = IntentUtils.createHomeIntent( ChatHeadExpandedActivity.this );
                // CLEAR_TASK together with NEW_TASK starts the home screen in a fresh task.
                intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );

                startActivity( intent );
                chatHeadsRemovable = true;

            }
        } );

        // take horizontal list view
        HorizontalListView chatHeadsList = (HorizontalListView) findViewById( R.id.hlv_chat_heads );

        // configure adapter
        chatHeadAdapter = new ChatHeadAdapter( this );

        // the selected chat head goes first in the list
        chatHeads.remove( chatHead );
        // Remove then insert at 0 puts the launching head first without duplicating it, even if it
        // was already in the list.
        chatHeads.add( 0, chatHead );
        chatHeadAdapter.setItems( chatHeads );
        // Selection is set before the observer is registered, so the first notification does not
        // reopen the chat.
        chatHeadAdapter.setSelectedChatHead( chatHead );
        chatHeadAdapter.registerDataSetObserver( new DataSetObserver() {

            @Override
            public void onChanged()
            {
                super.onChanged();

                // An empty adapter list means the user closed the last head, so this screen has
                // nothing left to show.
                if ( chatHeadAdapter.getItems().size() == 0 )
                {
                    // no chat heads left, close this activity
                    finish();
                }
                else if ( !chatHeadAdapter.getSelectedChatHead().equals( chatHead ) )
                {
                    // change selected chat head
                    chatHead = chatHeadAdapter.getSelectedChatHead();
                    openChat( chatHead.getContactUri() );
                    chatFragment.setFragmentHasFocus( true );
                }

                // chatHeads is reassigned to the list the adapter returns, so later handler edits
                // act on that list.
                chatHeads = chatHeadAdapter.getItems();
            }
        } );

        chatHeadsList.setRightFadingEdgeVisible( false );
        chatHeadsList.setPropagateOnTouchEvent( true );
        chatHeadsList.setAdapter( chatHeadAdapter );
        chatHeadsList.setOnItemClickListener( new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( final AdapterView<?> parent, final View view, final int position, final long id )
            {
                // Ignores taps that arrive while this screen is already closing.
                if ( isFinishing() )
                {
                    return;
                }

                ChatHead ch = (ChatHead) chatHeadAdapter.getItem( position );

                // Tapping the head already shown collapses the view and keeps every head, because
                // the flag is cleared before finish triggers onPause.
                if ( chatHead.equals( ch ) )
                {
                    chatHeadsRemovable = false; // chat heads should not be removed
                    // selected chat head
                    finish();
                }
                else
                {
                    // chatHead is updated before notifyDataSetChanged, so the observer sees the
                    // selection matching chatHead and does not open the chat a second time.
                    chatHead = ch;
                    chatHeadAdapter.setSelectedChatHead( chatHead );
                    chatHeadAdapter.notifyDataSetChanged();
                    openChat( chatHead.getContactUri() );
                    chatFragment.setFragmentHasFocus( true );
                }
            }
        } );

        chatHeadsList.setOnItemLongClickListener( new android.widget.AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick( final AdapterView<?> parent, final View view, final int position, final long id )
            {
                ( (Vibrator) getSystemService( VIBRATOR_SERVICE ) ).vibrate( 30 );
                // Vibrates for 30 ms and shows the close button on the pressed item.
                chatHeadAdapter.showCloseButton( view );
                // The long press is reported as not consumed.
                return false;
            }
        } );

    }

    private void openChat( URI uri )
    {
        if ( actionBar != null )
        {
            // Hides any open status rollout from the previous chat; skipped on the first call from
            // onCreate, when the bar is not set up yet.
            actionBar.hideStatusRollout( false, null, null );
        }

        chatUri = uri;

        // show shared content from new chat
        if ( sharedContentHistory != null )
        {
            // Points the shared media history at the new chat and reloads it, so gallery items
            // match the shown conversation.
            sharedContentHistory.init( chatUri, null );
            sharedContentHistory.loadHistory();
        }

        // Clears the count on the chatHead field, not on the head matched by uri, so callers must
        // assign chatHead first.
        chatHead.clearMessageCount();

        createChatFragment();

        // put this uri as a extra to be retrieved
        getIntent().putExtra( "com.ixvoza.messaging.intent.extra.PHONE_NUMBER", chatUri );

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace( R.id.fl_chat_fragment, chatFragment );
        // Allowing state loss lets the replace go through even when called after
        // onSaveInstanceState, as can happen from onRestoreInstanceState or the adapter observer.
        transaction.commitAllowingStateLoss();
        Logger.debug( "ChatHeadExpandedActivity", "opening expanded chat head chat with=" + chatUri );
    }

    /**
     * Used only on restore. It replaces the whole list with the given head, selects it, refreshes
     * the strip and opens its chat. The parameter shadows the field, hence the explicit
     * this.chatHead.
     */
    private void switchChatHead( ChatHead chatHead )
    {
        // change selected chat head
        this.chatHead = chatHead;
        chatHeads.clear();
        chatHeads.add( this.chatHead );

        chatHeadAdapter.setItems( chatHeads );
        chatHeadAdapter.setSelectedChatHead( this.chatHead );
        chatHeadAdapter.notifyDataSetChanged();

        openChat( chatHead.getContactUri() );
        // openChat has just created the fragment, so it is never null here.
        chatFragment.setFragmentHasFocus( true );
    }

    /**
     * Pushes the shared list to the adapter and notifies it, which also runs the DataSetObserver
     * set up in startComLibService.
     */
    public void updatedChatHeads()
    {
        chatHeadAdapter.setItems( chatHeads );
        chatHeadAdapter.notifyDataSetChanged();
    }

    /**
     * ACTIONBAR RELATED METHODS
     * ********************************************************************************
     * ********************************************************************************
     */
    /**
     * Hides actionbar status from actionbar, the actionbar status will be rolled out from the actionbar.
     */

    public boolean hideActionBarStatus()
    {
        ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        // Returns whatever hideStatusRollout reports; the true argument differs from the call in
        // openChat, which passes false.
        return actionBar.hideStatusRollout( true, null, null );
    }
    
    

    /**
     * Sets a colored subtitle, optionally led by an icon. Example: "Online" with the icon becomes
     * "  Online" (8 chars). The icon span covers only index 0 to 1 and the color span covers 0 to
     * 8.
     */
    public void updateActionBarStatus( String text, final int color, final boolean useDropDownIcon )
    {

        ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );

        if ( useDropDownIcon )
        {
            // Two spaces are prepended so the image span can replace the first one without hiding
            // any text.
            text = "  " + text;
        }

        // Text with color
        SpannableString coloredText = new SpannableString( text );
        // A color of -1 means no color span is applied, leaving the action bar's default color.
        if ( color != -1 )
            coloredText.setSpan( new ForegroundColorSpan( color ), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );

        // Text with dropdown icon
        if ( useDropDownIcon )
        {
            coloredText.setSpan( new ImageSpan( this, WmcApplication.getAttributeId( R.attr.actionBarImageLastActive ), 0 ), 0, 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        // Set the colored text as the subtitle
        actionBar.setSubtitle( coloredText, true, true );

    }
    
    /**
     * For each of the contact's numbers other than the current chatUri, loads at most one history
     * entry. If any exists, the title gets the current number's type, because the title is
     * otherwise ambiguous for multi-number contacts.
     */
    private void updateContactNumberTitles( final Contact contact )
    {
        final ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        for ( PhoneNumber contactNumber : contact.getNumbers() )
        {
            URI uri = COMLibApp.comLibInstance().uri().builder( contactNumber.getValue() ).build();
            // The number of the open chat is skipped; only other numbers with history trigger the
            // suffix.
            if ( !URIUtils.compare( uri, chatUri ) )
            {
                HistoryFilter historyFilter = new HistoryFilter();
                historyFilter.setTypes( ChatManager.getInstanceInternal().getHistoryFilter( false, false, true, true, true ) );
                // A count of one is enough, since the callback only checks whether the list is
                // empty.
                historyFilter.setCount( 1 );
                COMLibApp.comLibCoreInstance().apis().history().loadChat( new HistoryAPI.ChatLoadedCallback() {

                    @Override
                    public void onChatLoaded( List<HistoryEntry> entries )
                    {
                        // Empty history for that other number leaves the plain title set by
                        // updateActionBarContactInfo.
                        if ( !entries.isEmpty() )
                        {
                            // The history callback may not run on the main thread, so the title
                            // change is posted to it.
                            runOnUiThread( new Runnable() {

                                @Override
                                public void run()
                                {
                                    // The type is looked up for chatUri's username, not for the
                                    // other number just checked.
                                    String numberType = ContactUtils.getContactNumberType( ChatHeadExpandedActivity.this, contact,
                                            chatUri.getUsername() );
                                    if ( !TextUtils.isEmpty( numberType ) )
                                    {
                                        // Example: contactName "Ann" and type "Mobile" give the
                                        // title "Ann - Mobile". Several matching numbers each set
                                        // this same title.
                                        actionBar.setTitle( contactName + " - " + numberType );
                                    }
                                    else
                                    {
                                        actionBar.setTitle( contactName );
                                    }
                                }

                            } );
                        }
                    }

                }, uri, historyFilter );
            }
        }
    }

    /**
     * Set actionbar title
     */
    public void updateActionBarContactInfo( Contact cachedContact )
    {
        // Sets a single-line title from the contact name resolved for chatUri, and refines it only
        // for cached contacts with more than one number.
        ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        actionBar.setTitleSingleLine( true );

        // Stored in contactName so the later asynchronous suffix uses the same base name.
        contactName = ContactUtils.getContactName( chatUri );
        actionBar.setTitle( contactName );
        if ( cachedContact != null && cachedContact.getNumbersCount() > 1 )
        {
            updateContactNumberTitles( cachedContact );
        }
    }

    /**
     * Get gallery items (only images and videos)
     *
     * @return List<SharedContentItem> media items
     */
    public List<SharedContentItem> getGalleryMediaItems()
    {
        // Returns null after onDestroy has cleared the history. Otherwise it returns a new list,
        // possibly empty, that holds only image and video items in history order.
        List<SharedContentItem> mediaItems = null;
        if ( sharedContentHistory != null )
        {
            mediaItems = new ArrayList<SharedContentItem>();
            List<SharedContentItem> allItems = sharedContentHistory.getAllMedia();

            for ( SharedContentItem item : allItems )
            {
                if ( item instanceof ImageItem || item instanceof SharedVideoItem )
                {
                    mediaItems.add( item );
                }
            }
        }
        return mediaItems;
    }

    /**
     * Set actionbar title, with the participants and their online count as subtitle
     */
    public void updateActionBarList( CharSequence title, String groupParticipants, int groupParticipantsOnlineCount )
    {
        // display members
        ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        // Builds the subtitle as members, a space, then " (count)". Example: "Ann, Bob" with 2
        // online gives "Ann, Bob  (2)", with two spaces.
        setSubtitleWithCount( actionBar, null, title, groupParticipants, " (" + groupParticipantsOnlineCount + ")" );
        actionBar.setTitle( title );
    }

    /**
     * Set actionbar title, with the participants and their online count as subtitle
     */
    public void updateActionBarList( CharSequence title, SpannableStringBuilder groupParticipants, SpannableStringBuilder groupOnlineParticipantsCount )
    {
        // display members
        ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        // Unlike the String overload, this one keeps any spans already set on the participants and
        // count builders.
        Logger.debug( "GroupChatActivity", "updateActionBarList groupParticipants=" + groupParticipants + ";groupOnlineParticipantsCount="
                + groupOnlineParticipantsCount );
        // The participants builder passed in is appended to in place, so the caller's builder ends
        // with the count afterwards.
        setSubtitleWithParticipants( actionBar, null, title, groupParticipants, groupOnlineParticipantsCount );
        actionBar.setTitle( title );
    }

    /**
     * Set the offline status as the action list subtitle
     */
    public void setActionBarOfflineStatus( final String title )
    {
        final ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        // Posts to the main thread, so this method may be called from a background callback.
        runOnUiThread( new Runnable() {

            @Override
            public void run()
            {
                actionBar.setActionListSubtitleOfflineStatus( title, true );
            }
        } );
    }

    private void setSubtitleWithCount( final ActionBar actionBar, final IAction action, final CharSequence subtitle, final String members, final String membersStatus )
    {
        // Only members and membersStatus are used; the action and subtitle arguments do not affect
        // the result.
        actionBar.setSubtitle( members + " " + membersStatus );
    }

    private void setSubtitleWithParticipants( final ActionBar actionBar, final IAction action, final CharSequence subtitle, final SpannableStringBuilder members, final SpannableStringBuilder membersStatus )
    {
        // append mutates members and returns it, so the caller's builder is what becomes the
        // subtitle.
        actionBar.setSubtitle( members.append( " " + membersStatus ) );
    }

    public void updateActionBarTitle( String title )
    {
        ActionBar actionBar = (ActionBar) findViewById( R.id.ab_actionbar );
        actionBar.setTitle( title );
    }

    /**
     * Prevents chatHeads from being removed when ChatHeadExpandedActivity is in background
     */

    @Override
    public void startActivity( Intent intent )
    {
        // Any activity started from here keeps the chat heads. Callers that still want them
        // removed call removeChatHeadsOnPause afterwards.
        chatHeadsRemovable = false;
        super.startActivity( intent );
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode, Bundle options )
    {
        // Same rule for result-based launches, in both overloads.
        chatHeadsRemovable = false;
        super.startActivityForResult( intent, requestCode, options );
    }

    @Override
    public void startActivityForResult( Intent intent, int requestCode )
    {
        chatHeadsRemovable = false;
        super.startActivityForResult( intent, requestCode );
    }

    @Override
    protected void ignoreIntent( Intent intent )
    {
        // An ignored intent also keeps the heads when this screen pauses.
        chatHeadsRemovable = false;
        super.ignoreIntent( intent );
    }

    /**
     * Called when share action button is clicked.
     */

    public void onShareAction()
    {
        if ( GroupChatUtils.isGroupChatURI( chatUri ) )
        {

            // The extra true argument distinguishes this from the plain open action; the intent is
            // built by IntentUtils.
            Intent openGroupChat = IntentUtils.openGroupChat( ChatHeadExpandedActivity.this, chatUri, true );
            openGroupChat.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );
            openGroupChat.putExtra( "com.ixvoza.messaging.intent.extra.SHOW_ALIAS_PAGE", false );

            startActivity( openGroupChat );
            // Called after startActivity, so removal wins over the false that the override just
            // set.
            removeChatHeadsOnPause();
        }
        else
        {

            Intent openChat = IntentUtils.openChatWithShare( ChatHeadExpandedActivity.this, chatUri, true );
            openChat.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );

            startActivity( openChat );
            removeChatHeadsOnPause();
        }
    }

    /**
     * Forces the removal of all the chat heads when this activity pauses, and closes it
     */

    public void removeChatHeadsOnPause()
    {
        // Overrides whatever a preceding startActivity set; finish then leads to onPause, which
        // takes the removal branch.
        chatHeadsRemovable = true;
        finish();
    }

    /**
     * Broadcast receiver to close {@link ChatHeadExpandedActivity} when screen turns off
     * 
     */

    public class ScreenBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( final Context context, final Intent intent )
        {
            // Only screen-off is registered, but the action is still checked before acting.
            if ( intent.getAction().equals( Intent.ACTION_SCREEN_OFF ) )
            {
                // Heads are handed back to the service only when this screen is in front;
                // otherwise it just closes.
                if ( AppUtils.isTopActivity( ChatHeadExpandedActivity.this, ChatHeadExpandedActivity.class.getName() ) )
                {
                    // set all the ChatHeads in an array list and send it to restore
                    startService( IntentUtils.addAllChatHeads( ChatHeadExpandedActivity.this, chatHeads ) );
                }

                // Finishes in both cases; onPause then uses the current chatHeadsRemovable value.
                finish();
            }
        }
    }

    /**
     * HANDLER OF MESSAGES FROM CHATHEADSERVICE
     * ********************************************************************************************************
     * ********************************************************************************************************
     * ********************************************************************************************************
     */
    @SuppressLint ( "HandlerLeak" )
    public class ChatHeadServiceHandler extends Handler
    {
        @SuppressWarnings ( "unchecked" )
        @Override
        public void handleMessage( Message msg )
        {
            Logger.debug( "ChatHeadExpandedActivity", "handleMessage from ChatHeadService | msg=" + msg.what );

            // Replies that arrive while this screen is closing are dropped entirely, including the
            // adapter refresh at the end.
            if ( isFinishing() )
            {
                return;
            }

            switch ( msg.what )
            {
                case Values.MSG_ADDED_CHAT_HEAD:
                    ChatHead chatHead = (ChatHead) msg.getData().getSerializable( "com.ixvoza.messaging.intent.extra.CHAT_HEAD" );
                    // Matching uses ChatHead.equals, so a head sent again by the service is found
                    // even though it is a new deserialized object.
                    int index = chatHeads.indexOf( chatHead );
                    // Unknown head: it is appended at the end of the strip.
                    if ( index == -1 )
                    {
                        // add chat head from service
                        chatHeads.add( chatHead );
                    }
                    else if ( !chatHeads.get( index ).equals( ChatHeadExpandedActivity.this.chatHead ) )
                    {
                        // update chat head message count
                        chatHeads.get( index ).setMessageCount( chatHead.getMessageCount() );
                        // Known head other than the shown one: only its unread count is copied
                        // over.
                        chatHeadAdapter.notifyDataSetChanged();
                    }
                    else
                    {
                        // The shown head keeps a zero count, since its messages are being viewed.
                        ChatHeadExpandedActivity.this.chatHead.clearMessageCount();
                    }
                    break;

                case Values.MSG_REMOVED_CHAT_HEAD:
                    ChatHead chatHeadToRemove = (ChatHead) msg.getData().getSerializable( "com.ixvoza.messaging.intent.extra.CHAT_HEAD" );
                    // Removal also relies on equals; an unknown head leaves the list unchanged.
                    chatHeads.remove( chatHeadToRemove );

                    break;

                case Values.MSG_REQUESTED_CHAT_HEADS: {
                    // Copied into a new ArrayList before looping, so the loop does not run over
                    // the deserialized list itself.
                    final List<ChatHead> heads = new ArrayList<>( (List<ChatHead>) msg.getData().getSerializable( "com.ixvoza.messaging.intent.extra.CHAT_HEADS_LIST" ) );
                    for ( ChatHead head : heads )
                    {
                        // Duplicates are skipped, so repeating the request on every resume does
                        // not grow the strip. New heads start with their close button hidden.
                        if ( !chatHeads.contains( head ) )
                        {
                            head.setCloseShowing( false );
                            chatHeads.add( head );
                        }
                    }
                    // Logs the size of the received list, not the number of heads actually added.
                    Logger.debug( "ChatHeadExpandedActivity", "MSG_REQUESTED_CHAT_HEADS | count=" + heads.size() );
                    break;
                }
                case 119: // chat head updated
                    ChatHead chatHeadFromService = (ChatHead) msg.getData().getSerializable( "com.ixvoza.messaging.intent.extra.CHAT_HEAD" );
                    // Only heads already in the strip are updated; an unknown head is ignored
                    // here, unlike in the add case.
                    int updatedIndex = chatHeads.indexOf( chatHeadFromService );
                    if ( updatedIndex != -1 )
                    {
                        ChatHead currentChatHead = chatHeads.get( updatedIndex );
                        if ( !currentChatHead.equals( ChatHeadExpandedActivity.this.chatHead ) )
                        {
                            if ( chatHeadFromService != null )
                            {
                                // Only the name is copied for a head that is not shown; the strip
                                // is redrawn to show it.
                                currentChatHead.setName( chatHeadFromService.getName() );
                                chatHeadAdapter.notifyDataSetChanged();
                            }
                        }
                        else if ( chatHeadFromService != null )
                        {
                            ChatHeadExpandedActivity.this.chatHead.setName( chatHeadFromService.getName() );
                            // For the shown head, the action bar title is rebuilt from the cached
                            // contact for its username as well.
                            Contact cachedContact = ContactUtils.getCachedContact( chatHeadFromService.getContactUri().getUsername() );
                            updateActionBarContactInfo( cachedContact );

                        }
                    }
                    break;

                default:
                    break;
            }

            // Runs after every handled message, including unknown ones, so the adapter always gets
            // the current list and its observer runs.
            updatedChatHeads();
        }
    }
}
