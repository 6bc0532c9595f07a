/*
 * Holds everything needed to show one notification: its id and type, icons, texts, click and
 * delete intents, progress, actions and a lazily created map of extras. The constructors that take
 * many arguments each pass down to the widest one, which fills any omitted value with null, 0 or
 * false. The constructor that takes only an id leaves every field except the two lists at Java
 * defaults. Most content can be changed later through setters, but id, type, icon, progress,
 * deleteIntent, uri, persistent and color are fixed once the object is built. Equality and hashing
 * use the id alone, so two infos with the same id count as the same notification in sets and maps.
 */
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
 * Base class to provide information that is common to all notifications.
 */
public class NotificationInfo {

    private int id;
    private int type;
    private int icon;
    private Bitmap largeIcon;
    private String title;
    private String text;
    private CharSequence bigText;
    private String subText;
    private String ticker;
    private PendingIntent deleteIntent;
    private int number;
    private Intent intent;
    private int progress;
    /**
     * Every constructor creates allTexts and actions empty. The getters hand out these live lists,
     * so a caller that modifies a returned list changes this object.
     */
    private List<String> allTexts;
    private List<Action> actions;
    private Bitmap bigPicture;
    private boolean cluster;
    private URI uri;
    private boolean broadcastIntent;
    /**
     * Stays null until the first addExtra call, so hasExtra and getExtra both check for null
     * before using it.
     */
    private Map<String, Object> extras;
    private boolean persistent;
    private int color;

    /**
     * Only id is set here; the scalar fields keep their Java defaults, and the two lists are
     * created so that addAction works right away.
     */
    public NotificationInfo(int id) {
        this.id = id;
        allTexts = new ArrayList<>();
        actions = new ArrayList<>();
    }

    public NotificationInfo(int id, int type, int icon, String title, String text, String subText,
                            String ticker, int number, Intent intent, int progress, URI uri) {
        // Passes null for largeIcon and deleteIntent.
        this(id, type, icon, null, title, text, subText, ticker, number, intent, progress,
                null, uri);
    }

    public NotificationInfo(int id, int type, int icon, String title, String text, String ticker,
                            int number, Intent intent, int progress, URI uri) {
        // Passes null for subText as well as for largeIcon and deleteIntent.
        this(id, type, icon, null, title, text, null, ticker, number, intent, progress, null, uri);
    }

    public NotificationInfo(int id, int type, int icon, String title, String text, String ticker,
                            int number, Intent intent, int progress, PendingIntent deleteIntent,
                            URI uri) {
        this(id, type, icon, null, title, text, null, ticker, number, intent, progress, deleteIntent, uri);
    }

    public NotificationInfo(int id, int type, int icon, Bitmap largeIcon, String title, String text,
                            String subText, String ticker, int number, Intent intent, int progress,
                            PendingIntent deleteIntent, URI uri) {
        // Passes text twice, so the expanded body starts out equal to the short text. For example,
        // text "See you at 5" also becomes bigText until setBigText replaces it.
        this(id, type, icon, largeIcon, title, text, text, subText, ticker, number, intent, progress, deleteIntent, uri);
    }

    public NotificationInfo(int id, int type, int icon, Bitmap largeIcon, String title, String text,
                            String bigText, String subText, String ticker, int number, Intent intent,
                            int progress, PendingIntent deleteIntent, URI uri) {
        // Sets persistent to false and color to 0.
        this(id, type, icon, largeIcon, title, text, bigText, subText, ticker, number, intent, progress, deleteIntent, uri, false,
                0);
    }

    /**
     * Widest constructor, where every other multi-argument constructor ends up. It never sets
     * bigPicture, cluster, broadcastIntent or extras, which keep their defaults until their
     * setters or addExtra are called.
     */
    public NotificationInfo(int id, int type, int icon, Bitmap largeIcon, String title, String text,
                            String bigText, String subText, String ticker, int number, Intent intent, int progress,
                            PendingIntent deleteIntent, URI uri, boolean persistent, int color) {
        this.id = id;
        this.type = type;
        this.icon = icon;
        this.largeIcon = largeIcon;
        this.title = title;
        this.text = text;
        this.bigText = bigText;
        this.subText = subText;
        this.ticker = ticker;
        this.number = number;
        this.intent = intent;
        this.progress = progress;
        allTexts = new ArrayList<>();
        actions = new ArrayList<>();
        this.deleteIntent = deleteIntent;
        this.uri = uri;
        this.persistent = persistent;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getIcon() {
        return icon;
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

    public String getTicker() {
        return ticker;
    }

    public void setTicker(String ticker) {
        this.ticker = ticker;
    }

    public Bitmap getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
    }

    public Bitmap getBigPicture() {
        return bigPicture;
    }

    public void setBigPicture(Bitmap bigPicture) {
        this.bigPicture = bigPicture;
    }

    public List<String> getAllTexts() {
        return allTexts;
    }

    public void setAllTexts(List<String> allTexts) {
        // Replaces the list reference and keeps the list that was passed in. Passing null makes
        // getAllTexts return null from then on.
        this.allTexts = allTexts;
    }

    /**
     * Appends in call order with no duplicate check, so adding the same action twice stores it
     * twice.
     */
    public void addAction(Action action) {
        actions.add(action);
    }

    public List<Action> getActions() {
        return actions;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setCluster(boolean cluster) {
        this.cluster = cluster;
    }

    public PendingIntent getDeleteIntent() {
        return deleteIntent;
    }

    public URI getUri() {
        return uri;
    }

    public boolean isBroadcastIntent() {
        return broadcastIntent;
    }

    public void setBroadcastIntent(boolean broadcastIntent) {
        this.broadcastIntent = broadcastIntent;
    }

    /**
     * Add extra information to the notification info object.
     *
     * @param key   Extra key.
     * @param value Extra value.
     */
    public void addExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<>();
        }

        // put overwrites any earlier value stored under the same key.
        extras.put(key, value);
    }

    /**
     * Check if the notification info object contains the provided key to retrieve some extra information.
     *
     * @param key Extra key.
     * @return <code>true</code> if the notification info object contains the key, <code>false</code> otherwise.
     */
    public boolean hasExtra(String key) {
        // Tells a key stored with a null value apart from a missing key; getExtra cannot do this
        // because it returns null in both cases.
        return (extras != null) && extras.containsKey(key);
    }

    /**
     * Retrieve the extra information stored with the provided key.
     *
     * @param key Extra key.
     */
    public Object getExtra(String key) {
        return (extras == null) ? null : extras.get(key);
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getColor() {
        return color;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null, and it lets an instance of any subclass with the same id
        // compare equal.
        if (!(o instanceof NotificationInfo)) {
            return false;
        }
        NotificationInfo info = (NotificationInfo) o;
        return info.getId() == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which matches equals, so infos that are equal always have the
        // same hash code.
        return id;
    }

    /**
     * One notification action: a label together with the PendingIntent that is fired when the
     * action is chosen.
     */
    public static class Action {

        private PendingIntent pendingIntent;
        private String name;
        private int icon;

        public Action(String name, PendingIntent pendingIntent) {
            this.pendingIntent = pendingIntent;
            this.name = name;
            // The only constructor sets icon to 0, so getIcon returns 0 for every Action.
            icon = 0;
        }

        public PendingIntent getPendingIntent() {
            return pendingIntent;
        }

        public String getName() {
            return name;
        }

        public int getIcon() {
            return icon;
        }

    }
}
