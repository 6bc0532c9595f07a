package com.calmetra.wmc.notifications;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import com.dortatra.wcl.URI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to represent the information needed to
 * create an Android Notification
 */
public class Notification {

	// Extras constants
	public static final String EXTRA_HISTORY = "EXTRA_HISTORY";
	/**
	 * Key names for addExtra, hasExtra and getExtra.
	 */
	public static final String EXTRA_LATITUDE = "EXTRA_LATITUDE";
	public static final String EXTRA_LONGITUDE = "EXTRA_LONGITUDE";

	/**
	 * Notification's types
	 */
	public enum NotificationType {
		NOTIFICATION_REGISTER,
		NOTIFICATION_IM,
		NOTIFICATION_LOCATION,
		NOTIFICATION_FT,
		NOTIFICATION_CHAT_HEADS,
		NOTIFICATION_UNDELIVERED_MESSAGE,
		NOTIFICATION_FAILED_MESSAGE,
		NOTIFICATION_REGISTER_SUCCESSFUL,
		NOTIFICATION_FIRST_TIME_WELCOME,
		NOTIFICATION_KITKAT_DEFAULT_SMS,
		NOTIFICATION_STORE_UPDATE_AVAILABLE,
		NOTIFICATION_NEW_MESSAGE_PLUS_CONTACTS_COUNT,
		NOTIFICATION_BATCH_INVITES,
		NOTIFICATION_BETA_RECRUITMENT
	}

	private int id;
	private int refId;
	private int number;
	private int progress;
	private boolean isCluster;
	private NotificationType type;
	private String title;
	private String text;
	private CharSequence bigText;
	private String subText;
	private String ticker;
	private Intent intent;
	private Bitmap largeIcon;
	private Bitmap bigPicture;
	private Map<String, Object> extras;
	private List<String> allTexts;
	private List<Action> actions;
	private PendingIntent deleteIntent;
	private URI uri;


	/**
	 * Action elements
	 */
	public static class Action {

		private PendingIntent pendingIntent;
		private String name;

		public Action(String name, PendingIntent pendingIntent) {
			this.pendingIntent = pendingIntent;
			this.name = name;
		}

		public PendingIntent getPendingIntent() {
			return pendingIntent;
		}

		public void setPendingIntent(PendingIntent pendingIntent) {
			this.pendingIntent = pendingIntent;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	/**
	 * Main constructor.
	 *
	 * @param id ID associated with the notification.
	 * @param type Type of notification.
	 * @param refId Reference icon id.
	 * @param title Title intended to be shown when the notification is displayed.
	 * @param text Text intended to be shown when the notification is displayed.
	 * @param ticker Text that should be displayed as soon the notification is received.
	 * @param number Notification number.
	 * @param intent Intent associated with the notification.
	 * @param progress Progress value of the notification.
	 * @param uri URI associated with the notification.
	 */
	public Notification(int id, NotificationType type, int refId, String title, String text, String ticker, int number, 
			Intent intent, int progress, URI uri) {
		// Delegates to the main constructor with no large icon, subText or delete intent.
		this(id, type, refId, null, title, text, null, ticker, number, intent, progress, null, uri);
	}

	/**
	 * Constructor for notifications with delete intent.
	 *
	 * @param id ID associated with the notification.
	 * @param type Type of notification.
	 * @param refId Reference icon id.
	 * @param title Title intended to be shown when the notification is displayed.
	 * @param text Text intended to be shown when the notification is displayed.
	 * @param ticker Text that should be displayed as soon the notification is received.
	 * @param number Notification number.
	 * @param intent Intent associated with the notification.
	 * @param progress Progress value of the notification.
	 * @param deleteIntent PendingIntent used to clean up anything done or specified in the notification. Will not be displayed.
	 * @param uri URI associated with the notification.
	 */
	public Notification(int id, NotificationType type, int refId, String title, String text, String ticker, int number, 
			Intent intent, int progress, PendingIntent deleteIntent, URI uri) {
		// Keeps the delete intent; large icon and subText stay null.
		this(id, type, refId, null, title, text, null, ticker, number, intent, progress, deleteIntent, uri);
	}

	/**
	 * Constructor for notifications with a subText.
	 *
	 * @param id ID associated with the notification.
	 * @param type Type of notification.
	 * @param refId Reference icon id.
	 * @param title Title intended to be shown when the notification is displayed.
	 * @param text Text intended to be shown when the notification is displayed.
	 * @param subText Brief description to be show below the text.
	 * @param ticker Text that should be displayed as soon the notification is received.
	 * @param number Notification number.
	 * @param intent Intent associated with the notification.
	 * @param progress Progress value of the notification.
	 * @param uri URI associated with the notification.
	 */
	public Notification(int id, NotificationType type, int refId, String title, String text, String subText, String ticker, int number, 
			Intent intent, int progress, URI uri) {
		// Keeps subText; large icon and delete intent stay null.
		this(id, type, refId, null, title, text, subText, ticker, number, intent, progress, null, uri);
	}

	/**
	 * Constructor for notifications with a subText and largeIcon.
	 *
	 * @param id ID associated with the notification.
	 * @param type Type of notification.
	 * @param refId Reference icon id.
	 * @param largeIcon Bitmap for the large icon associated to the notification.
	 * @param title Title intended to be shown when the notification is displayed.
	 * @param text Text intended to be shown when the notification is displayed.
	 * @param subText Brief description to be show below the text.
	 * @param ticker Text that should be displayed as soon the notification is received.
	 * @param number Notification number.
	 * @param intent Intent associated with the notification.
	 * @param progress Progress value of the notification.
	 * @param deleteIntent PendingIntent used to clean up anything done or specified in the notification. Will not be displayed.
	 * @param uri URI associated with the notification.
	 */
	public Notification(int id, NotificationType type, int refId, Bitmap largeIcon, String title, String text, String subText, 
			String ticker, int number, Intent intent, int progress, PendingIntent deleteIntent, URI uri) {

		this.id = id;
		this.type = type;
		this.refId = refId;
		this.largeIcon = largeIcon;
		this.title = title;
		this.text = text;
		// bigText starts as the plain text, so the expanded view shows the same content until
		// setBigText replaces it.
		this.bigText = text;
		this.subText = subText;
		this.ticker = ticker;
		this.number = number;
		this.intent = intent;
		this.progress = progress;
		// Both lists start empty here so addAction and getAllTexts have a list to work on; the
		// setters store whatever list they are given, null included.
		this.allTexts = new ArrayList<String>();
		this.actions = new ArrayList<Action>();
		this.deleteIntent = deleteIntent;
		this.uri = uri;
	}

	/**
	 * Only the id and the two empty lists are set; type, texts and intents stay null, numbers stay
	 * 0, and bigText is not copied from text.
	 */
	public Notification(int id){
		this.id = id;
		this.allTexts = new ArrayList<String>();
		this.actions = new ArrayList<Action>();
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public NotificationType getType() {
		return type;
	}

	public void setType(NotificationType type) {
		this.type = type;
	}

	/**
	 * getIcon and getRefId both read refId; setIcon and setRefId both write it.
	 */
	public int getIcon() {
		return refId;
	}

	public void setIcon(int refId) {
		this.refId = refId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public CharSequence getBigText() {
		return bigText;
	}

	public void setBigText(CharSequence bigText) {
		this.bigText = bigText;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public Bitmap getLargeIcon() {
		return largeIcon;
	}

	public void setLargeIcon(Bitmap bitmap) {
		this.largeIcon = bitmap;
	}

	public Bitmap getBigPicture() {
		return bigPicture;
	}

	public void setBigPicture(Bitmap bigPicture) {
		this.bigPicture = bigPicture;
	}

	/**
	 * Returns the live list, so a caller's changes alter this notification's texts.
	 */
	public List<String> getAllTexts() {
		return allTexts;
	}

	public void setAllTexts(List<String> allTexts) {
		this.allTexts = allTexts;
	}

	public int getRefId() {
		return refId;
	}

	public void setRefId(int refId) {
		this.refId = refId;
	}

	/**
	 * Appends in call order; the same action added twice appears twice.
	 */
	public void addAction(Action action){
		this.actions.add(action);
	}

	/**
	 * Returns the live list, so a caller's changes alter this notification's actions.
	 */
	public List<Action> getActions() {
		return actions;
	}

	public void setActions(List<Action> actions) {
		this.actions = actions;
	}

	public boolean isCluster() {
		return isCluster;
	}

	public void setCluster(boolean isCluster) {
		this.isCluster = isCluster;
	}

	/**
	 * The delete intent and URI have no setters; only the constructors set them.
	 */
	public PendingIntent getDeleteIntent() {
		return deleteIntent;
	}

	public URI getUri() {
		return uri;
	}

	/**
	 * The extras map is created on the first addExtra; until then hasExtra is false and getExtra
	 * returns null. A second put with the same key replaces the earlier value.
	 */
	public void addExtra(String key, Object value) {
		if (extras == null) extras = new HashMap<String, Object>();

		extras.put(key, value);
	}

	public boolean hasExtra(String key) {
		return extras != null && extras.containsKey(key);
	}

	/**
	 * Returns null both for a missing key and for a key stored with a null value; hasExtra tells
	 * them apart.
	 */
	public Object getExtra(String key) {
		return extras == null ? null : extras.get(key);
	}
	
	/**
	 * Two notifications are equal when their ids match, whatever their other fields hold.
	 */
	@Override
	public boolean equals(Object obj) {
    return ((Notification)obj).getId() == this.id;
  }

	@Override
	public int hashCode() {
		return id;
	}
}
