/*
 * Lets VCardController hand over finished vCards and reach the activity for UI-thread work.
 */
package com.calmetra.wmc.chats.controller;

import android.support.v4.app.FragmentActivity;

import com.dortatra.wcl.vcard.VCard;

public interface VCardHost {

	public void sendVCard(VCard vCard, String preferredTechnology, boolean isGroupChat);

	public FragmentActivity getActivity();

}
