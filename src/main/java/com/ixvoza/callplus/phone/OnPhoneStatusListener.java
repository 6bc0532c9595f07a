/*
 * Callback contract for call lifecycle events; each method gets a Context, and the incoming-call
 * methods also get the number reported with the call state.
 */
package com.ixvoza.callplus.phone;

import android.content.Context;

public interface OnPhoneStatusListener
{
	public void onOutgoingCallStarted( Context ctx );

	public void onOutgoingCallEnded( Context ctx );

	public void onIncomingCallPickedUp( Context ctx, String number );

	public void onIncomingCallStarted( Context ctx, String number );

	public void onIncomingCallEnded( Context ctx, String number );
}
