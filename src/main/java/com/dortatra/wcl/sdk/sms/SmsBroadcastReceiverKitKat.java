package com.dortatra.wcl.sdk.sms;

/*
 * Android 4.4 (KitKat) compatible broadcast receiver.
 */
public class SmsBroadcastReceiverKitKat extends SmsBroadcastReceiver {

}
