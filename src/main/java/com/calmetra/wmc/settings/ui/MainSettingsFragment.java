/*
 * Builds the top-level settings menu and keeps its optional entries in step with app state.
 * onActivityCreated adds fixed entries that open sub-screens, plus add-ons, SIM and beta entries
 * when their conditions hold. onResume then re-inserts the chat entry, drops add-ons if no plugin
 * settings remain, subscribes to web access changes and fills the version footer. onPause undoes
 * that subscription. Web access changes arrive through onEnabledChange, which rebuilds that entry
 * on the UI thread, and a hidden triple tap on the footer copies the push channel ID to the
 * clipboard.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.urbanairship.UAirship;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.betarecruitment.BetaRecruitmentManager;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.settings.SettingsRegistryProvider;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.webaccess.callbacks2.EnabledChangeListener;
import com.calmetra.wmc.webaccess.ui.WebAccessFragment;

import java.util.ArrayList;

public class MainSettingsFragment extends SettingsListFragment implements EnabledChangeListener
{
    /**
     * These three entries can be added or removed after creation, so references to them are kept
     * for finding them in settingItems later; null means the entry is not in the list.
     */
    private SettingsItem addonsItem = null;
    private SettingsItem webAccessItem = null;
    private SettingsItem chatItem = null;

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        settingItems = new ArrayList<>();
        // One TypedValue is reused for every icon lookup. Each resolveAttribute overwrites it, and
        // each SettingsItem reads resourceId right after.
        TypedValue tv = new TypedValue();
        Context context = getContext();
        context.getTheme().resolveAttribute( R.attr.lookFeelIcon, tv, true );

        settingItems.add( new SettingsItem( tv.resourceId,
                                            context.getString(com.calmetra.wmc.R.string.setting_look_feel_title),
                                            new StateChangedHandler()
                                            {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                {
                                                    // Each fixed entry replaces this screen with its
                                                    // sub-fragment and matching title, with true as the
                                                    // last argument.
                                                    replaceFragment( new LookFeelSettingsFragment(), R.string.setting_look_feel_title, true );
                                                    return true;
                                                }
                                            } ) );

        context.getTheme().resolveAttribute( R.attr.sharingIcon, tv, true );
        settingItems.add( new SettingsItem( tv.resourceId,
                                            context.getString(com.calmetra.wmc.R.string.setting_sms_mms_title),
                                            new StateChangedHandler()
                                            {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                {
                                                    replaceFragment( new MessagingSettingsFragment(), R.string.setting_sms_mms_title, true );
                                                    return true;
                                                }
                                            } ) );

        // Add-on item
        if (getResources().getBoolean(R.bool.plugins_active))
        {
            //Add-ons
            PluginFileTransferHelper.loadSettingsListOptions();
            // Plugin options are loaded first so the registry count is current. With zero plugin
            // settings no add-ons entry is made, and addonsItem stays null.
            if ( SettingsRegistryProvider.getInstance().getPluginSettings().size() > 0 )
            {
                context.getTheme().resolveAttribute( R.attr.addonsIcon, tv, true );
                addonsItem = new SettingsItem( tv.resourceId,
                                               context.getString(com.calmetra.wmc.R.string.setting_header_addons),
                                               new StateChangedHandler()
                                               {
                                                   @Override
                                                   public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                   {
                                                       replaceFragment( new PluginSettingsFragment(), R.string.setting_header_addons, true );
                                                       return true;
                                                   }
                                               } );
                settingItems.add( addonsItem );
            }
        }

        // Multi-sim configuration item
        if ( SimUtils.isMultiSim() )
        {
            context.getTheme().resolveAttribute( R.attr.lookFeelIcon, tv, true );
            // The SIM entry uses a fixed drawable rather than the resolved theme attribute.
            settingItems.add( new SettingsItem( R.drawable.vf_ic_settings_sim_card,
                                                context.getString(com.calmetra.wmc.R.string.setting_manage_sim_cards),
                                                new StateChangedHandler()
                                                {
                                                    @Override
                                                    public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                    {
                                                        replaceFragment( new SimSettingsFragment(), R.string.setting_manage_sim_cards, true );
                                                        return true;
                                                    }
                                                } ) );
        }

        context.getTheme().resolveAttribute( R.attr.notificationsIcon, tv, true );
        settingItems.add( new SettingsItem( tv.resourceId,
                                            context.getString(com.calmetra.wmc.R.string.setting_header_notification),
                                            new StateChangedHandler()
                                            {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                {
                                                    replaceFragment( new NotificationSettingsFragment(), R.string.setting_header_notification, true );
                                                    return true;
                                                }
                                            } ) );

        context.getTheme().resolveAttribute( R.attr.helpSupportIcon, tv, true );
        settingItems.add( new SettingsItem( tv.resourceId,
                                            context.getString(com.calmetra.wmc.R.string.setting_header_help_support),
                                            new StateChangedHandler()
                                            {
                                                @Override
                                                public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                {
                                                    replaceFragment( new NewSettingsHelpSupportFragment(), R.string.setting_header_help_support, true );
                                                    return true;
                                                }
                                            } ) );

        // Join Beta program item
        if ( BetaRecruitmentManager.getInstance().isBetaRecruitmentEnabled() )
        {
            // The beta entry, when present, is added last, and refreshWebAccessItem relies on that
            // to insert web access just before it.
            settingItems.add( new SettingsItem( context.getString(com.calmetra.wmc.R.string.setting_join_beta_program ),
                                                new StateChangedHandler()
                                                {
                                                    @Override
                                                    public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                    {
                                                        // Without an IP connection only a long toast is
                                                        // shown and no beta action is recorded.
                                                        if ( PlatformService.getInstance().network().isIPNetworkConnected() )
                                                        {
                                                            Intent browserIntent = IntentUtils.openUrl( BetaRecruitmentManager.getInstance().getTargetUrl() );
                                                            // After the target URL is opened, the accept action
                                                            // and the settings-menu trigger are set before the
                                                            // event is sent, and then the invite notification is
                                                            // turned off.
                                                            context.startActivity( browserIntent );
                                                            BetaRecruitmentManager.getInstance().setUserAction( "accept" );
                                                            BetaRecruitmentManager.getInstance().setTrigger( "settings-menu" );
                                                            BetaRecruitmentManager.getInstance().setBetaRecruitmentSMAPIEvent();
                                                            PreferencesHelper.setShowBetaInviteNotification( activity, false );
                                                        }
                                                        else
                                                        {
                                                            Logger.debug( "NewSettingsMainFragment", "Not connected to the internet" );
                                                            Toast.makeText( getContext(), context.getString( R.string.error_code_no_network_title ), Toast.LENGTH_LONG ).show();
                                                        }
                                                        return true;
                                                    }
                                                }, true ) );
        }
    }

    /**
     * Removes any previous chat entry, then adds it back at position 1 only when the selected
     * SIM's network is allowed, so repeated calls never duplicate it. For example, with Look and
     * feel first, chat lands second, ahead of SMS/MMS.
     */
    private void refreshChatItem()
    {
        if ( chatItem != null )
        {
            settingItems.remove( chatItem );
        }

        if ( WmcCommonApplication.getWmcApplication().isNetworkAllowed( SimUtils.getSelectedSim() ) )
        {
            settingItems.add( 1, chatItem = new SettingsItem( AppContextHolder.getAttributeId( R.attr.chatSmsIcon ),
                                                              getContext().getString(com.calmetra.wmc.R.string.setting_chat_title),
                                                              new StateChangedHandler()
                                                              {
                                                                  @Override
                                                                  public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                                  {
                                                                      replaceFragment( new ChatSmsSettingsFragment(), R.string.setting_chat_title, true );
                                                                      return true;
                                                                  }
                                                              } ) );
        }

        // The adapter may not exist yet, and in that case the list changes without a notify.
        if ( adapter != null )
        {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume()
    {
        // Runs on every resume so the chat entry follows the current state of the selected SIM.
        refreshChatItem();

        if (getResources().getBoolean(R.bool.plugins_active))
        {
            // Add-on item
            if (addonsItem != null && adapter != null)
            {
                // Reloads plugin options. If none remain, the entry is removed on the UI thread
                // and addonsItem is cleared, so later resumes skip this check.
                PluginFileTransferHelper.loadSettingsListOptions();
                if (SettingsRegistryProvider.getInstance().getPluginSettings().size() == 0)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Remove Add-ons option if there isn't any plugin available
                            settingItems.remove(addonsItem);
                            addonsItem = null;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        // Show Web Access option
        WebAccessManager.getInstance().subscribeEnabledChanges( this );
        // onEnabledChange is also called directly with the current state, so the entry is set up
        // without waiting for a change event.
        this.onEnabledChange( AppUtils.isWebAccessEnabled() );

        View root;
        // The footer is filled only once the fragment's view exists.
        if ( ( root = getView() ) != null )
        {
            View versionLayout = root.findViewById( R.id.ll_version_wrapper );
            versionLayout.setVisibility( View.VISIBLE ); //Show on this view
            // A new tap listener is set on each resume, so its tap count starts from zero.
            versionLayout.setOnTouchListener( createVersionTapListener() );

            TextView appVersion = (TextView) root.findViewById( R.id.tv_version );
            TextView appCopyright = (TextView) root.findViewById( R.id.tv_copy_primary );
            TextView appCopyright2 = (TextView) root.findViewById( R.id.tv_copy_secondary );

            // Show application version on bottom left corner
            appVersion.setText( getString( com.calmetra.wmc.R.string.setting_about_version ) + " " + AppUtils.getApplicationVersion( getContext() ) );
            // Show application copyright text
            final String[] splitAppCopyright = getString( com.calmetra.wmc.R.string.setting_about_app_copyright ).split( "\\n" );
            appCopyright.setText( splitAppCopyright[ 0 ] );
            if ( splitAppCopyright.length == 1 )
            {
                appCopyright2.setVisibility( View.GONE );
            }
            else
            {
                appCopyright2.setText( splitAppCopyright[ 1 ] );
            }
        }

        // super.onResume runs only after the list and footer are updated.
        super.onResume();
    }

    @Override
    public void onPause()
    {
        // Undoes the subscription made in onResume, keeping the two balanced across pause and
        // resume.
        WebAccessManager.getInstance().unsubscribeEnabledChanges( this );
        super.onPause();
    }

    /**
     * Rebuilds the web access entry when the user has a phone number and web access is either on,
     * or was available once and the SIM network is allowed. It returns early when there is no
     * activity or no item list.
     */
    private void refreshWebAccessItem( Activity activity )
    {
        if ( activity == null || settingItems == null )
        {
            return;
        }

        if ( !TextUtils.isEmpty( AppUtils.getMyPhoneNumber().getUsername() ) &&
             ( AppUtils.isWebAccessEnabled() ||
               //if wa was active before but now it's not, only show the option if sim is allowed
               ( PreferencesHelper.getWebAccessWasAvailableOnce( activity )
                 && WmcCommonApplication.getWmcApplication().isNetworkAllowed( SimUtils.getSelectedSim() ) ) ) )
        {
            // The old entry is removed first, so each call leaves at most one web access entry.
            if ( webAccessItem != null )
            {
                settingItems.remove( webAccessItem );
            }

            // The entry goes at the end, or one place earlier when the beta entry is last. For
            // example, six items with beta enabled give index 5, just above beta.
            int index = settingItems.size();
            //if the beta recruitment is on add it before that
            if ( BetaRecruitmentManager.getInstance().isBetaRecruitmentEnabled() )
            {
                index--;
            }

            // The row is shown enabled only when web access is on and the SIM network is allowed.
            // The click handler checks the same pair again and shows a toast instead of opening
            // WebAccessFragment when either fails.
            webAccessItem = new SettingsItem( AppContextHolder.getAttributeId( R.attr.webAccessIcon ),
                                              activity.getString(com.calmetra.wmc.R.string.setting_web_access_title),
                                              new StateChangedHandler()
                                              {
                                                  @Override
                                                  public boolean onStateChanged( FragmentActivity activity, BaseAdapter adapter, Object state )
                                                  {
                                                      //if wa is inactive
                                                      if ( !AppUtils.isWebAccessEnabled() || !WmcCommonApplication.getWmcApplication().isNetworkAllowed( SimUtils.getSelectedSim() ) )
                                                      {
                                                          //inform the user that the wa is inactive
                                                          Toast.makeText( getContext(), getContext().getString( R.string.web_access_not_available_notification_body ), Toast.LENGTH_SHORT ).show();
                                                      }
                                                      else
                                                      {
                                                          //if wa is active, go to wa view
                                                          replaceFragment( new WebAccessFragment(), R.string.setting_web_access_title, true );
                                                      }

                                                      return true;
                                                  }
                                              }, AppUtils.isWebAccessEnabled() && WmcCommonApplication.getWmcApplication().isNetworkAllowed( SimUtils.getSelectedSim() ) );

            settingItems.add( index, webAccessItem );
        }
    }

    @Override
    public void onEnabledChange( boolean enabled )
    {
        // The rebuild is posted to the UI thread, where list and adapter changes are made.
        // refreshWebAccessItem reads the current state itself rather than taking the passed value.
        UiThreadUtils.runOnUIThread( new Runnable()
        {
            @Override
            public void run()
            {
                // Before the adapter exists nothing is rebuilt; afterwards setItems hands the
                // updated list to it.
                if ( adapter != null )
                {
                    refreshWebAccessItem( getActivity() );
                    adapter.setItems( settingItems );
                }
            }
        } );
    }

    /**
     * Counts quick taps on the version footer. A press counts only if it takes at most 100 ms from
     * down to up, and it joins a sequence when it ends less than 300 ms after the previous tap.
     */
    private View.OnTouchListener createVersionTapListener()
    {
        return new View.OnTouchListener()
        {
            // The counters live in this listener instance, so each listener tracks its own
            // sequence.
            Handler h = new Handler();
            int count = 0;
            long lastClickTime = 0;
            long firstClickTime = 0;

            @Override
            public boolean onTouch( View v, MotionEvent event )
            {
                switch ( event.getAction() )
                {
                    case MotionEvent.ACTION_DOWN:
                        // Remember when the press started
                        firstClickTime = System.currentTimeMillis();
                        break;
                    case MotionEvent.ACTION_UP:
                        h.removeCallbacksAndMessages( null );
                        // Reset tap count if it was a long press
                        if ( System.currentTimeMillis() - firstClickTime > 100 )
                        {
                            // A press longer than 100 ms resets the sequence and is consumed
                            // without counting.
                            count = 0;
                            lastClickTime = 0;
                            return true;
                        }

                        // For example, releases at 0, 200 and 450 ms give counts 1, 2 and 3, while
                        // a gap of 300 ms or more starts again at 1.
                        if ( count > 0 && System.currentTimeMillis() - lastClickTime < 300 )
                        {
                            count++;
                        }
                        else
                        {
                            count = 1;
                        }

                        lastClickTime = System.currentTimeMillis();

                        // Only the exact third tap copies. A fourth quick tap makes the count 4,
                        // so nothing repeats until a new sequence starts.
                        if ( count == 3 )
                        {
                            String urbanAirshipCurrentChannelID = PreferencesHelper.getAirshipSdkChannelId( getContext() );

                            Logger.debug( "NewSettingsMainFragment", "urbanAirshipSdk channel id: " + urbanAirshipCurrentChannelID );
                            // The stored channel ID is used if there is one. Otherwise it is
                            // fetched from the push manager, only when Airship is not still taking
                            // off, and cached in preferences.
                            if ( TextUtils.isEmpty( urbanAirshipCurrentChannelID ) && !UAirship.isTakingOff() )
                            {
                                try
                                {
                                    urbanAirshipCurrentChannelID = UAirship.shared().getPushManager().getChannelId();
                                    PreferencesHelper.setAirshipSdkChannelId( getContext(), urbanAirshipCurrentChannelID );
                                }
                                catch ( Exception e )
                                {
                                    // Any failure while fetching leaves the ID empty, which leads
                                    // to the log below instead of a copy.
                                    Logger.debug( "NewSettingsMainFragment", "unable to get channel ID from urbanAirship" );
                                }
                            }

                            if ( !TextUtils.isEmpty( urbanAirshipCurrentChannelID ) )
                            {
                                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService( Context.CLIPBOARD_SERVICE );
                                ClipData clip = ClipData.newPlainText( null, urbanAirshipCurrentChannelID );
                                // The ID goes on the clipboard as plain text with no label, and a
                                // toast then confirms it.
                                clipboard.setPrimaryClip( clip );

                                Toast.makeText( getContext(), getContext().getString( R.string.settings_copy_channel_id ), Toast.LENGTH_SHORT ).show();
                            }
                            else
                            {
                                Logger.debug( "NewSettingsMainFragment", "urbanAirshipSdk channel id is empty" );
                            }
                        }
                        break;
                }
                // Every touch event is consumed, so the footer never passes touches on.
                return true;
            }
        };
    }
}
