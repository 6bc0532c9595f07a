/*
 * Static helpers for placing calls, routing contact taps to dialogs, comparing numbers and reading
 * SIM country, network country and roaming. callNumber does one of three things: opens the
 * emergency dialer, lets the device-specific caller place the call, or falls back to an
 * ACTION_CALL intent aimed at another app's activity. After a call is placed it records the call
 * origin in the default shared preferences. The contact helpers choose between a direct action and
 * a number chooser depending on how many numbers a contact has. TelephonyManager lookups share one
 * cached instance held by a lazily created singleton, and retry once with a fresh instance when
 * the cached one throws.
 */
package com.ixvoza.callplus.phone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.dialog.ContactImageDialog;
import com.ixvoza.callplus.phone.dialog.NumberChooserDialog;
import com.ixvoza.callplus.phone.dialog.OnLongClickDialog;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.ContactNumberInfo;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.phone.MultiSimUtils;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.SIMManagerDefinitions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class TelephonyUtils
{
	/**
	 * CALL_NUMBER, SHOW_CALL_AND_SEND_OPTIONS_MENU and SHOW_OPTIONS_MENU are the modes passed to
	 * NumberChooserDialog to select what happens after a number is picked.
	 */
	public static final int		CALL_NUMBER							= 1;
	public static final int		SHOW_CALL_AND_SEND_OPTIONS_MENU		= 2;
	public static final int		SHOW_CONTENT_SHARED					= 0;
	public static final int		SHOW_OPTIONS_MENU					= 3;
	public static final String	TAG_NUMBER_CHOOSER					= "number_chooser";
	public static final String	TAG_options_menu					= "options_menu";

	private static final String	LOGTAG					= TelephonyUtils.class.getName();

	/**
	 * Cached TelephonyManager, read and replaced only through getTm.
	 */
	private TelephonyManager telephonyManagerHook;

	private static TelephonyUtils sInstance = null;

	/**
	 * Lazily creates the singleton that holds the cached TelephonyManager; it is synchronized so
	 * concurrent first calls share one instance.
	 */
	private static synchronized TelephonyUtils getInstance()
	{
		if ( sInstance == null )
		{
			sInstance = new TelephonyUtils();
		}
		return sInstance;
	}

	/**
	 * Calls with forceSystemPhoneApp set, so the fallback intent is steered to another package's
	 * call handler, using the SIM slot chosen by MultiSimUtils.
	 */
	public static boolean callNumber(Context context, String number, String originOfTheCall, String callComposerPictureSource)
	{
		return callNumber (context, number, originOfTheCall, callComposerPictureSource, true, MultiSimUtils.getSimSlotForCalling(context));
	}

	/**
	 * Calls a number, opening the emergency call screen for emergency numbers when the device requires it.
	 * 
	 * @return false if the number is empty or the call failed, true otherwise
	 */
	private static boolean callNumber(final Context context, final String number, final String originOfTheCall, final String callComposerPictureSource, 
			boolean forceSystemPhoneApp, Integer simSlotId)
	{
		boolean isEmergencyNumber = isEmergencyNumber(context, number);
		
		Logger.v(LOGTAG , "weNeedToOpenEmergencyScreen(): " + ICPlusInitImpl.getDeviceCapsUtils().weNeedToOpenEmergencyScreen() + " isEmergencyNumber: " + isEmergencyNumber);
		
		// The emergency check runs before the permission and empty-number checks, so this branch
		// is taken even without the call permission and ends with a true result.
		if ( ICPlusInitImpl.getDeviceCapsUtils().weNeedToOpenEmergencyScreen() && isEmergencyNumber)
		{
			launchEmergencyCallScreen(context, number);
		}
		else if ( NewPermissionModelUtils.checkPhoneCallPermission(context) )
		{
			if ( TextUtils.isEmpty( number ) )
			{
				Toast.makeText( context, context.getString( R.string.c_empty_number ), Toast.LENGTH_SHORT ).show();
				return false;
			}
	
			try
			{
				String numberToCall = null;
				// While roaming, the number is rewritten to E.164 using the SIM's country and
				// keeps tone characters, so a number in national format is dialled with its
				// country code.
				if ( isNetworkRoaming( context ) )
				{
					numberToCall = PhoneNumberUtilsWrapper.formatNumberToE164PreserveTones( context, number, getSimCountryIso( context ), false );
				}
				else
				{
					numberToCall = number;
				}
				// The device-specific call is tried first; a standard ACTION_CALL intent is built
				// only when it returns false.
				if( !ICPlusInitImpl.getDeviceCapsUtils().call(context, numberToCall, simSlotId ) )
				{
					// Uri.encode escapes characters such as # so they survive inside the tel: URI.
					Uri callUri = Uri.parse( "tel:" + Uri.encode( numberToCall ) );
					Intent callIntent = new Intent( Intent.ACTION_CALL, callUri );
					
					if (forceSystemPhoneApp)
					{
						// Avoid loop - Select other related activity.
						List<ResolveInfo> resolved = context.getPackageManager().queryIntentActivities( callIntent, 0 );
						// Takes the first resolved activity that belongs to another package; if
						// every match belongs to this app, the intent stays implicit.
						for ( int i=0; i < resolved.size(); i++ )
						{
							ResolveInfo info = resolved.get(i);
							
							if( !context.getPackageName().equals( info.activityInfo.packageName ) )
							{
								callIntent.setClassName( info.activityInfo.packageName, info.activityInfo.name );
								break;
							}
						}
					}

					// NEW_TASK is required when an activity is started from a context that is not
					// an activity.
					callIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					
					MultiSimUtils.populateIntentWithSimSlotId(context, callIntent, simSlotId);
					context.startActivity( callIntent );
					Logger.d( TelephonyUtils.class.getName(), "Called number: " + numberToCall );
				}
				
				// Runs after the call has been started. An empty origin is stored as
				// TRIGGER_OTHER_APP, while an empty picture source leaves any previously stored
				// value in place.
				CallbackManager.runCallback( new Runnable()
				{
					// Save the call trigger
					@Override
					public void run()
					{
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
						if ( !TextUtils.isEmpty( originOfTheCall ) )
						{
							prefs.edit().putString( "SMAPI_CALL_TRIGGER", originOfTheCall ).commit();
						}
						else
						{
							prefs.edit().putString( "SMAPI_CALL_TRIGGER", "TRIGGER_OTHER_APP" ).commit();
						}
						// save the call composer picture source
						if (!TextUtils.isEmpty(callComposerPictureSource))
						{
							prefs.edit().putString( "SMAPI_CALL_PICTURE_SOURCE", callComposerPictureSource).commit();
						}
					}
				} );
			}
			catch ( Exception e )
			{
				// Any exception above, including one from the device call or startActivity, shows
				// an error toast on the UI thread and returns false.
				CallbackManager.runOnUi( new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText( context, context.getString( R.string.c_cannot_dial_error, number ), Toast.LENGTH_SHORT ).show();
					}
				} );
				Logger.e( TelephonyUtils.class.getName(), "", e );
				return false;
			}
		}
		else
		{
			// Without the permission nothing is dialled and no message is shown; the result is
			// still true.
			Logger.d( TelephonyUtils.class.getName(), "Missing the phone permission!!!" );
		}
		return true;
	}
	
	private static boolean isEmergencyNumber(Context context, String number)
	{
		// From Lollipop on, the check uses the emergency numbers for the current location; older
		// versions use the number-only check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			return PhoneNumberUtils.isLocalEmergencyNumber( context, number );
		} else 
		{
			return PhoneNumberUtils.isEmergencyNumber(number);
		}
	}
	
	private static void launchEmergencyCallScreen(Context context, String number)
	{
		final Intent emergencyIntent = new Intent();
		emergencyIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		// Hands the number to the platform emergency dialer action instead of ACTION_CALL.
		emergencyIntent.setAction( "com.android.phone.EmergencyDialer.DIAL" );
		emergencyIntent.setData( Uri.parse("tel:" + Uri.encode( number )));
		context.startActivity( emergencyIntent );
	}

	/**
	 * A null or empty map does nothing. With one number, the call composer opens unless the device
	 * has an alternative UX or the number is empty or a landline; in those cases the number is
	 * called directly with picture source "not-set". With several numbers, a chooser opens in
	 * CALL_NUMBER mode.
	 */
	public static void callNumberArray(FragmentActivity activity, HashMap<String, ContactNumberInfo> phoneInfoMap, String displayName, Uri imageUri, long contactId, String originOfTheCall)
	{
		if (phoneInfoMap == null || phoneInfoMap.size() <= 0)
		{
			return;
		}

		Set<String> keySet = phoneInfoMap.keySet();
		Iterator<String> keySetIterator = keySet.iterator();

		if (phoneInfoMap.size() == 1)
		{
			String number = keySetIterator.next();
			boolean haveAlternativeUX = ICPlusInitImpl.getDeviceCapsUtils().haveAlternativeUX();
			boolean isEmptyOrLandline = PhoneNumberUtilsWrapper.isEmptyOrLandline(
					activity.getApplicationContext(), number, null, false);
			if (!haveAlternativeUX && !isEmptyOrLandline)
			{
				CallComposerActivity.launchCallComposerActivity(activity, displayName, number, null, null, null, originOfTheCall, false);
			}
			else
			{
				// When the call composer can't be launched, call the number directly
				callNumber(activity, number, originOfTheCall, "not-set");
			}
		} 
		else
		{
			// the contact has more than one number, so show the chooser
			NumberChooserDialog numberChooser = NumberChooserDialog.newInstance( phoneInfoMap,
																				 displayName,
																				 CALL_NUMBER,
																				 contactId,
																				 originOfTheCall );
			numberChooser.show(activity.getSupportFragmentManager(), TAG_NUMBER_CHOOSER);
		}
	}

	/**
	 * With one number, the options dialog opens only when the number is not unknown as defined by
	 * isUnknownNumber; an unknown number shows nothing. Several numbers open the chooser in
	 * SHOW_CALL_AND_SEND_OPTIONS_MENU mode.
	 */
	public static void manageContactOnLongClick( FragmentActivity activity, HashMap<String, ContactNumberInfo> phoneInfoMap,
			String displayName, long contactId, String originOfTheCall )
	{
		if ( phoneInfoMap == null || phoneInfoMap.size() <= 0 )
		{
			return;
		}
		
		Set<String> keySet = phoneInfoMap.keySet();
		Iterator<String> keySetIterator = keySet.iterator();
		
		if ( phoneInfoMap.size() == 1 )
		{
			String number = keySetIterator.next();
			boolean isUnknownNumber = isUnknownNumber(number);

			if ( !isUnknownNumber )
			{
				OnLongClickDialog optionsMenu = OnLongClickDialog.newInstance( number, null, null, originOfTheCall, displayName);
				optionsMenu.show( activity.getSupportFragmentManager(), "" );
			}
		}
		else
		{
			NumberChooserDialog numberChooser = NumberChooserDialog.newInstance( phoneInfoMap, displayName, SHOW_CALL_AND_SEND_OPTIONS_MENU,
			        contactId, originOfTheCall );
			numberChooser.show( activity.getSupportFragmentManager(), TAG_NUMBER_CHOOSER );
		}
	}

	/**
	 * A single number opens the contact image dialog directly. With several numbers, the first
	 * primary entry in the map's iteration order is used; HashMap order is unspecified, so with
	 * more than one primary the choice is arbitrary. The chooser in SHOW_OPTIONS_MENU mode appears
	 * only when no entry is primary.
	 */
	public static void manageQuickContactBadge( FragmentActivity activity, HashMap<String, ContactNumberInfo> phoneInfoMap,
			String displayName, long contactId, String originOfTheCall )
	{
		if ( phoneInfoMap == null || phoneInfoMap.size() <= 0 )
		{
			return;
		}
		
		Set<String> keySet = phoneInfoMap.keySet();
		Iterator<String> keySetIterator = keySet.iterator();
		if ( phoneInfoMap.size() == 1 )
		{
			String number = keySetIterator.next();
			ContactImageDialog cpContactImageDialog = ContactImageDialog.newInstance( displayName, number, null, null, null, originOfTheCall );
			
			cpContactImageDialog.show( activity.getSupportFragmentManager(), "" );
		}
		else
		{
			// show the primary number, if there is one
			Iterator<Map.Entry<String, ContactNumberInfo>> entries = phoneInfoMap.entrySet().iterator();
            while( entries.hasNext() )
            {
            	Map.Entry<String, ContactNumberInfo> entry = entries.next();
            	if ( entry.getValue().isPrimary() )
            	{
            		String primaryNumber= entry.getKey();
        			ContactImageDialog cpContactImageDialog = ContactImageDialog.newInstance( displayName, primaryNumber, 
        					null, null, null, originOfTheCall);
					cpContactImageDialog.show( activity.getSupportFragmentManager(), "" );
        			return;
            	}
            }
            
			NumberChooserDialog numberChooser = NumberChooserDialog.newInstance( phoneInfoMap, displayName, SHOW_OPTIONS_MENU,
			        contactId, originOfTheCall );
			numberChooser.show( activity.getSupportFragmentManager(), TAG_NUMBER_CHOOSER );
		}
	}

	/**
	 * If either side looks like a SIP address, both are compared as user and host. Otherwise each
	 * side is formatted to E.164 with its own SIM country before comparing. Two values that both
	 * format to null count as equal, and one null against a non-null value does not.
	 */
	public static boolean equalNumbers( Context context, String number1, String simIso1, String number2, String simIso2 )
	{
		boolean result = false;
		if ( isUriNumber( number1 ) || isUriNumber( number2 ) )
		{
			result = compareSipAddresses( number1, number2 );
		}
		else
		{
			number1 = PhoneNumberUtilsWrapper.formatNumberToE164( context, number1, simIso1, false );
			number2 = PhoneNumberUtilsWrapper.formatNumberToE164( context, number2, simIso2, false );
			if ( number1 == null )
			{
				result = number2 == null;
			}
			else
			{
				result = number1.equals( number2 );
			}
		}
		return result;
	}
	
	public static boolean isUriNumber(String number)
	{
		boolean result = false;
		if ( number != null )
		{
			// %40 is the URL-encoded @, so encoded SIP addresses are detected as well.
			result = number.contains("@") || number.contains("%40");
		}
		return result;
	}
	
	public static boolean compareSipAddresses( String number1, String number2 )
	{
		boolean result = false;
		if ( number1 == null || number2 == null )
		{
			result = TextUtils.equals( number1, number2 );
		}
		else
		{
			String user1;
			String host1;
			String user2;
			String host2;
			
			int index = number1.indexOf( '@' );
			if ( index != -1 )
			{
				user1 = number1.substring( 0, index );
				host1 = number1.substring( index );
			}
			else
			{
				user1 = number1;
				host1 = "";
			}
			
			index = number2.indexOf( '@' );
			if ( index != -1 )
			{
				user2 = number2.substring( 0, index );
				host2 = number2.substring( index );
			}
			else
			{
				user2 = number2;
				host2 = "";
			}
			
			result = user1.equals( user2 ) && host1.equalsIgnoreCase( host2 );
		}
		
		return result;
	}
	
	/**
	 * Delegates to the API from COMLibImpl.getMPlusCommonApp(); the context argument is not used.
	 */
	public static boolean isNetworkAllowed(Context context)
	{
		boolean result = false;
		IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
		
		result = mMPLusApi.isNetworkAllowed();
		return result;
	}
	
	/**
	 * Random (version 4) UUID in its canonical 36-character form.
	 */
	public static String generateUuid()
	{
		return UUID.randomUUID().toString();
	}
	
	public static String getSimCountryIso( TelephonyManager telephonyManager )
	{
		// The method is returning the iso in upper. E.g.: RO, PT etc...
		return telephonyManager.getSimCountryIso().toUpperCase( Locale.US );
	}

	public static String getSimCountryIso( Context context )
	{
		// Tries the cached TelephonyManager first, then retries once with a fresh instance if that
		// throws; returns null if both attempts fail, so callers must handle null.
		String result = null;
		try
		{
			TelephonyManager tm = getTm( context, false );
			try
			{
				result = getSimCountryIso( tm );
			}
			catch ( Throwable t )
			{
				// Retry with a new instance of the TelephonyManager
				result = getSimCountryIso( getTm( context, true ) );
			}
		}
		catch ( Throwable t )
		{
			Logger.d( LOGTAG, "Cannot get sim country iso", t );
		}
		return result;
	}

	public static String getNetworkCountryIso( TelephonyManager telephonyManager )
	{
		return telephonyManager.getNetworkCountryIso().toUpperCase( Locale.US );
	}

	public static String getNetworkCountryIso( Context context )
	{
		// Same cached-then-fresh retry as getSimCountryIso; the result is null when both attempts
		// throw.
		String result = null;
		try
		{
			TelephonyManager tm = getTm( context, false );
			try
			{
				result = getNetworkCountryIso( tm );
			}
			catch ( Throwable t )
			{
				// Retry with a new instance of the TelephonyManager
				result = getNetworkCountryIso( getTm( context, true ) );
			}
		}
		catch ( Throwable t )
		{
			Logger.d( LOGTAG, "Cannot get network country iso", t );
		}
		return result;
	}
	
	/**
	 * Empty input is unknown. Otherwise the stripped number is unknown only when it parses to a
	 * negative long, for example a stripped value of "-2". Anything that does not parse, such as
	 * text or digits beyond the long range, counts as known.
	 */
	public static boolean isUnknownNumber( String callUser )
	{
		boolean result = false;
		
		if ( TextUtils.isEmpty( callUser ) )
		{
			result = true;
		}
		else
		{
			String strippedCallUser = PhoneNumberUtilsWrapper.stripNumber( callUser, false );
			try
			{
				long number = Long.parseLong( strippedCallUser );
				if ( number < 0 )
				{
					result = true;
				}
			}
			catch ( Exception e )
			{
			}
		}
		return result;
	}

	/**
	 * Method to get the current Telephony Manager instance
	 * 
	 * @param forceNew
	 *            - Flag to force creating a new instance
	 */
	private static TelephonyManager getTm( Context context, boolean forceNew )
	{
		TelephonyUtils tu = TelephonyUtils.getInstance();
		// The first call, or a forced one, fetches the service from the given context; later calls
		// reuse that instance whatever context they pass.
		if ( tu.telephonyManagerHook == null || forceNew )
		{
			tu.telephonyManagerHook = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		}
		return tu.telephonyManagerHook;
	}

	public static boolean isNetworkRoaming( TelephonyManager tm )
	{
		return tm.isNetworkRoaming();
	}

	public static boolean isNetworkRoaming( Context context )
	{
		// Same cached-then-fresh retry; false when the retry throws an exception.
		boolean result = false;
		try
		{
			TelephonyManager tmService = getTm( context, false );
			try
			{
				result = isNetworkRoaming( tmService );
			}
			catch ( Throwable t )
			{
				// Retry with a new instance of the TelephonyManager
				result = isNetworkRoaming( getTm( context, true ) );
			}

		}
		catch ( Exception e )
		{
			Logger.d( LOGTAG, "Cannot check if network is roaming", e );
		}

		return result;
	}
	
	/**
	 * Checks if current device is Vodafone SIM based and the Call+ provisioning completed.
	 * @param ctx context to check this
	 * @return true if in the current session device has Vodafone SIM card and it is provisioned or false otherwise.
	 */
	static public boolean isVodafoneAndProvisioned(final Context ctx)
	{
		boolean isVodafoneAndProvisioned = false;
		// Four checks must pass in turn: stack setup completed, SIM manager state ENABLED, network
		// allowed, then the provisioning flag. Anything thrown during the last two gives false.
		if ( StackUtils.isStackSetupCompleted() )
		{
			if ( COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED )
			{
				try
				{
					if (isNetworkAllowed(ctx))
					{
						IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
						IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
						isVodafoneAndProvisioned = mMPLusApi.userDidProvisioning(ctx);
					}
				}
				catch ( Throwable t )
				{
					Logger.e( LOGTAG, "Error checking if vodafone and provisioned", t );
					isVodafoneAndProvisioned = false;
				}
			}
		}
		return isVodafoneAndProvisioned;
	}
}
