/*
 * Turns a picked contact, or vCard files named by URIs, into VCard objects and passes each one to
 * the VCardHost for sending; it also caches cards read from files. Share intents enter through
 * handleExternalAction and picker results through handleActivityResult. Contacts then go through
 * sendContactAsVCard and sendContactWithPhoto, files go through sendUriAsVCard and openUri, and
 * both paths end in sendVCard. getVCard works on its own against a 20-entry LRU cache.
 */
package com.calmetra.wmc.chats.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Base64;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardParam;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.Values;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VCardController {

	/**
	 * Receives every finished card; its activity also supplies the UI thread for photos that load
	 * later.
	 */
	private VCardHost host;
	/**
	 * Maps a file path to the first VCard parsed from that file; the least recently used entry is
	 * evicted beyond 20.
	 */
	private LruCache<String, VCard> cache;

	public VCardController(VCardHost host) {
		this.host = host;
		cache = new LruCache<String, VCard>(20);
	}

	public void resume() {
	}

	public void pause() {
	}

	/**
	 * A photo returned right away is sent at once, while one loaded later arrives through
	 * onPhotoLoaded and is sent on the UI thread. A null contact sends nothing.
	 */
	private void sendContactAsVCard(final URI to, final Contact contact, final String preferredTemplate, final boolean isGroupChat) {
		Logger.debug("VCardController", "sendContactAsVCard to=" + to + ";contact=" + contact);
		if (contact != null) {
			ContactPhotoBitmap contactPhoto = ContactManager.getInstanceInternal().getContactPhoto(contact.getId(), true, new IContactLoadedCallback() {
				@Override
				public void onPhotoLoaded(final long id, final ContactPhotoBitmap photoBitmap) {
					if (host != null) {
						host.getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sendContactWithPhoto(to, contact, preferredTemplate, photoBitmap, isGroupChat);
							}
						});
					}
				}

				@Override
				public void onDetailsLoaded(Contact contact) {
				}
			}, true, true);
			// We might already have the photo.
			if (contactPhoto != null) {
				sendContactWithPhoto(to, contact, preferredTemplate, contactPhoto, isGroupChat);
			}
		}
	}

	/**
	 * Only a real, non-default picture is embedded: it is resized, PNG-encoded and Base64-encoded
	 * without line breaks, so the PHOTO value is one string. A null photo sends the card without
	 * one.
	 */
	private void sendContactWithPhoto(URI to, Contact contact, String preferredTemplate, ContactPhotoBitmap photoBitmap, boolean isGroupChat) {
		VCard vCard = contact.toVCard();
		if (photoBitmap != null && !photoBitmap.isDefault()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap resized = AppUtils.resizeVCardPhoto(photoBitmap.getAvatar());
			resized.compress(Bitmap.CompressFormat.PNG, 100, out);
			String encodedString = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
			List<VCardParam> params = new ArrayList<VCardParam>();
			params.add(new VCardParam("BASE64", 1));
			params.add(new VCardParam("PNG", 0));
			vCard.addProperty(new VCardProperty(VCardProperty.VCARD_PHOTO, encodedString.getBytes(), params));
		}
		sendVCard(to, vCard, preferredTemplate, isGroupChat);
	}

	/**
	 * Reads the whole file, parses every vCard in it and sends each card once per target, so two
	 * targets and three cards give six sendVCard calls. A URI that cannot be opened gives a null
	 * stream, the reader constructor throws, and the NullPointerException branch logs it.
	 */
	public void sendUriAsVCard(Set<URI> to, Uri vCardFile, String preferredTemplate) {
		Logger.debug("VCardController", "sendUriAsVCard targets=" + to + ";vCardFile=" + vCardFile);
		InputStreamReader is = null;
		try {
			is = new InputStreamReader(openUri(vCardFile));
			StringBuffer sb = new StringBuffer("");
			int ch;
			while ((ch = is.read()) != -1) {
				sb.append((char) ch);
			}
			List<VCard> loadFromContent = VCard.fromByteArray(new String(sb));
			if (loadFromContent != null) {
				for (URI uri : to) {
					for (VCard vCard : loadFromContent) {
						sendVCard(uri, vCard, preferredTemplate, true);
					}
				}
			}
			is.close();
		} catch (FileNotFoundException e) {
			Logger.error("VCardController", "Failed to read vCard file", e);
		} catch (IOException e) {
			Logger.error("VCardController", "Failed to read vCard file", e);
		} catch (NullPointerException e) {
			Logger.error("VCardController", "Failed to read vCard file", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.error("VCardController", "Failed to close vCard file", e);
				}
			}
		}
	}

	/**
	 * Tries the URI's path as a plain file first, then the URI as given, such as a content URI;
	 * returns null if both fail.
	 */
	private InputStream openUri(Uri data) {
		InputStream in = null;
		try {
			in = WmcApplication.getContext().getContentResolver().openInputStream(Uri.parse("file://" + data.getPath()));
		} catch (FileNotFoundException e) {
			try {
				in = WmcApplication.getContext().getContentResolver().openInputStream(data);
			} catch (FileNotFoundException e1) {
				in = null;
			}
		}
		return in;
	}

	private void sendVCard(URI to, VCard vCard, String preferredTemplate, boolean isGroupChat) {
		Logger.debug("VCardController", "sendVCard to=" + to + ";tech=" + preferredTemplate + ";vCard=" + vCard);
		host.sendVCard(vCard, preferredTemplate, isGroupChat);
	}

	/**
	 * Matches when either the action or the CHAT_MESSAGE_TYPE extra names a vCard share. A contact
	 * extra wins over a FILE_URI list, and every listed file goes to the one target as a group
	 * chat. Returns true whenever the share case matched, even with neither extra present.
	 */
	public boolean handleExternalAction(Intent intent, String action, URI to, String preferredTemplate) {
		boolean res = false;
		if ("com.ixvoza.messaging.intent.action.VCARD_SHARE".equals(action) ||
		    TextUtils.equals(intent.getStringExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE"), "com.ixvoza.messaging.intent.action.VCARD_SHARE")) {
			if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CONTACT")) {
				sendContactAsVCard(to, (Contact) intent.getParcelableExtra("com.ixvoza.messaging.intent.extra.CONTACT"), preferredTemplate, true);
			} else if (intent.hasExtra("com.ixvoza.messaging.intent.extra.FILE_URI")) {
				List<Uri> vCardUri = intent.getParcelableArrayListExtra("com.ixvoza.messaging.intent.extra.FILE_URI");
				HashSet<URI> targets = new HashSet<URI>(Collections.singletonList(to));
				for (Uri uri : vCardUri) {
					sendUriAsVCard(targets, uri, preferredTemplate);
				}
			}
			// Removing the extra stops the same intent from matching again through it on a later
			// call.
			intent.removeExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE_TYPE");
			res = true;
		}
		return res;
	}

	/**
	 * Acts only on a successful picker result with data; the technology is null when that extra is
	 * missing, and the card is sent as a non-group chat.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data, URI to) {
		if (requestCode == Values.REQUEST_CODE_PICK_PHONE_NUMBER_FOR_SHARE_VCARD && resultCode == Activity.RESULT_OK && data != null) {
			sendContactAsVCard(to, (Contact) data.getParcelableExtra("com.ixvoza.messaging.intent.extra.CONTACT"),
					data.hasExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH")
					? data.getStringExtra("com.ixvoza.messaging.intent.extra.PREFERRED_TECH") : null, false);
		}
	}

	/**
	 * A file yielding no cards returns null and is not cached, so every later call reads it again.
	 */
	public VCard getVCard(String filePath) {
		VCard vCard = cache.get(filePath);
		if (vCard == null) {

			final List<VCard> loadFromFile = VCard.loadFromFile(filePath);
			if (!loadFromFile.isEmpty()) {
				vCard = loadFromFile.get(0);
				cache.put(filePath, vCard);
			}
		}
		return vCard;
	}
}
