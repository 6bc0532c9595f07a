package com.calmetra.wmc.dialogs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import com.dortatra.wcl.Location;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.chats.balloon.ChatEntryHeader;
import com.calmetra.wmc.cloudstorage.objects.DropboxFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Settings for one dialog, made only through Builder.build(). It has getters but no setters, yet
 * its list, map, bitmap and view fields are the same objects the builder holds, so they are shared
 * rather than copied.
 */
public class DialogConfig {

    private int icon;

    private int audioRecordingMaxTime;

    private int audioRecordingMaxSize;

    private int titleIconId;

    private int dialogType;

    private int viewType;

    private Bitmap iconBitmap;

    private SpannableString title;

    private int titleColor;

    private int titleTextSize;

    private boolean groupChat;

    private boolean popOutDialog;

    private boolean noBackgroundDialog;

    private String componentMessage;

    private CharSequence message;

    private List<Pair<String, String>> infoRows;

    private List<DialogItem> items;

    private List<ChatEntryHeader> groupItems;

    private List<DialogButton> buttons;

    private int extraFlags;

    private int maxLines;

    private SelectionListener keyAction;

    private SelectionListener cancelAction;

    private SelectionListener dismissAction;

    private boolean dismissOnItemClick;

    private SelectionListener closeAction;

    private boolean onTop;

    private boolean onLeft;

    private boolean onMiddle;

    private boolean onRight;

    private String dialogId;

    private boolean persistent;

    private boolean persistentOnResume;

    private View externalView;

    private float dialogWidth;

    private boolean hasStyleFrame;

    private Bitmap dialogImageBitmap;

    private float dialogImageWidth;

    private float dialogImageHeight;

    private HashMap<String, List<ServiceProvider>> listProviders;

    private int titleFirst;

    private int titleSecond;

    private int offsetLeft;

    private int offsetTop;

    private int offsetRight;

    private int offsetBottom;

    private TextUtils.TruncateAt ellipsize;

    private int backgroundAbove;

    private int backgroundBelow;

    private DropboxFileInfo dropboxFileInfo;

    private int choiceMode;

    private String filePath;

    private MediaType mediaType;

    private Location location;

    private TechTypeHolder techAction;

    private String tag;

    private int dialogPriority;

    private SendButtonListener shareSendAction;

    private Tagged galleryAction;

    private boolean eventSubscription;

    /**
     * Creates the configuration from a {@link Builder} instance
     * 
     * @param builder {@link Builder}
     */
    private DialogConfig(Builder builder) {
        // These are plain reference copies. Adding to items, buttons or info rows on the builder
        // after build() also changes this config, since both point at one list; for example,
        // addButton(...) after build() shows up in this config's getButtons(). Group items are the
        // exception when still null at build() time: the builder later creates a list this config
        // never sees.
        this.iconBitmap = builder.iconBitmap;
        this.dialogWidth = builder.dialogWidth;
        this.dialogImageBitmap = builder.image;
        this.onTop = builder.onTop;
        this.title = builder.title;
        this.items = builder.items;
        this.onLeft = builder.onLeft;
        this.icon = builder.icon;
        this.onRight = builder.onRight;
        this.message = builder.message;
        this.buttons = builder.buttons;
        this.extraFlags = builder.extraFlags;
        this.infoRows = builder.infoRows;
        this.onMiddle = builder.onMiddle;
        this.viewType = builder.viewType;
        this.dialogId = builder.dialogId;
        this.filePath = builder.filePath;
        this.maxLines = builder.maxLines;
        this.techAction = builder.techAction;
        this.location = builder.location;
        this.ellipsize = builder.ellipsize;
        this.keyAction = builder.keyAction;
        this.mediaType = builder.mediaType;
        this.persistent = builder.persistent;
        this.dialogType = builder.dialogType;
        this.titleFirst = builder.titleFirst;
        this.choiceMode = builder.choiceMode;
        this.hasStyleFrame = builder.hasStyleFrame;
        this.offsetLeft = builder.offsetLeft;
        this.offsetTop = builder.offsetTop;
        this.dialogImageWidth = builder.dialogImageWidth;
        this.groupItems = builder.groupItems;
        this.titleColor = builder.titleColor;
        this.titleIconId = builder.titleIcon;
        this.dialogImageHeight = builder.dialogImageHeight;
        this.groupChat = builder.groupChat;
        this.closeAction = builder.closeAction;
        this.titleSecond = builder.titleSecond;
        this.offsetRight = builder.offsetRight;
        this.popOutDialog = builder.popOutDialog;
        this.noBackgroundDialog = builder.noBackgroundDialog;
        this.offsetBottom = builder.offsetBottom;
        this.externalView = builder.externalView;
        this.cancelAction = builder.cancelAction;
        this.listProviders = builder.listProviders;
        this.dismissAction = builder.dismissAction;
        this.titleTextSize = builder.titleTextSize;
        this.galleryAction = builder.galleryAction;
        this.tag = builder.tag;
        this.dialogPriority = builder.dialogPriority;
        this.backgroundAbove = builder.backgroundAbove;
        this.backgroundBelow = builder.backgroundBelow;
        this.dropboxFileInfo = builder.dropboxFileInfo;
        this.shareSendAction = builder.shareSendAction;
        this.eventSubscription = builder.eventSubscription;
        this.componentMessage = builder.componentMessage;
        this.dismissOnItemClick = builder.dismissOnItemClick;
        this.persistentOnResume = builder.persistentOnResume;
        this.audioRecordingMaxSize = builder.audioRecordingMaxSize;
        this.audioRecordingMaxTime = builder.audioRecordingMaxTime;
    }

    /**
     * Retrieve the dialog's resource icon
     * 
     * @return {@link Int} icon id
     */
    public int getIcon() {
        return icon;
    }

    /**
     * Retrieve the dialog's bitmap icon
     * 
     * @return {@link Bitmap} icon
     */
    public Bitmap getIconBitmap() {
        // Kept apart from getIcon(); setting one on the builder does not clear the other.
        return iconBitmap;
    }

    /**
     * Get max lines supported by UI
     * 
     * @return {@link Int}
     */
    public int getMaxLines() {
        // Taken from the builder field, which starts at -1.
        return maxLines;
    }

    /**
     * Retrieve dialog title string
     * 
     * @return {@link SpannableString} title
     */
    public SpannableString getTitle() {
        // A SpannableString made by Builder.title(CharSequence), or null if no title was given.
        return title;
    }

    /**
     * Gets the title text color.
     * 
     * @return {@link Int}
     */
    public int getTitleColor() {
        // -1 unless Builder.titleColor(int) was called.
        return titleColor;
    }

    /**
     * Gets the title text size.
     * 
     * @return {@link Int}
     */
    public int getTitleTextSize() {
        // -1 unless Builder.titleTextSize(int) was called.
        return titleTextSize;
    }

    /**
     * Checks if dialog is on top (alert dialog)
     * 
     * @return {@link Boolean}
     */
    public boolean isOnTop() {
        return onTop;
    }

    /**
     * Checks if dialog is displayed to the left side of the screen.
     * 
     * @return {@link Boolean}
     */
    public boolean isOnLeft() {
        return onLeft;
    }

    /**
     * Checks if is on right side of the screen
     * 
     * @return {@link Boolean}
     */
    public boolean isOnRight() {
        return onRight;
    }

    /**
     * Checks if title should be displayed before the message
     * 
     * @return {@link Int} title
     */
    public int getTitleFirst() {
        // An int rather than a boolean; the builder starts it at -1.
        return titleFirst;
    }

    /**
     * Retrieve dialog message
     * 
     * @return {@link CharSequence} message
     */
    public CharSequence getMessage() {
        // The CharSequence passed to Builder.message as is, unlike the title, which is copied.
        return message;
    }

    /**
     * Get the dialog choice mode.
     * 
     * @return Choice mode value
     * @see ListView#setChoiceMode(int)
     */
    public int getChoiceMode() {
        // 0 unless Builder.setChoiceMode(int) was called.
        return choiceMode;
    }

    /**
     * Checks if alert dialog is displayed on the center of the screen.
     * 
     * @return {@link Boolean}
     */
    public boolean isOnMiddle() {
        return onMiddle;
    }

    /**
     * Checks if dialog is displayed as a popup
     * 
     * @return {@link Boolean}
     */
    public boolean isPopOutDialog() {
        return popOutDialog;
    }

    /**
     * Checks if dialog is has no background
     * 
     * @return {@link Boolean}
     */
    public boolean isNoBackgroundDialog() {
        return noBackgroundDialog;
    }

    /**
     * Get the dialog id
     * 
     * @return {@link String} id
     * @see Builder#dialogId(String)
     */
    public String getDialogId() {
        // DialogManager uses this as the queue key and the fragment tag. It starts as an empty
        // string in the builder, so all configs built without dialogId(String) share one id and
        // DialogManager treats them as the same dialog.
        return dialogId;
    }

    /**
     * Second title string
     */
    public int getTitleSecond() {
        return titleSecond;
    }

    /**
     * Offset right config
     */
    public int getOffsetRight() {
        // Starts at -1 in the builder, unlike the left, top and bottom offsets, which start at 0.
        return offsetRight;
    }

    /**
     * Offset bottom config
     */
    public int getOffsetBottom() {
        return offsetBottom;
    }

    /**
     * Get the left position for the Dialog.
     * 
     * @return {@link Int} left position
     */
    public int getOffsetLeft() {
        return offsetLeft;
    }

    /**
     * Get the top position for the Dialog.
     * 
     * @return {@link Int} top position
     */
    public int getOffsetTop() {
        return offsetTop;
    }

    /**
     * Get the custom dialog width
     * 
     * @return {@link Float} custom dialog width
     */
    public float getDialogWidth() {
        return dialogWidth;
    }

    /**
     * Get the custom image width
     * 
     * @return {@link Float} custom image width
     */
    public float getDialogImageWidth() {
        // -1 unless Builder.imageWidth(float) was called; the same holds for the height.
        return dialogImageWidth;
    }

    /**
     * Get the custom image height
     * 
     * @return {@link Float} custom image height
     */
    public float getDialogImageHeiht() {
        return dialogImageHeight;
    }

    /**
     * Get dialog image object
     * 
     * @return {@link Bitmap} image
     */
    public Bitmap getDialogImageBitmap() {
        // The Bitmap given to Builder.image, not a copy.
        return dialogImageBitmap;
    }

    /**
     * Get type of root view that will be loaded
     * 
     * @return {@link Int} view type
     */
    public int getViewType() {
        // 0 unless Builder.viewType(int) was called.
        return viewType;
    }

    /**
     * Checks if dialog should remain visible until it is dismissed manually
     * 
     * @return {@link Boolean}
     */
    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Checks if dialog should remain visible when activity is resumed
     * 
     * @return {@link Boolean}
     */
    public boolean isPersistentOnResume() {
        return persistentOnResume;
    }

    /**
     * Gets the possible external view for the dialog
     * 
     * @return {@link View}
     */
    public View getExternalView() {
        // The same View instance given to the builder; it is not copied.
        return externalView;
    }

    /**
     * Checks if dialog has a style frame
     * 
     * @return {@link Boolean}
     */
    public boolean hasStyleFrame() {
        return hasStyleFrame;
    }

    /**
     * Getter for the ellipsize type
     * 
     * @return {@link TextUtils.TruncateAt}
     */
    public TextUtils.TruncateAt getEllipsize() {
        return ellipsize;
    }

    /**
     * Get above background resId
     * 
     * @return {@link Int} resource id
     */
    public int getBackgroundAbove() {
        return backgroundAbove;
    }

    /**
     * Get below background resId
     * 
     * @return {@link Int} resource id
     */
    public int getBackgroundBelow() {
        return backgroundBelow;
    }

    /**
     * Get component message received
     * 
     * @return {@link String}
     */
    public String getComponentMessage() {
        return componentMessage;
    }

    /**
     * Get the type of dialog.
     * 
     * @return {@link Int} type
     */
    public int getDialogType() {
        // Set once from the Builder constructor's type argument.
        return dialogType;
    }

    /**
     * Get the priority of the dialog.
     * 
     * @return {@link Int} priority
     */
    public int getDialogPriority() {
        // DialogManager only compares priorities for equality. Dialogs with the same value stay
        // together in its queue, and the numbers are never ordered. Example: with queued
        // priorities 2 and 5, a new priority 1 goes to the end, after the 5.
        return dialogPriority;
    }

    /**
     * Get {@link List} of extra informative rows with form (String: hint, String: value)
     * 
     * @return {@link List}
     */
    public List<Pair<String, String>> getInfoRows() {
        // Pairs in the order addInfoRow was called, with the hint as first and the value as
        // second. Starts as an empty list.
        return infoRows;
    }

    /**
     * Get {@link List} list of dialog items
     * 
     * @return {@link List}
     */
    public List<DialogItem> getItems() {
        // Starts as an empty list; items appear in call order unless added through the overload
        // with an index.
        return items;
    }

    /**
     * Get {@link List} of basic dialog items to display as a group/items pairs
     * 
     * @return {@link List}
     */
    public List<ChatEntryHeader> getGroupItems() {
        // null until Builder.addGroupItem is called, unlike items, buttons and info rows, which
        // start as empty lists.
        return groupItems;
    }

    /**
     * Retrieve the key listener
     * 
     * @return {@link SelectionListener} key action
     */
    public SelectionListener getKeyAction() {
        return keyAction;
    }

    /**
     * Retrieve cancel action
     * 
     * @return {@link SelectionListener} cancel action
     */
    public SelectionListener getCancelAction() {
        return cancelAction;
    }

    /**
     * Retrieve dismiss action
     * 
     * @return {@link SelectionListener} dismiss action
     */
    public SelectionListener getDismissAction() {
        return dismissAction;
    }

    /**
     * Retrieve close dialog action
     * 
     * @return {@link SelectionListener} close action
     */
    public SelectionListener getCloseAction() {
        return closeAction;
    }

    /**
     * Get extra {@link List} of dialog buttons
     * 
     * @return {@link List}
     */
    public List<DialogButton> getButtons() {
        // Buttons keep the order of the addButton calls; starts as an empty list.
        return buttons;
    }

    /**
     * Get the {@link HashMap} with List of ServiceProvider
     * 
     * @return {@link HashMap}
     */
    public HashMap<String, List<ServiceProvider>> getListProviders() {
        // The caller's map itself; null unless setListProviders was called.
        return listProviders;
    }

    /**
     * true unless setDismissOnItemClick(false) was called on the builder.
     */
    public boolean getDismissOnItemClick() {
        return dismissOnItemClick;
    }

    /**
     * Get the second image custom title
     * 
     * @return {@link int} id
     */
    public int getTitleIconId() {
        return titleIconId;
    }

    /**
     * Retrieve send action
     * 
     * @return {@link SendButtonListener} send action
     */
    public SendButtonListener getShareSendAction() {
        return shareSendAction;
    }

    /**
     * Retrieve technology action
     * 
     * @return {@link TechTypeHolder} tech
     */
    public TechTypeHolder getTechAction() {
        return techAction;
    }

    public int getAudioRecordingMaxTime() {
        return audioRecordingMaxTime;
    }

    public int getAudioRecordingMaxSize() {
        return audioRecordingMaxSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public DropboxFileInfo getDropboxFileInfo() {
        return dropboxFileInfo;
    }

    public Location getLocation() {
        return location;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    /**
     * {@link DialogConfig} builder class
     */
    public static class Builder {

        private int audioRecordingMaxTime;

        private int audioRecordingMaxSize;

        private int extraFlags;

        private int maxLines = -1;

        private String dialogId = "";

        private TextUtils.TruncateAt ellipsize;

        private Bitmap iconBitmap;

        private int icon;

        private int titleIcon;

        private int dialogType;

        private int viewType = 0;

        private SpannableString title;

        private int titleColor = -1;

        private int titleTextSize = -1;

        private boolean onTop;

        private boolean onMiddle;

        private boolean popOutDialog;

        private boolean noBackgroundDialog;

        private boolean onLeft;

        private boolean onRight;

        private SelectionListener keyAction;

        private SelectionListener cancelAction;

        private SelectionListener dismissAction;

        private boolean dismissOnItemClick = true;

        private String tag = "";

        private SelectionListener closeAction;

        private int titleFirst = -1;

        private int titleSecond = -1;

        private CharSequence message;

        private String componentMessage;

        private List<Pair<String, String>> infoRows;

        private List<DialogItem> items;

        private List<ChatEntryHeader> groupItems;

        private List<DialogButton> buttons;

        private HashMap<String, List<ServiceProvider>> listProviders;

        private boolean persistent;

        private boolean persistentOnResume;

        private View externalView;

        private boolean hasStyleFrame;

        private int offsetLeft;

        private int offsetTop;

        private int offsetRight = -1;

        private int offsetBottom;

        private float dialogWidth = -1;

        private Bitmap image;

        private float dialogImageWidth = -1;

        private float dialogImageHeight = -1;

        private int backgroundAbove;

        private int backgroundBelow;

        private int choiceMode;

        private boolean groupChat;

        private Tagged galleryAction;

        private boolean eventSubscription;

        private TechTypeHolder techAction;

        private String filePath;

        private DropboxFileInfo dropboxFileInfo;

        private Location location;

        private MediaType mediaType;

        private SendButtonListener shareSendAction;

        private int dialogPriority;

        /**
         * Creates a new Builder
         */
        public Builder(int type, int dialogPriority) {
            this.dialogType = type;
            this.dialogPriority = dialogPriority;
            this.infoRows = new ArrayList<>();
            this.items = new LinkedList<>();
            this.buttons = new LinkedList<>();
        }

        /**
         * Add the title to the Dialog.
         * 
         * @param title {@link CharSequence} title
         * @return {@link Builder}
         */
        public Builder title(CharSequence title) {
            // Copies the text and any spans at call time, so later edits to a Spannable passed in
            // do not reach the title.
            this.title = new SpannableString(title);
            return this;
        }

        /**
         * Sets the color for the title
         * 
         * @param titleColor {@link Int} titleColor
         * @return {@link Builder}
         */
        public Builder titleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        /**
         * Custom text size for the title
         * 
         * @param titleTextSize {@link Int} titleTextSize
         * @return {@link Builder}
         */
        public Builder titleTextSize(int titleTextSize) {
            this.titleTextSize = titleTextSize;
            return this;
        }

        /**
         * Add the message to the Dialog.
         * 
         * @param message {@link CharSequence} message
         * @return {@link Builder}
         */
        public Builder message(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * Add the component message to the Dialog.
         * 
         * @param message {@link String} message
         * @return {@link Builder}
         */
        public Builder componentMessage(String message) {
            this.componentMessage = message;
            return this;
        }

        /**
         * Add the resource icon
         * 
         * @param icon {@link int} id resource icon
         * @return {@link Builder}
         */
        public Builder icon(int icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Add the second image and custom title
         * 
         * @param title {@link int} id
         * @return {@link Builder}
         */
        public Builder titleIcon(int title) {
            this.titleIcon = title;
            return this;
        }

        /**
         * Add the bitmap icon
         * 
         * @param icon {@link Bitmap} icon
         * @return {@link Builder}
         */
        public Builder icon(Bitmap icon) {
            this.iconBitmap = icon;
            return this;
        }

        /**
         * Define which kind of view will be loaded on the root
         * 
         * @param root {@link Int} view type
         * @return {@link Builder}
         */
        public Builder viewType(int root) {
            this.viewType = root;
            return this;
        }

        /**
         * Add the dialog id.
         * 
         * @param dialogId {@link String} dialog id
         * @return {@link Builder}
         */
        public Builder dialogId(String dialogId) {
            // Reusing an id that DialogManager already has queued updates or keeps that dialog
            // instead of adding another one; see DialogManager.createDialog.
            this.dialogId = dialogId;
            return this;
        }

        /**
         * Set the dialog persistent state.
         * If true, then the dialog will remain visible until it is
         * dismissed manually
         * 
         * @param persistent {@link Boolean} true if persistent
         * @return {@link Builder}
         */
        public Builder persistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /**
         * Sets the dialog to remain visible when activity is resumed.
         * 
         * @param value state
         * @return {@link Builder}
         */
        public Builder persistentOnResume(boolean value) {
            this.persistentOnResume = value;
            return this;
        }

        /**
         * Add External view to the Dialog.
         * 
         * @param externalView {@link View} externalView
         * @return {@link Builder}
         */
        public Builder externalView(View externalView) {
            this.externalView = externalView;
            return this;
        }

        /**
         * Add an item to the {@link DialogFragment}'s displayed informative
         * rows
         * 
         * @param hint {@link String} hint
         * @param value {@link String} value
         * @return {@link Builder}
         */
        public Builder addInfoRow(String hint, String value) {
            // Rows keep insertion order; hint and value are only paired here, not checked.
            Pair<String, String> row = new Pair<String, String>(hint, value);
            if (infoRows == null) {
                infoRows = new ArrayList<>();
            }
            infoRows.add(row);
            return this;
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param listener {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder addItem(String text, SelectionListener listener) {
            // The shorter overloads fill in no sub text, icon -1, an empty tag, type 0 and
            // isAllowed true.
            return addItem(text, null, -1, listener, "", 0);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param subText {@link String} text
         * @param listener {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder addItem(String text, String subText, SelectionListener listener) {
            return addItem(text, subText, -1, listener, "", 0);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder addItem(String text, int icon, SelectionListener listener) {
            return addItem(text, null, icon, listener, "", 0);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param tag {@link String} tag identifier for the item
         * @return {@link Builder}
         */
        public Builder addItem(String text, int icon, SelectionListener listener, String tag) {
            return addItem(text, null, icon, listener, tag, 0);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param type Type of {@link DialogItem}.
         * @return {@link Builder}
         */
        public Builder addItem(String text, int icon, SelectionListener listener, int type, String tag) {
            // Type comes before tag here, which picks the (int type, String tag) overload and its
            // DialogItem constructor without an isAllowed value. Passing them as (String tag, int
            // type) goes through the seven-argument overload instead.
            return addItem(text, null, icon, listener, type, tag);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param subText {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder addItem(String text, String subText, int icon, SelectionListener listener) {
            return addItem(text, subText, icon, listener, "", 0);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param subText {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param tag {@link String} tag
         * @return {@link Builder}
         */
        public Builder addItem(String text, String subText, int icon, SelectionListener listener, String tag) {
            return addItem(text, subText, icon, listener, tag, 0);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param subText {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param tag {@link String} tag
         * @param type Type of {@link DialogItem}.
         * @return {@link Builder}
         */
        public Builder addItem(String text, String subText, int icon, SelectionListener listener, String tag, int type) {
            return addItem(text, subText, icon, listener, tag, type, true);
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param subText {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param tag {@link String} tag
         * @param type Type of {@link DialogItem}.
         * @param isAllowed whether the item is allowed to be used.
         * @return {@link Builder}
         */
        public Builder addItem(String text, String subText, int icon, SelectionListener listener, String tag, int type, boolean isAllowed) {
            DialogItem item = new DialogItem(text, subText, icon, listener, tag, type, isAllowed);
            if (items == null) {
                items = new LinkedList<>();
            }
            items.add(item);
            return this;
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text {@link String} text
         * @param subText {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param tag {@link String} tag
         * @param type Type of {@link DialogItem}.
         * @param isAllowed whether the item is allowed to be used.
         * @param index position to insert the item at; out of range appends it
         * @return {@link Builder}
         */
        public Builder addItem(String text, String subText, int icon, SelectionListener listener, String tag, int type, boolean isAllowed, int index) {
            DialogItem item = new DialogItem(text, subText, icon, listener, tag, type, isAllowed);
            if (items == null) {
                items = new LinkedList<>();
            }
            // Indexes from 0 to size - 1 insert before the item at that position; anything else
            // appends instead of throwing. Example: with 3 items, index 0 puts the new one first,
            // index 2 puts it before the last, and 3, 7 or -1 append it as the fourth.
            if (index >= 0 && index < items.size()) {
                items.add(index, item);
            } else {
                items.add(item);
            }
            return this;
        }

        /**
         * Add an item to the {@link DialogFragment}'s list
         * 
         * @param text1 {@link String} text
         * @param text2 {@link String} text
         * @param icon {@link int} icon
         * @param listener {@link SelectionListener} listener
         * @param type Type of {@link DialogItem}.
         * @param tag {@link String} tag
         * @return {@link Builder}
         */
        public Builder addItem(String text1, String text2, int icon, SelectionListener listener, int type, String tag) {
            // This DialogItem constructor receives no isAllowed value, unlike the seven-argument
            // path.
            DialogItem item = new DialogItem(text1, text2, icon, listener, type, tag);
            if (items == null) {
                items = new LinkedList<>();
            }
            items.add(item);
            return this;
        }

        /**
         * Add an item to the {@link DialogItem}'s list
         * 
         * @param text1 {@link String} text
         * @param iconUrl {@link Drawable} icon
         * @param listener {@link SelectionListener} listener
         * @param text2 {@link String} text
         * @param tag {@link String} tag
         * @param drawBadgeIcon Indicates if the dialog item is able to draw a badge with service icon
         * @param isAllowed whether the item is allowed to be used.
         * @return {@link Builder}
         */
        public Builder addItem(String text1, Drawable iconUrl, SelectionListener listener, String text2, String tag, boolean drawBadgeIcon,
                boolean isAllowed) {
            DialogItem item = new DialogItem(text1, null, iconUrl, listener, text2, tag, drawBadgeIcon, isAllowed);
            if (items == null) {
                items = new LinkedList<>();
            }
            items.add(item);
            return this;
        }

        /**
         * Add plugin item to the {@link DialogItem}'s list. The item is tagged "isplugin".
         * 
         * @param text1 {@link String} text
         * @param iconUrl {@link Drawable} icon
         * @param listener {@link SelectionListener} listener
         * @param isAllowed whether the item is allowed to be used.
         * @param text2 {@link String} text
         * @param drawBadgeIcon Indicates if the dialog item is able to draw a badge with service icon
         * @return {@link Builder}
         */
        public Builder addPluginItem(String text1, Drawable iconUrl, SelectionListener listener, boolean isAllowed, String text2,
                boolean drawBadgeIcon) {
            DialogItem item = new DialogItem(text1, null, iconUrl, listener, "", text2, isAllowed, drawBadgeIcon);
            if (items == null) {
                items = new LinkedList<>();
            }
            // Set after construction, so the item ends up tagged "isplugin" whatever tag the
            // constructor gave it.
            item.setTag("isplugin");
            items.add(item);
            return this;
        }

        /**
         * Sets the gallery action.
         * 
         * @param action {@link Tagged}
         * @return {@link Builder}
         */
        public Builder setGalleryAction(Tagged action) {
            this.galleryAction = action;
            return this;
        }

        /**
         * Sets the custom action perform by send button
         * 
         * @param listener {@link SendButtonListener}
         * @return {@link Builder}
         */
        public Builder setShareSendAction(SendButtonListener listener) {
            this.shareSendAction = listener;
            return this;
        }

        /**
         * Add a {@link ChatEntryHeader} item to the {@link DialogFragment}'s
         * grouped items list.
         * 
         * @param header {@link ChatEntryHeader} item to display
         * @return {@link Builder}
         */
        public Builder addGroupItem(ChatEntryHeader header) {
            // The first call creates the list. A config built before that call keeps null for its
            // group items and does not see this list.
            if (groupItems == null) {
                groupItems = new LinkedList<>();
            }
            groupItems.add(header);
            return this;
        }

        /**
         * Adds a button.
         * 
         * @param text {@link String} text
         * @param color {@link int} color to apply
         * @param listener {@link SelectionListener} used to processes button click
         * @return {@link Builder}
         */
        public Builder addButton(String text, int color, SelectionListener listener) {
            if (buttons == null) {
                buttons = new LinkedList<>();
            }
            buttons.add(new DialogButton(text, color, listener));
            return this;
        }

        /**
         * Adds a {@link List} of {@link ServiceProvider}
         * 
         * @param providers {@link HashMap}{@link List}
         * @return {@link Builder}
         */
        public Builder setListProviders(HashMap<String, List<ServiceProvider>> providers) {

            // Stores the caller's map, so later changes to it show in every config built from this
            // builder.
            this.listProviders = providers;
            return this;
        }

        /**
         * Shows dialog on top of the other dialogs (alert)
         * 
         * @param onTop {@link Boolean}
         * @return {@link Builder}
         */
        public Builder setDialogOnTop(boolean onTop) {
            // Each position flag is stored on its own; setting one does not clear the others.
            this.onTop = onTop;
            return this;
        }

        /**
         * Sets the dialog to appear on the left side of the screen.
         * 
         * @param onLeft {@link Boolean} true, false otherwise
         * @return {@link Builder}
         */
        public Builder setDialogOnLeft(boolean onLeft) {
            this.onLeft = onLeft;
            return this;
        }

        /**
         * Sets the dialog to appear on the right side of the screen
         * 
         * @param onRight {@link Boolean}
         * @return {@link Builder}
         */
        public Builder setDialogOnRight(boolean onRight) {
            this.onRight = onRight;
            return this;
        }

        /**
         * Sets the dialog to appear in the center of the screen.
         * 
         * @param onMiddle {@link Boolean} true, false otherwise
         * @return {@link Builder}
         */
        public Builder setDialogOnMiddle(boolean onMiddle) {
            this.onMiddle = onMiddle;
            return this;
        }

        /**
         * Dialogs should display popup appearance inside the window
         * 
         * @param param {@link Boolean}
         * @return {@link Builder}
         */
        public Builder setPopOutDialog(boolean param) {
            this.popOutDialog = param;
            return this;
        }

        /**
         * Dialog should have no ellipse background
         * 
         * @param param {@link Boolean}
         * @return {@link Builder}
         */
        public Builder setNoBackgroundDialog(boolean param) {
            this.noBackgroundDialog = param;
            return this;
        }

        /**
         * Set the dialog's key listener
         * 
         * @param listener {@link SelectionListener} listener to process key
         *            actions
         * @return {@link Builder}
         */
        public Builder setKeyAction(SelectionListener listener) {
            this.keyAction = listener;
            return this;
        }

        /**
         * Set the dialog's cancel action
         * 
         * @param param {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder setCancelAction(SelectionListener param) {
            this.cancelAction = param;
            return this;
        }

        /**
         * Set the dialog's dismiss action
         * 
         * @param param {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder setDismissAction(SelectionListener param) {
            this.dismissAction = param;
            return this;
        }

        /**
         * Set the dialog's close action
         * 
         * @param param {@link SelectionListener} listener
         * @return {@link Builder}
         */
        public Builder setCloseAction(SelectionListener param) {
            this.closeAction = param;
            return this;
        }

        /**
         * Dialog should perform event subscription on received events
         * 
         * @param param {@link Boolean}
         * @return {@link Builder}
         */
        public Builder setEventSubscription(boolean param) {
            this.eventSubscription = param;
            return this;
        }

        /**
         * Sets the left offset of the dialog
         * 
         * @param offset {@link Int} left offset
         * @return {@link Builder}
         */
        public Builder setOffsetLeft(int offset) {
            this.offsetLeft = offset;
            return this;
        }

        /**
         * Sets the top offset of the dialog
         * 
         * @param offset {@link Int} top offset
         * @return {@link Builder}
         */
        public Builder setOffsetTop(int offset) {
            this.offsetTop = offset;
            return this;
        }

        /**
         * Sets the custom image width
         * 
         * @param offset {@link Float} image width
         * @return {@link Builder}
         */
        public Builder imageWidth(float offset) {
            this.dialogImageWidth = offset;
            return this;
        }

        /**
         * Sets the custom image height
         * 
         * @param offset {@link Float} image height
         * @return {@link Builder}
         */
        public Builder imageHeight(float offset) {
            this.dialogImageHeight = offset;
            return this;
        }

        /**
         * Sets the dialog image
         * 
         * @param image {@link Bitmap} image
         * @return {@link Builder}
         */
        public Builder image(Bitmap image) {
            this.image = image;
            return this;
        }

        /**
         * Set the dialog choice mode on which should only allow one or more items from the list to be be
         * selected at a time.
         * 
         * @param choiceMode Choice mode constant.
         * @return {@link Builder}
         * @see ListView#setChoiceMode(int)
         */
        public Builder setChoiceMode(int choiceMode) {
            this.choiceMode = choiceMode;
            return this;
        }

        /**
         * Defines whether the dialog should be a group chat or not
         * 
         * @param isGroupChat {@link Boolean}
         * @return {@link Builder}
         */
        public Builder setGroupChat(boolean isGroupChat) {
            this.groupChat = isGroupChat;
            return this;
        }

        /**
         * Retrieve technology action
         * 
         * @return {@link TechTypeHolder} tech
         */
        public TechTypeHolder getTechAction() {
            return techAction;
        }

        /**
         * Sets the dialog tech holder.
         * 
         * @param techAction techHolder.
         * @return {@link Builder}
         */
        public Builder setTechType(TechTypeHolder techAction) {
            this.techAction = techAction;
            return this;
        }

        /**
         * Returns void, unlike the chained setters, so call it as its own statement.
         */
        public void setAudioRecordingMaxTime(int audioRecordingMaxTime) {
            this.audioRecordingMaxTime = audioRecordingMaxTime;
        }

        public void setAudioRecordingMaxSize(int audioRecordingMaxSize) {
            this.audioRecordingMaxSize = audioRecordingMaxSize;
        }

        public void setFilePath(String filePath) {
            this.filePath = filePath;
        }

        public void setMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        public void setDropboxFileInfo(DropboxFileInfo dropboxFileInfo) {
            this.dropboxFileInfo = dropboxFileInfo;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        /**
         * Build the {@link DialogConfig} instance with the setted configurations.
         * 
         * @return {@link DialogConfig}
         */
        public DialogConfig build() {
            // Every call makes a new config that shares this builder's lists, map and other
            // objects, so configs from one builder are not independent of each other or of later
            // builder calls.
            return new DialogConfig(this);
        }

        public Builder setDismissOnItemClick(boolean dismissOnItemClick) {
            this.dismissOnItemClick = dismissOnItemClick;
            return this;
        }
    }
}
