/*
 * Adapts a list of CustomDialogMenuItem objects to list rows, and picks one of three ways to bind
 * a row from the choice mode fixed at construction. The multiple and multiple-modal modes inflate
 * one of four layouts by the item's row type and tag the row with that type, so a recycled view is
 * reused only for the same type. The single mode uses one option layout and sets the text, bold
 * state, icon and secondary text. The multiple modes and updateSessionState rely on the context
 * and inflater that only setContext assigns. updateSessionState finds rows whose text matches
 * entries of two string array resources and rewrites their text and icon.
 */
package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.util.ArrayList;

/**
 * Custom adapter to manage the menu items, allowing to set different layouts for them
 *
 */
public class CustomDialogMenuAdapter extends BaseAdapter {

    /**
     * Backs every position; addOption appends one item and clear swaps in an empty list, and each
     * of them notifies observers so the list redraws.
     */
    private ArrayList<CustomDialogMenuItem> mItems;

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * -1 means setTextStyle(TextView) leaves line count, single-line mode and ellipsis as the
     * layout defines them.
     */
    private int mMaxLines = -1;

    /**
     * Applied only when mMaxLines is not -1; null keeps the layout's ellipsize setting.
     */
    private TruncateAt mEllipsize = null;

    /**
     * Fixed for the adapter's life; any value other than CHOICE_MODE_MULTIPLE_MODAL or
     * CHOICE_MODE_MULTIPLE falls through to the single-option layout in getView.
     */
    private int choiceMode;

    /**
     * Each value maps to one layout in loadLayout and is stored as the row view's tag to decide
     * whether a recycled view can be reused.
     */
    public enum RowTypes {
        ROW_ITEM,
        ROW_STATE,
        ROW_PARTICIPANT,
        ROW_ME
    }

    /**
     * Constructor
     */
    public CustomDialogMenuAdapter(int choiceMode) {
        mItems = new ArrayList<CustomDialogMenuItem>();
        this.choiceMode = choiceMode;
    }

    public CustomDialogMenuAdapter() {
        this(ListView.CHOICE_MODE_SINGLE);
    }

    /**
     * Add an option to the list
     *
     * @param item Option to add
     */
    public void addOption(CustomDialogMenuItem item) {
        mItems.add(item);
        notifyDataSetChanged();
    }

    /**
     * Only rows bound after this call pick up the style, because it does not notify observers.
     */
    public void setTextStyle(int maxLines, TruncateAt ellipsize) {
        mMaxLines = maxLines;
        mEllipsize = ellipsize;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public CustomDialogMenuItem getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        if (position < mItems.size()) {
            return mItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they belong to a slot rather than to a particular item.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomDialogMenuItem item = getItem(position);
        if (choiceMode == ListView.CHOICE_MODE_MULTIPLE_MODAL) {
            return setLayoutMultipleModal(convertView, parent, item);
        } else if (choiceMode == ListView.CHOICE_MODE_MULTIPLE) {
            return setLayoutMultiple(convertView, parent, item);
        } else {
            // BY DEFAULT SINGLE
            return setLayoutSingleModal(convertView, parent, item);
        }
    }

    /**
     * Layout for CAB menu
     *
     * @param convertView Recycled View
     * @param parent Parent of the view
     * @param item Item to display in the view
     * @return View
     */
    private View setLayoutMultipleModal(View convertView, ViewGroup parent, CustomDialogMenuItem item) {

        // Inflates when there is no recycled view or its tagged row type differs from this item's;
        // enum constants compare safely by reference.
        if (convertView == null || item.getRowType() != (RowTypes) convertView.getTag()) {
            convertView = loadLayout(convertView, parent, item);
        }

        TextView tvMainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        tvMainText.setText(item.getMainText());
        setTextStyle(tvMainText);

        // Only state rows show an icon here; a drawable wins over a resource id, and -1 means no
        // resource, in which case the recycled icon's background is left unchanged.
        if (item.getRowType() == RowTypes.ROW_STATE) {
            if (item.getIconDrawable() != null) {
                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_session_state);
                ivIcon.setBackgroundDrawable(item.getIconDrawable());
            } else if (item.getIconId() != -1) {
                ImageView ivIcon = (ImageView) convertView.findViewById(R.id.iv_session_state);
                ivIcon.setBackgroundResource(item.getIconId());
            }
        }
        return convertView;
    }

    /**
     * Layout for CAB menu with multiple option but with out just pick one
     *
     * @param convertView Recycled View
     * @param parent Parent of the view
     * @param item Item to display in the view
     * @return View
     */
    private View setLayoutMultiple(View convertView, ViewGroup parent, CustomDialogMenuItem item) {
        if (convertView == null || item.getRowType() != (RowTypes) convertView.getTag()) {
            convertView = loadLayout(convertView, parent, item);
        }

        TextView tvMainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        tvMainText.setText(item.getMainText());
        setTextStyle(tvMainText);
        ImageView status = (ImageView) convertView.findViewById(R.id.iv_user_state);
        TypedValue tv = new TypedValue();
        // Reset on every bind because a recycled row may have been hidden by an earlier NONE item;
        // the ME status has no case, so the icon stays visible with whatever background the view
        // already had.
        status.setVisibility(View.VISIBLE);
        switch (item.getRowStatus()) {
            case NONE:
                status.setVisibility(View.INVISIBLE);
                break;
            case OFF:
                // Resolves the theme attribute, following references, to a drawable resource id
                // for the current theme.
                mContext.getTheme().resolveAttribute(R.attr.groupChatParticipantUserInactive, tv, true);
                status.setBackgroundResource(tv.resourceId);
                break;
            case ON:
                mContext.getTheme().resolveAttribute(R.attr.groupChatParticipantUserActive, tv, true);
                status.setBackgroundResource(tv.resourceId);
                break;
        }

        return convertView;
    }

    /**
     * @param convertView Recycled View
     * @param parent Parent of the view
     * @param item Item to display in the view
     * @return View
     */
    private View loadLayout(View convertView, ViewGroup parent, CustomDialogMenuItem item) {
        switch (item.getRowType()) {
            case ROW_ITEM:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_item, parent, false);
                break;
            case ROW_STATE:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_state, parent, false);
                break;
            case ROW_PARTICIPANT:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_participant, parent, false);
                break;
            case ROW_ME:
                convertView = mInflater.inflate(R.layout.custom_dialog_submenu_participant_me, parent, false);
                break;
        }
        // The tag is what the reuse checks in the two multiple-mode layout methods compare
        // against.
        convertView.setTag(item.getRowType());
        return convertView;
    }

    /**
     * Layout for single selectable item list
     *
     * @param convertView Recycled View
     * @param parent Parent of the view
     * @param item Item to display in the view
     * @return View
     */
    private View setLayoutSingleModal(View convertView, ViewGroup parent, CustomDialogMenuItem item) {
        // Uses the parent's context and a fresh inflater rather than mContext and mInflater, so
        // this path does not depend on setContext.
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Any recycled view is reused as is, because this mode always uses the same layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.custom_dialog_option, parent, false);
        }

        TextView tvMainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        tvMainText.setText(item.getMainText());
        tvMainText.setContentDescription(item.getTag());
        setTextStyle(tvMainText);
        // Both branches set the typeface so a recycled bold row does not stay bold for an item
        // whose status is not ON.
        if (item.getRowStatus() == CustomDialogMenuItem.RowStatus.ON) {
            tvMainText.setTypeface(null, Typeface.BOLD);
        } else {
            tvMainText.setTypeface(null, Typeface.NORMAL);
        }

        // set the icon
        if (item.getIconDrawable() != null) {

            // A supplied drawable is scaled to the option icon dimension, while a resource icon
            // below is used at its intrinsic size.
            int iconWidth = context.getResources().getDimensionPixelSize(R.dimen.custom_dialog_option_icon_size);
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(ImageResizer.resizeDrawable(item.getIconDrawable(), iconWidth, context), null, null, null);

        } else if (item.getIconId() != -1) {

            Drawable iconDrawable = context.getResources().getDrawable(item.getIconId());
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

        } else {
            // Clears an icon left over from a recycled row.
            tvMainText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        TextView tvSecondaryText = (TextView) convertView.findViewById(R.id.tv_dialog_secondary_text);
        // Null or empty secondary text removes the view from layout with GONE, so the main text
        // takes the space.
        if (item.getSecondaryText() != null && item.getSecondaryText().length() > 0) {
            tvSecondaryText.setText(item.getSecondaryText());
            tvSecondaryText.setVisibility(View.VISIBLE);
        } else {
            tvSecondaryText.setVisibility(View.GONE);
        }

        return convertView;
    }

    private void setTextStyle(TextView tvMainText) {
        if (mMaxLines != -1) {
            // For example, maxLines 1 gives setSingleLine(true) and setMaxLines(1), while maxLines
            // 3 turns single-line mode off and caps the text at three lines.
            tvMainText.setSingleLine(mMaxLines == 1 ? true : false);
            tvMainText.setMaxLines(mMaxLines);
            if (mEllipsize != null)
                tvMainText.setEllipsize(mEllipsize);
        }
    }

    /**
     * Remove all elements from the list
     */
    public void clear() {
        mItems = new ArrayList<CustomDialogMenuItem>();
        notifyDataSetChanged();
    }

    public void setContext(Context context) {
        mContext = context;
        // This inflater is the one loadLayout uses for the multiple-mode rows.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Updates the items in list when the session state changes
     *
     * @param optionsState Options state text
     * @param newOptionsState Icon resource ID for the session state item
     * @param sessionStateString Session state text
     */
    public void updateSessionState(String optionsState, int newOptionsState, String sessionStateString) {

        int[] array;

        // Slot 0 is the options row and slot 1 the session state row, each -1 when no item
        // matched.
        array = getIconLocation(optionsState, sessionStateString);

        // The options row text changes only when new text is given and a row was found.
        if (!TextUtils.isEmpty(optionsState)) {
            if (array[0] != -1) {
                mItems.get(array[0]).setMainText(optionsState);
            }
        }
        if (!TextUtils.isEmpty(sessionStateString)) {
            if (array[1] != -1) {
                mItems.get(array[1]).setMainText(sessionStateString);

                // -1 keeps the current icon id; during binding a drawable is checked before the
                // id, so the new id shows only on an item without a drawable.
                if (newOptionsState != -1) {
                    mItems.get(array[1]).setIconId(newOptionsState);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Same flow as the resource-id overload, but a null drawable keeps the current icon.
     */
    public void updateSessionState(String optionsState, Drawable newOptionsState, String sessionStateString) {

        int[] array;

        array = getIconLocation(optionsState, sessionStateString);

        if (!TextUtils.isEmpty(optionsState)) {
            if (array[0] != -1) {
                mItems.get(array[0]).setMainText(optionsState);
            }
        }
        if (!TextUtils.isEmpty(sessionStateString)) {
            if (array[1] != -1) {
                mItems.get(array[1]).setMainText(sessionStateString);

                if (newOptionsState != null) {
                    mItems.get(array[1]).setIconDrawable(newOptionsState);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the items showing the options state and the session state
     *
     * @param optionsState Options state
     * @param sessionStateString Session state
     * @return [0] Options location [1] Session state location
     */
    private int[] getIconLocation(String optionsState, String sessionStateString) {

        // Matching compares each item's current main text, ignoring case, with the entries of the
        // options_state and session_state arrays; the two text arguments take no part in it. For
        // example, if item 0's text equals a session_state entry and item 2's text equals an
        // options_state entry, the result is {2, 0}.
        boolean optionsLocationFound = false;
        boolean sessionStateLocationFound = false;

        int[] location = new int[2];

        // -1 marks "not found" for both slots, which both updateSessionState overloads check
        // before indexing mItems.
        for (int i = 0; i < location.length; i++) {
            location[i] = -1;
        }

        String tempOptions;
        String tempState;

        String[] optionsArray = mContext.getResources().getStringArray(R.array.options_state);
        String[] statesArray = mContext.getResources().getStringArray(R.array.session_state);

        for (int i = 0; i < mItems.size(); i++) {
            // Stops scanning once both rows are found; the first matching item wins for each slot.
            if (optionsLocationFound && sessionStateLocationFound) {
                break;
            }

            if (!optionsLocationFound) {
                for (int j = 0; j < optionsArray.length; j++) {

                    tempOptions = optionsArray[j];

                    if (mItems.get(i).getMainText().equalsIgnoreCase(tempOptions)) {
                        location[0] = i;
                        optionsLocationFound = true;
                        break;
                    }
                }
            }

            // Checked independently, so the same item can fill both slots if its text appears in
            // both arrays.
            if (!sessionStateLocationFound) {
                for (int k = 0; k < statesArray.length; k++) {

                    tempState = statesArray[k];

                    if (mItems.get(i).getMainText().equalsIgnoreCase(tempState)) {
                        location[1] = i;
                        sessionStateLocationFound = true;
                        break;
                    }
                }
            }
        }

        return location;
    }
}
