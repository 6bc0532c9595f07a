package com.calmetra.wmc.dialogs;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils.TruncateAt;
import android.util.Pair;
import android.view.View;

import com.dortatra.wcl.ServiceProvider;
import com.calmetra.wmc.chats.object.GroupChatPeerInfo;
import com.calmetra.wmc.dialogs.CustomDialogMenuAdapter.RowTypes;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton.ButtonType;
import com.calmetra.wmc.dialogs.CustomDialogMenuItem.RowStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DialogParams {
    public enum ViewType {
        NONE, INPUT_NUMBER, INPUT_TEXT, SERVICE_PROVIDERS, PROGRESS, PROGRESS_DETERMINATE, PROGRESS_MESSAGE, CHECKBOX, TERMS_AND_CONDITIONS, CUSTOM, TITLE_ONLY
    }
    public enum CustomDialogType {
        DIALOG_BUTTONS, DIALOG_LIST, DIALOG_POPUP, DIALOG_SUBMENU, DIALOG_STICKERS, DIALOG_GC_DETAILS, DIALOG_PAGER, DIALOG_IMAGE, DIALOG_BANNER
    }
    public enum PriorityLevel {PRIORITY_HIGH, PRIORITY_MEDIUM, PRIORITY_LOW}

    /**** ATTRIBUTES COMMON FOR ALL TYPES OF CUSTOM DIALOG ****/
    private CustomDialogType mDialogType;
    // Title for the dialog
    private SpannableString mTitle;
    // Message for the dialog
    private CharSequence mMessage;
    // Action for pressing the Dialog key
    private ICustomDialogAction mKeyAction;
    // Persistent means that the dialog cannot be cancelled with back key
    private boolean mPersistent;
    // Persistent on UI Session resume
    private boolean mPersistentOnResume;
    // Set of custom buttons - image buttons or text buttons
    private List<CustomDialogMenuButton> mButtons;
    // Custom view type of the Dialog
    private ViewType mViewType;
    // External View shown by the Dialog
    private View mExternalView;
    private String mDialogInstance;
    // Identifier of the Dialog
    private String mDialogId;
    // Priority of the Dialog
    private PriorityLevel mDialogPriority;
    private boolean mStyleFrame;
    private ICustomDialogAction mCancelAction;
    private ICustomDialogAction mDismissAction;
    private ICustomDialogAction mCloseAction;
    // Property used to allow events
    private boolean mSubscribeEvents;
    // Generic message associated to the dialog
    private String mComponentMessage;

    /**** ATTRIBUTES SPECIFIC FOR EACH TYPE OF CUSTOM DIALOG ****/
    private int mIconId;
    private float mWidth;
    private boolean mOnTop;
    private float mImageWidth;
    private float mImageHeight;
    private boolean mOnLeft;
    private boolean mOnRight;
    private boolean mOnMiddle;
    private Bitmap mImage;
    private Bitmap mIcon;
    private int mBackgroundAbove;
    private int mBackgroundBelow;
    //indicates if dialog is popout
    private boolean mPopOutDialog;

    private int mTitleColor;
    private int mTitleTextSize;

    private RowTypes mRowType;

    private int mMaxLines;

    private TruncateAt mEllipsize;

    private List<CustomDialogMenuItem> mItems;
    private List<CustomDialogMenuItem> mPluginItems;
    private List<GroupChatPeerInfo> mGroupItems;
    private List<Pair<String, String>> mInfoRows;
    // Providers listed per service
    private HashMap<String, List<ServiceProvider>> mListProviders;

    private boolean mDismissOnItemClick = true;

    /**** SPECIFIC ELEMENTS TO DEAL WITH OFFSETS ****/
    private int mChoiceMode;
    private int mTitleFirst;
    private int mTitleSecond;
    private int mOffsetRight;
    private int mOffsetBottom;
    private int mOffsetLeft;

    private ICustomDialogRecentlySharedAction mRecentlySharedAction;

    /**
     * Every field is taken from the builder by reference. The lists, the providers map, the
     * bitmaps and the view are therefore shared with the builder, not copied. Items or buttons
     * added to the same builder after build() also show up in params built earlier from it.
     */
    private DialogParams(Builder builder) {
        mIcon = builder.mIcon;
        mWidth = builder.mWidth;
        mImage = builder.mImage;
        mOnTop = builder.mOnTop;
        mTitle = builder.mTitle;
        mItems = builder.mItems;
        mOnLeft = builder.mOnLeft;
        mIconId = builder.mIconId;
        mOnRight = builder.mOnRight;
        mMessage = builder.mMessage;
        mButtons = builder.mButtons;
        mRowType = builder.mRowType;
        mInfoRows = builder.mInfoRows;
        mOnMiddle = builder.mOnMiddle;
        mViewType = builder.mViewType;
        mDialogId = builder.mDialogId;
        mMaxLines = builder.mMaxLines;
        mEllipsize = builder.mEllipsize;
        mKeyAction = builder.mKeyAction;
        mPersistent = builder.mPersistent;
        mPersistentOnResume = builder.mPersistentOnResume;
        mDialogType = builder.mDialogType;
        mTitleFirst = builder.mTitleFirst;
        mChoiceMode = builder.mChoiceMode;
        mStyleFrame = builder.mStyleFrame;
        mOffsetLeft = builder.mOffsetLeft;
        mImageWidth = builder.mImageWidth;
        mGroupItems = builder.mGroupItems;
        mTitleColor = builder.mTitleColor;
        mImageHeight = builder.mImageHeight;
        mCloseAction = builder.mCloseAction;
        mTitleSecond = builder.mTitleSecond;
        mOffsetRight = builder.mOffsetRight;
        mPluginItems = builder.mPluginItems;
        mPopOutDialog = builder.mPopOutDialog;
        mOffsetBottom = builder.mOffsetBottom;
        mExternalView = builder.mExternalView;
        mCancelAction = builder.mCancelAction;
        mListProviders = builder.mListProviders;
        mDismissAction = builder.mDismissAction;
        mTitleTextSize = builder.mTitleTextSize;
        mDialogInstance = builder.mDialogInstance;
        mDialogPriority = builder.mDialogPriority;
        mBackgroundAbove = builder.mBackgroundAbove;
        mBackgroundBelow = builder.mBackgroundBelow;
        mSubscribeEvents = builder.mSubscribeEvents;
        mComponentMessage = builder.mComponentMessage;
        // The builder's value always replaces the true given on this field, so the builder's own
        // default is the one that counts.
        mDismissOnItemClick = builder.mDismissOnItemClick;
        mRecentlySharedAction = builder.mRecentlySharedAction;
    }

    // Icon to be used by the Dialog
    public int getIcon() {
        return mIconId;
    }

    public Bitmap getIconBitmap() {
        return mIcon;
    }

    // Max number of lines the text will have
    public int getMaxLines() {
        return mMaxLines;
    }

    // Title for the dialog
    public SpannableString getTitle() {
        return mTitle;
    }

    public int getTitleColor() {
        return mTitleColor;
    }

    public int getTitleTextSize() {
        return mTitleTextSize;
    }

    public boolean isOnTop() {
        return mOnTop;
    }

    public boolean isOnLeft() {
        return mOnLeft;
    }

    public boolean isOnRight() {
        return mOnRight;
    }

    public int getTitleFirst() {
        return mTitleFirst;
    }

    public CharSequence getMessage() {
        return mMessage;
    }

    public int getChoiceMode() {
        return mChoiceMode;
    }

    public boolean isOnMiddle() {
        return mOnMiddle;
    }

    public boolean isPopOutDialog() {
        return mPopOutDialog;
    }

    public String getDialogId() {
        return mDialogId;
    }

    public int getTitleSecond() {
        return mTitleSecond;
    }

    public int getOffsetRight() {
        return mOffsetRight;
    }

    public int getOffsetBottom() {
        return mOffsetBottom;
    }

    public int getOffsetLeft() {
        return mOffsetLeft;
    }

    /**
     * Stays -1.0f unless setWidth() was called.
     */
    public float getDialogWidth() {
        return mWidth;
    }

    /**
     * Image width and height are separate values, each -1.0f when not set.
     */
    public float getDialogImageWidth() {
        return mImageWidth;
    }

    public float getDialogImageHeiht() {
        return mImageHeight;
    }

    public Bitmap getDialogImageBitmap() {
        return mImage;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    // Persistent => Cannot be cancelled with the Back key
    public boolean isPersistent() {
        return mPersistent;
    }

    // Persistent on UI Session Resume
    public boolean isPersistentOnResume() {
        return mPersistentOnResume;
    }

    // Extra view displayed with the Dialog
    public View getExternalView() {
        return mExternalView;
    }

    public boolean hasStyleFrame() {
        return mStyleFrame;
    }

    // Allow events
    public boolean hasEventSubscription() {
        return mSubscribeEvents;
    }

    public TruncateAt getEllipsize() {
        return mEllipsize;
    }

    public int getBackgroundAbove() {
        return this.mBackgroundAbove;
    }

    public int getBackgroundBelow() {
        return this.mBackgroundBelow;
    }

    public String getDialogInstance() {
        return this.mDialogInstance;
    }

    public String getComponentMessage() {
        return this.mComponentMessage;
    }

    public CustomDialogType getDialogType() {
        return this.mDialogType;
    }

    public PriorityLevel getDialogPriority() {
        return this.mDialogPriority;
    }

    public List<Pair<String, String>> getInfoRows() {
        return mInfoRows;
    }

    // List of items inside the Dialog
    public List<CustomDialogMenuItem> getItems() {
        return mItems;
    }

    /**
     * Plugin items are held apart from the ordinary items, in the order added.
     */
    public List<CustomDialogMenuItem> getPluginItems() {
        return mPluginItems;
    }

    public List<GroupChatPeerInfo> getGroupItems() {
        // Null when addGroupItem() was never called, unlike the other item lists.
        return mGroupItems;
    }

    // Callback for the key action
    public ICustomDialogAction getKeyAction() {
        return mKeyAction;
    }

    // Callback on cancel
    public ICustomDialogAction getCancelAction() {
        return mCancelAction;
    }

    // Callback on dismiss
    public ICustomDialogAction getDismissAction() {
        return mDismissAction;
    }

    // Callback on close
    public ICustomDialogAction getCloseAction() {
        return mCloseAction;
    }

    // List of buttons (when Buttons style)
    public List<CustomDialogMenuButton> getButtons() {
        return mButtons;
    }

    // Row type of the items inside the Dialog (if 1 or multiple selection)
    public RowTypes getRowType() {
        return mRowType;
    }

    // List of providers for each service in ServiceProvider type of Dialogs
    public HashMap<String, List<ServiceProvider>> getListProviders() {
        // The same map object passed to setListProviders(), or null if it was never called.
        return mListProviders;
    }

    /**
     * True unless setDismissOnItemClick(false) was called on the builder.
     */
    public boolean getDismissOnItemClick() {
        return mDismissOnItemClick;
    }

    /**
     * The same dialog described for the dialog manager, which shows {@link DialogConfig}s.
     */
    public DialogConfig toDialogConfig() {
        DialogConfig.Builder builder = new DialogConfig.Builder(toDialogType(getDialogType()),
                getDialogPriority() != null ? getDialogPriority().ordinal() : PriorityLevel.PRIORITY_MEDIUM.ordinal());
        builder.dialogId(getDialogId())
                .persistent(isPersistent())
                .persistentOnResume(isPersistentOnResume())
                .viewType(toViewType(getViewType()))
                .setDialogOnTop(isOnTop())
                .setDialogOnLeft(isOnLeft())
                .setDialogOnRight(isOnRight())
                .setDialogOnMiddle(isOnMiddle())
                .setPopOutDialog(isPopOutDialog())
                .setEventSubscription(hasEventSubscription())
                .setChoiceMode(getChoiceMode())
                .setOffsetLeft(getOffsetLeft())
                .setDismissOnItemClick(getDismissOnItemClick());
        if (getTitle() != null) {
            builder.title(getTitle());
        }
        if (getTitleColor() != -1) {
            builder.titleColor(getTitleColor());
        }
        if (getTitleTextSize() != -1) {
            builder.titleTextSize(getTitleTextSize());
        }
        if (getMessage() != null) {
            builder.message(getMessage());
        }
        if (getComponentMessage() != null) {
            builder.componentMessage(getComponentMessage());
        }
        if (getIconBitmap() != null) {
            builder.icon(getIconBitmap());
        } else if (getIcon() > 0) {
            builder.icon(getIcon());
        }
        if (getExternalView() != null) {
            builder.externalView(getExternalView());
        }
        if (getInfoRows() != null) {
            for (Pair<String, String> row : getInfoRows()) {
                builder.addInfoRow(row.first, row.second);
            }
        }
        if (getItems() != null) {
            for (CustomDialogMenuItem item : getItems()) {
                if (item.getIconDrawable() != null) {
                    // (text, icon, action, tag, colour, featured, allowed during a call)
                    builder.addItem(item.getMainText(), item.getIconDrawable(), toListener(item.getAction()), item.getTag(), "", false, true);
                } else {
                    builder.addItem(item.getMainText(), item.getSecondaryText(), item.getIconId(), toListener(item.getAction()),
                            item.getRowStatus() != null ? item.getRowStatus().ordinal() : 0, item.getTag());
                }
            }
        }
        if (getPluginItems() != null) {
            for (CustomDialogMenuItem item : getPluginItems()) {
                builder.addItem(item.getMainText(), item.getIconDrawable(), toListener(item.getAction()), "isplugin", "",
                        CustomDialogMenuItem.TAG_FEATURED.equals(item.getTag()), true);
            }
        }
        if (getButtons() != null) {
            for (CustomDialogMenuButton button : getButtons()) {
                builder.addButton(button.getText(), button.getButtonType().ordinal(), toListener(button.getAction()));
            }
        }
        if (getListProviders() != null) {
            builder.setListProviders(getListProviders());
        }
        if (getKeyAction() != null) {
            builder.setKeyAction(toListener(getKeyAction()));
        }
        if (getCancelAction() != null) {
            builder.setCancelAction(toListener(getCancelAction()));
        }
        if (getDismissAction() != null) {
            builder.setDismissAction(toListener(getDismissAction()));
        }
        if (getCloseAction() != null) {
            builder.setCloseAction(toListener(getCloseAction()));
        }
        if (getDialogImageBitmap() != null) {
            builder.image(getDialogImageBitmap()).imageWidth(getDialogImageWidth()).imageHeight(getDialogImageHeiht());
        }
        return builder.build();
    }

    /**
     * Dialog kinds in the dialog builder's numbering.
     */
    private static int toDialogType(CustomDialogType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case DIALOG_LIST:
                return 1;
            case DIALOG_POPUP:
                return 2;
            case DIALOG_SUBMENU:
                return 3;
            case DIALOG_STICKERS:
                return 4;
            case DIALOG_GC_DETAILS:
                return 5;
            case DIALOG_PAGER:
                return 6;
            case DIALOG_IMAGE:
                return 8;
            case DIALOG_BANNER:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Content kinds in the button dialog's numbering.
     */
    private static int toViewType(ViewType type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case INPUT_NUMBER:
                return 1;
            case INPUT_TEXT:
                return 3;
            case SERVICE_PROVIDERS:
                return 4;
            case PROGRESS:
                return 5;
            case PROGRESS_DETERMINATE:
                return 6;
            case PROGRESS_MESSAGE:
                return 7;
            case CHECKBOX:
                return 8;
            case TERMS_AND_CONDITIONS:
                return 9;
            case CUSTOM:
                return 10;
            case TITLE_ONLY:
                return 11;
            default:
                return 0;
        }
    }

    private static SelectionListener toListener(ICustomDialogAction action) {
        // The same callback (ICustomDialogAction is a SelectionListener)
        return action;
    }


    public ICustomDialogRecentlySharedAction getRecentlySharedAction() {
        return mRecentlySharedAction;
    }
    
    /**
     * Builds and maintain the needed data for the Dialog creation
     */
    public static class Builder {
        private List<CustomDialogMenuItem> mPluginItems;
        private List<GroupChatPeerInfo> mGroupItems;
        private List<CustomDialogMenuButton> mButtons;
        private List<CustomDialogMenuItem> mItems;
        private List<Pair<String, String>> mInfoRows;
        private HashMap<String, List<ServiceProvider>> mListProviders;

        private CustomDialogType mDialogType;
        private SpannableString mTitle;
        /**
         * Instance and id start as empty strings, so their getters return "" rather than null
         * unless a caller passes null to the setter.
         */
        private String mDialogInstance = "";
        private String mComponentMessage;
        private CharSequence mMessage;
        private Bitmap mIcon;
        private int mIconId;
        /**
         * View type is NONE when viewType() is never called.
         */
        private ViewType mViewType = ViewType.NONE;
        private boolean mPersistent;
        private boolean mPersistentOnResume;
        private boolean mStyleFrame;
        private View mExternalView;
        private PriorityLevel mDialogPriority;
        private String mDialogId = "";
        private boolean mSubscribeEvents;
        private Bitmap mImage;
        /**
         * In the size, colour, text size, line count, right offset and title number fields below,
         * -1 is the value kept when the setter is never called. An explicit -1 passed to a setter
         * cannot be told apart from it.
         */
        private float mWidth = -1.0f;
        private float mImageWidth = -1.0f;
        private float mImageHeight = -1.0f;
        private int mOffsetLeft;
        private int mBackgroundAbove;
        private int mBackgroundBelow;
        /**
         * As an Android colour int, -1 is 0xFFFFFFFF, opaque white. The unset value and an
         * explicit white title colour therefore read back the same.
         */
        private int mTitleColor = -1;
        private int mTitleTextSize = -1;
        private int mMaxLines = -1;
        private TruncateAt mEllipsize;

        private boolean mDismissOnItemClick = true;

        // custom
        private RowTypes mRowType;
        private boolean mOnTop;
        private boolean mOnLeft;
        private boolean mOnRight;
        private boolean mOnMiddle;
        private boolean mPopOutDialog;

        private ICustomDialogAction mKeyAction;
        private ICustomDialogAction mCancelAction;
        private ICustomDialogAction mDismissAction;
        private ICustomDialogAction mCloseAction;
        private ICustomDialogRecentlySharedAction mRecentlySharedAction;

        // specific offsets
        private int mOffsetRight = -1;
        private int mOffsetBottom;
        private int mTitleFirst = -1;
        private int mTitleSecond = -1;
        private int mChoiceMode;

        /**
         * Builder for the construction of the Dialog
         * 
         * @param dialogType
         *            Determines the object the dialog will have inside
         * @param priority
         *            Priority for grouping dialogs events
         */
        public Builder(CustomDialogType dialogType, PriorityLevel priority) {
            // Neither argument is checked, so a null type or priority is stored as is and read
            // back through getDialogType() and getDialogPriority().
            mDialogType = dialogType;
            mDialogPriority = priority;

            // These four lists are created up front, and no shown setter assigns them null. So
            // getInfoRows(), getItems(), getPluginItems() and getButtons() return an empty list,
            // not null, when nothing was added. Group items and the providers map have no such
            // start value and stay null until addGroupItem() or setListProviders() is called.
            mInfoRows = new ArrayList<Pair<String, String>>();
            mItems = new LinkedList<CustomDialogMenuItem>();
            mPluginItems = new LinkedList<CustomDialogMenuItem>();
            mButtons = new LinkedList<CustomDialogMenuButton>();
        }

        /**
         * Sets the Title to be displayed in the Header of the Dialog
         * 
         * @param title
         * @return
         */
        public Builder title(CharSequence title) {
            // A new SpannableString is made from the text, so spans set on the title later belong
            // to this copy. getTitle() stays null if title() is never called.
            mTitle = new SpannableString(title);
            return this;
        }

        /**
         * Sets the Title color to be displayed in the Header of the Dialog
         * 
         * @param color
         * @return
         */
        public Builder titleColor(int color) {
            mTitleColor = color;
            return this;
        }

        /**
         * Sets the Title text size
         * 
         * @param titleTextSize
         * @return
         */
        public Builder titleTextSize(int titleTextSize) {
            mTitleTextSize = titleTextSize;
            return this;
        }

        /**
         * Sets the Message to be displayed in the Content of the Dialog
         * 
         * @param message
         * @return
         */
        public Builder message(CharSequence message) {
            mMessage = message;
            return this;
        }

        /**
         * Sets a generic message associated to the Dialog
         * 
         * @param message
         * @return
         */
        public Builder componentMessage(String message) {
            mComponentMessage = message;
            return this;
        }

        /**
         * Icon to be displayed in the Header of the Dialog
         * 
         * @param icon
         * @return
         */
        public Builder icon(int icon) {
            mIconId = icon;
            return this;
        }

        /**
         * Icon to be displayed in the Header of the Dialog
         * 
         * @param icon
         * @return
         */
        public Builder icon(Bitmap icon) {
            // A bitmap icon and a resource id icon are kept in separate fields. Setting one does
            // not clear the other, and getIcon() and getIconBitmap() return each.
            mIcon = icon;
            return this;
        }

        /**
         * Custom view to be used
         * 
         * @param viewType
         * @return
         */
        public Builder viewType(ViewType viewType) {
            mViewType = viewType;
            return this;
        }

        /**
         * Retrievable instance of the Dialog
         * 
         * @param instance
         * @return
         */
        public Builder dialogInstance(String instance) {
            mDialogInstance = instance;
            return this;
        }

        /**
         * Set's the Dialog Id
         * 
         * @param id
         *            Identifier of the Dialog
         * @return
         */
        public Builder dialogId(String id) {
            mDialogId = id;
            return this;
        }

        /**
         * Persistent on UI Session
         * 
         * @param isPersistent
         * @return
         */
        public Builder persistent(boolean isPersistent) {
            mPersistent = isPersistent;
            return this;
        }

        /**
         * Persistent on UI Session Resume
         * 
         * @param isPersistentOnResume
         * @return
         */
        public Builder persistentOnResume(boolean isPersistentOnResume) {
            mPersistentOnResume = isPersistentOnResume;
            return this;
        }

        /**
         * External view to be displayed
         * 
         * @param externalView
         * @return
         */
        public Builder externalView(View externalView) {
            mExternalView = externalView;
            return this;
        }

        public Builder styleFrame(boolean enabled) {
            mStyleFrame = enabled;
            return this;
        }

        /**
         * Add a line to the info text
         * 
         * @param key
         * @param value
         * @return
         */
        public Builder addInfoRow(String key, String value) {
            // Rows keep call order in an ArrayList. A repeated key adds a second row instead of
            // replacing the first.
            Pair<String, String> pair = new Pair<String, String>(key, value);

            if (mInfoRows == null) {
                mInfoRows = new ArrayList<Pair<String, String>>();
            }

            mInfoRows.add(pair);
            return this;
        }

        /**
         * Add a text row item to the list
         * 
         * @param text
         * @param action
         * @return
         */
        public Builder addItem(String text, ICustomDialogAction action) {
            // The short overloads fill the gaps with -1 for no icon resource, null for no
            // description and "" for the tag. They then pass through to the longer overloads,
            // which are the only ones that create the item.
            return addItem(text, null, -1, action, "");
        }

        /**
         * Add a text row item with a custom icon to the list
         * 
         * @param text
         * @param rRawId
         * @param action
         * @return
         */
        public Builder addItem(String text, int rRawId, ICustomDialogAction action) {
            return addItem(text, null, rRawId, action, "");
        }

        /**
         * Add a text row item with a custom icon and tag/status to the list
         * 
         * @param text
         * @param rRawId
         * @param action
         * @param tag
         * @return
         */
        public Builder addItem(String text, int rRawId, ICustomDialogAction action, String tag) {
            return addItem(text, null, rRawId, action, tag);
        }

        /**
         * Add a text row item with a custom icon and status to the list
         * 
         * @param text
         * @param rRawId
         * @param action
         * @param status
         * @return
         */
        public Builder addItem(String text, int rRawId, ICustomDialogAction action, RowStatus status, String tag) {
            return addItem(text, null, rRawId, action, status, tag);
        }

        /**
         * Add a text + description row item with a custom icon to the list
         * 
         * @param text
         * @param description
         * @param rRawId
         * @param action
         * @return
         */
        public Builder addItem(String text, String description, int rRawId, ICustomDialogAction action) {
            return addItem(text, description, rRawId, action, "");
        }

        /**
         * Add a text + description row item with a custom icon and tag/status to the list
         * 
         * @param text
         * @param description
         * @param rRawId
         * @param action
         * @param tag
         * @return
         */
        public Builder addItem(String text, String description, int rRawId, ICustomDialogAction action, String tag) {
            CustomDialogMenuItem item = new CustomDialogMenuItem(text, description, rRawId, action, tag);
            if (mItems == null) {
                mItems = new LinkedList<CustomDialogMenuItem>();
            }

            // Items are appended in call order; nothing checks for repeated text or tags.
            mItems.add(item);
            return this;
        }

        /**
         * Add a text + description row item with a custom icon and tag/status to the list
         * 
         * @param text
         * @param description
         * @param rRawId
         * @param action
         * @param tag
         * @return
         */
        public Builder addItem(String text, String description, int rRawId, ICustomDialogAction action, RowStatus status, String tag) {
            CustomDialogMenuItem item = new CustomDialogMenuItem(text, description, rRawId, action, status, tag);
            if (mItems == null) {
                mItems = new LinkedList<CustomDialogMenuItem>();
            }
            mItems.add(item);
            return this;
        }

        /**
         * Add a text row item with a custom icon (Drawable) to the list
         * 
         * @param text
         * @param icon
         * @param action
         * @return
         */
        public Builder addItem(String text, Drawable icon, ICustomDialogAction action) {
            CustomDialogMenuItem item = new CustomDialogMenuItem(text, null, icon, action);
            if (mItems == null) {
                mItems = new LinkedList<CustomDialogMenuItem>();
            }

            mItems.add(item);
            return this;
        }

        /**
         * Add a text row item with a custom text and check/status to the list
         * 
         * @param text
         * @param rowType
         * @param status
         * @param action
         * @return
         */
        public Builder addItem(String text, RowTypes rowType, RowStatus status, ICustomDialogAction action) {
            // Without an icon the resource id is -1 and the tag is "".
            return addItem(text, null, -1, action, rowType, status, "");
        }

        /**
         * Add a text row item with a custom icon and type to the list
         * 
         * @param text
         * @param rRawId
         * @param action
         * @param rowType
         * @return
         */
        public Builder addItem(String text, int rRawId, ICustomDialogAction action, RowTypes rowType) {
            // Status defaults to RowStatus.NONE.
            return addItem(text, null, rRawId, action, rowType, RowStatus.NONE, "");
        }

        /**
         * Add a text + description row item with a custom icon and type to the list
         * 
         * @param text
         * @param description
         * @param rRawId
         * @param action
         * @param rowType
         * @param tag
         * @return
         */
        public Builder addItem(String text, String description, int rRawId,
                ICustomDialogAction action, RowTypes rowType, RowStatus status, String tag) {
            CustomDialogMenuItem item = new CustomDialogMenuItem(text, description, rRawId, action, rowType, status, tag);
            if (mItems == null) {
                mItems = new LinkedList<CustomDialogMenuItem>();
            }

            mItems.add(item);
            return this;
        }

        /**
         * Add a text row item for Plugin with a custom icon (Drawable) to the list
         * 
         * @param text
         * @param icon
         * @param action
         * @param isFeatured
         * @return
         */
        public Builder addPluginItem(String text, Drawable icon, ICustomDialogAction action, boolean isFeatured) {
            // The featured flag is carried only as the tag: "tag_featured" when set, "" otherwise.
            CustomDialogMenuItem item = new CustomDialogMenuItem(text, null, icon, action, (isFeatured) ? "tag_featured" : "");
            if (mPluginItems == null) {
                mPluginItems = new LinkedList<CustomDialogMenuItem>();
            }

            mPluginItems.add(item);
            return this;
        }

        /**
         * Add the action to trigger on selecting an item from Recently Shared
         * 
         * @param action
         * @return
         */
        public Builder addRecentlySharedAction(ICustomDialogRecentlySharedAction action) {
            mRecentlySharedAction = action;
            return this;
        }
        
        /**
         * Add a group/peer item
         * 
         * @param itemDetail
         * @return
         */
        public Builder addGroupItem(GroupChatPeerInfo itemDetail) {
            if (mGroupItems == null) {
                mGroupItems = new LinkedList<GroupChatPeerInfo>();
            }

            // A null itemDetail is added as is.
            mGroupItems.add(itemDetail);
            return this;
        }

        /**
         * Add a text button to the list
         * 
         * @param text
         * @param type
         * @param action
         * @return
         */
        public Builder addButton(String text, ButtonType type, ICustomDialogAction action) {
            if (mButtons == null) {
                mButtons = new LinkedList<CustomDialogMenuButton>();
            }

            // Buttons keep the order of the calls.
            mButtons.add(new CustomDialogMenuButton(text, type, action));
            return this;
        }

        /**
         * Add a text + image button to the list
         * 
         * @param text
         * @param image
         * @param type
         * @param action
         * @return
         */
        public Builder addButton(String text, int image, ButtonType type, ICustomDialogAction action) {
            if (mButtons == null) {
                mButtons = new LinkedList<CustomDialogMenuButton>();
            }

            mButtons.add(new CustomDialogMenuButton(text, image, type, action));
            return this;
        }

        /**
         * Set Row type
         * 
         * @param type
         * @return
         */
        public Builder setRowType(RowTypes type) {
            mRowType = type;
            return this;
        }

        /**
         * Set Text Style
         * 
         * @param lines
         * @param where
         * @return
         */
        public Builder setTextStyle(int lines, TruncateAt where) {
            // Line count and ellipsize are set together. Until this is called, maxLines stays -1
            // and ellipsize stays null.
            mMaxLines = lines;
            mEllipsize = where;
            return this;
        }

        /**
         * Set the providers listed for each service
         * 
         * @param providers
         * @return
         */
        public Builder setListProviders(HashMap<String, List<ServiceProvider>> providers) {
            // The map is stored as passed, not copied, so later changes by the caller are visible
            // through getListProviders().
            mListProviders = providers;
            return this;
        }

        /**
         * Choice for actually setting the Dialog on the top side of the screen
         * 
         * @param isOnTop
         * @return
         */
        public Builder setDialogOnTop(boolean isOnTop) {
            // The four position flags are independent. Nothing stops more than one of top, left,
            // right and middle from being true at once.
            mOnTop = isOnTop;
            return this;
        }

        /**
         * Choice for actually setting the Dialog on the left side of the screen
         * 
         * @param isOnLeft
         * @return
         */
        public Builder setDialogOnLeft(boolean isOnLeft) {
            mOnLeft = isOnLeft;
            return this;
        }

        /**
         * Choice for actually setting the Dialog on the right side of the screen
         * 
         * @param isOnRight
         * @return
         */
        public Builder setDialogOnRight(boolean isOnRight) {
            mOnRight = isOnRight;
            return this;
        }

        /**
         * Choice for actually setting the Dialog on the middle of the screen
         * 
         * @param isOnMiddle
         * @return
         */
        public Builder setDialogOnMiddle(boolean isOnMiddle) {
            mOnMiddle = isOnMiddle;
            return this;
        }

        /**
         * Choice for actually setting the Dialog with a defined popout point
         * 
         * @param isPopOutDialog
         * @return
         */
        public Builder setPopOutDialog(boolean isPopOutDialog) {
            mPopOutDialog = isPopOutDialog;
            return this;
        }

        /**
         * Action for the Dialog Key
         * 
         * @param keyAction
         * @return
         */
        public Builder setKeyAction(ICustomDialogAction keyAction) {
            mKeyAction = keyAction;
            return this;
        }

        /**
         * Set action to be triggered on cancel
         * 
         * @param action
         * @return
         */
        public Builder setCancelAction(ICustomDialogAction action) {
            mCancelAction = action;
            return this;
        }

        /**
         * Set action to be triggered on dismiss
         * 
         * @param action
         * @return
         */
        public Builder setDismissAction(ICustomDialogAction action) {
            mDismissAction = action;
            return this;
        }

        /**
         * Set action to be triggered on close
         * 
         * @param action
         * @return
         */
        public Builder setCloseAction(ICustomDialogAction action) {
            mCloseAction = action;
            return this;
        }

        /**
         * Dialog will subscribe events
         * 
         * @param subscribeEvents
         * @return
         */
        public Builder setEventSubscription(boolean subscribeEvents) {
            mSubscribeEvents = subscribeEvents;
            return this;
        }

        /**
         * Set the width of the Dialog
         * 
         * @param maxWidth
         * @return
         */
        public Builder setWidth(float maxWidth) {
            mWidth = maxWidth;
            return this;
        }

        /**
         * Set the width of the Dialog image
         * 
         * @param maxWidth
         * @return
         */
        public Builder imageWidth(float maxWidth) {
            mImageWidth = maxWidth;
            return this;
        }

        /**
         * Set the height of the Dialog image
         * 
         * @param maxHeight
         * @return
         */
        public Builder imageHeight(float maxHeight) {
            mImageHeight = maxHeight;
            return this;
        }

        /**
         * Set an Image to be displayed in the Dialog
         * 
         * @param image
         * @return
         */
        public Builder image(Bitmap image) {
            mImage = image;
            return this;
        }

        /**
         * Set the right offset for the Dialog
         * 
         * @param offsetRight
         * @return
         */
        public Builder setOffsetRight(int offsetRight) {
            mOffsetRight = offsetRight;
            return this;
        }

        /**
         * Set the bottom offset for the Dialog
         * 
         * @param offsetBottom
         * @return
         */
        public Builder setOffsetBottom(int offsetBottom) {
            mOffsetBottom = offsetBottom;
            return this;
        }

        /**
         * Set the left offset for the Dialog
         * 
         * @param offsetLeft
         * @return
         */
        public Builder setOffsetLeft(int offsetLeft) {
            mOffsetLeft = offsetLeft;
            return this;
        }

        /**
         * The view above the dialog
         * 
         * @param refId
         * @return
         */
        public Builder setBackgroundAbove(int refId) {
            mBackgroundAbove = refId;
            return this;
        }

        /**
         * The view below the dialog
         * 
         * @param refId
         * @return
         */
        public Builder setBackgroundBelow(int refId) {
            mBackgroundBelow = refId;
            return this;
        }

        public Builder setTitleFirst(int titleFirst) {
            mTitleFirst = titleFirst;
            return this;
        }

        public Builder setTitleSecond(int titleSecond) {
            mTitleSecond = titleSecond;
            return this;
        }

        /**
         * Choice mode starts at 0 when this is never called.
         */
        public Builder setChoiceMode(int mode) {
            mChoiceMode = mode;
            return this;
        }

        /**
         * Constructs the DialogParams object
         * 
         * @return
         */
        public DialogParams build() {
            // Each call makes a new DialogParams, but every one shares the builder's lists (see
            // the constructor). A builder reused for a second dialog carries over the items and
            // buttons added for the first.
            return new DialogParams(this);
        }

        public Builder setDismissOnItemClick(boolean dismissOnItemClick) {
            mDismissOnItemClick = dismissOnItemClick;
            return this;
        }
    }

}
