package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.util.ArrayList;

/**
 * Adapter for custom dialog rows; the layout type fixed at construction picks one of three binders
 * for every row.
 */
public class DialogOptionAdapter extends BaseAdapter {

    /**
     * Layout types
     */
    private static final int LAYOUT_TYPE_OPTION_DIALOG = 1;
    /**
     * Any layout type other than 2 or 3 binds rows as plain options.
     */
    private static final int LAYOUT_TYPE_PARTICIPANT_DIALOG = 2;
    private static final int LAYOUT_TYPE_STATE_DIALOG = 3;

    /**
     * Class members
     */
    private ArrayList<DialogItem> items = new ArrayList<>();
    private Context context;
    private LayoutInflater inflater;
    private int layoutType;
    /**
     * -1 means no line limit or ellipsize is applied to row text.
     */
    private int textMaxLines = -1;

    private TextUtils.TruncateAt ellipsize = null;

    /**
     * Constructor
     */
    public DialogOptionAdapter(int layoutType) {
        this.layoutType = layoutType;
    }

    public DialogOptionAdapter() {
        this.layoutType = LAYOUT_TYPE_OPTION_DIALOG;
    }

    /**
     * Add dialog item to the adapter UI list
     *
     * @param item dialog item to be displayed in the UI
     */
    public void addOption(DialogItem item) {
        // Add new option
        items.add(item);
        // Notifies on every add, so adding many items triggers one refresh per item.
        notifyDataSetChanged();
    }

    /**
     * Set the text style for the dialog item text
     *
     * @param maxLines number of max text lines
     * @param ellipsize type of text ellipsize to apply
     */
    public void setTextStyle(int maxLines, TextUtils.TruncateAt ellipsize) {
        this.textMaxLines = maxLines;
        this.ellipsize = ellipsize;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DialogItem getItem(int position) {
        // Positions at or past the end return null instead of throwing; negative positions still
        // throw.
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DialogItem item = getItem(position);
        if (layoutType == LAYOUT_TYPE_STATE_DIALOG) {
            return bindStateItem(convertView, parent, item);
        } else if (layoutType == LAYOUT_TYPE_PARTICIPANT_DIALOG) {
            return bindParticipantItem(convertView, parent, item);
        } else {
            return bindOptionItem(convertView, parent, item);
        }
    }

    /**
     * Fill custom dialog item fields with appropriate values
     *
     * @param convertView view to be reused
     * @param parent view group used to inflate the layout
     * @param item item that contains the data to be shown in the view
     * @return row view
     */
    private View bindStateItem(View convertView, ViewGroup parent, DialogItem item) {
        // Reference comparison: setTag(int) boxes through Integer.valueOf, which returns cached
        // instances for -128..127, so the same row type in 0..3 compares equal here.
        if (convertView == null || Integer.valueOf(item.getRowType()) != convertView.getTag()) {
            // Inflate again when there is no recycled row or it was built for another row type.
            convertView = inflateRow(convertView, parent, item);
        }

        TextView mainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        TextView subText = (TextView) convertView.findViewById(R.id.tv_dialog_main_subtext);

        mainText.setText(item.getMainText());
        //Secondary text
        if (!TextUtils.isEmpty(item.getSecondaryText())) {
            subText.setText(item.getSecondaryText());
            subText.setVisibility(View.VISIBLE);
        } else {
            subText.setVisibility(View.GONE);
        }
        applyTextStyle(mainText);

        // Row type 1: state row
        if (item.getRowType() == 1) {
            if (item.getIconDrawable() != null) {
                ((ImageView) convertView.findViewById(R.id.iv_session_state)).setBackgroundDrawable(item.getIconDrawable());
            } else if (item.getIconId() != -1) {
                convertView.findViewById(R.id.iv_session_state).setBackgroundResource(item.getIconId());
            } else {
                convertView.findViewById(R.id.iv_session_state).setBackgroundResource(0);
            }
        }
        return convertView;
    }

    private View bindParticipantItem(View convertView, ViewGroup parent, DialogItem item) {
        if (convertView == null || Integer.valueOf(item.getRowType()) != convertView.getTag()) {
            convertView = inflateRow(convertView, parent, item);
        }

        TextView mainText = (TextView) convertView.findViewById(R.id.tv_dialog_main_text);
        mainText.setText(item.getMainText());
        applyTextStyle(mainText);

        ImageView indicator = (ImageView) convertView.findViewById(R.id.iv_user_state);
        // resolveAttribute with resolveRefs true fills resourceId with the final resource the
        // theme attribute points to.
        TypedValue typedValue = new TypedValue();

        // Status 0 hides the indicator but keeps its space; any status other than 0, 2 or 3 leaves
        // the indicator unchanged.
        switch (item.getRowStatus()) {
            case 0:
                indicator.setVisibility(View.INVISIBLE);
                break;

            case 2:
                // Active participant
                context.getTheme().resolveAttribute(R.attr.groupChatParticipantUserActive, typedValue, true);
                indicator.setVisibility(View.VISIBLE);
                indicator.setBackgroundResource(typedValue.resourceId);
                break;

            case 3:
                // Inactive participant
                context.getTheme().resolveAttribute(R.attr.groupChatParticipantUserInactive, typedValue, true);
                indicator.setVisibility(View.VISIBLE);
                indicator.setBackgroundResource(typedValue.resourceId);
                break;

            default:
                break;
        }

        return convertView;
    }

    /**
     * Inflates a row type view to be displayed.
     *
     * @param convertView view to be reused
     * @param parent view group used to inflate the layout
     * @param item item that contains the data to be shown in the view
     * @return inflated row view
     */
    private View inflateRow(View convertView, ViewGroup parent, DialogItem item) {
        // Row types 0..3 map to four layouts; any other value leaves convertView exactly as passed
        // in.
        switch (item.getRowType()) {
            case 0: {
                convertView = inflater.inflate(R.layout.custom_dialog_submenu_item, parent, false);
                break;
            }

            case 1: {
                convertView = inflater.inflate(R.layout.custom_dialog_submenu_state, parent, false);
                break;
            }

            case 2: {
                convertView = inflater.inflate(R.layout.custom_dialog_submenu_participant, parent, false);
                break;
            }

            case 3: {
                convertView = inflater.inflate(R.layout.custom_dialog_submenu_participant_me, parent, false);
                break;
            }
        }

        // Tag the row view type in order for it to be reused
        convertView.setTag(item.getRowType());
        return convertView;
    }

    /**
     * Fill custom dialog item fields with appropriate values
     *
     * @param rowView view to be filled with items
     * @param parent view group used to inflate the layout
     * @param dialogItem item that contains the data to be shown in the view.
     * @return custom dialog item view
     */
    private View bindOptionItem(View rowView, ViewGroup parent, DialogItem dialogItem) {
        // Inflation here uses the parent's context, but the drawable-icon branch below reads
        // this.context, so that branch still needs setContext.
        Context context = parent.getContext();
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is chosen only on first inflation; recycled rows are reused whichever layout
        // they came from, so both layouts need tv_dialog_secondary_text.
        if (rowView == null) {
            if (dialogItem.getSecondaryText() != null
                    && dialogItem.getSecondaryText().length() > 0) {
                rowView = inflater.inflate(R.layout.custom_dialog_option_number_select, parent,
                        false);
            } else {
                rowView = inflater.inflate(R.layout.custom_dialog_option, parent, false);
            }
        }

        // Main text
        TextView mainText = (TextView) rowView.findViewById(R.id.tv_dialog_main_text);
        mainText.setText(dialogItem.getMainText());
        mainText.setContentDescription(dialogItem.getTag());
        applyTextStyle(mainText);

        // Active state fill
        if (dialogItem.getRowStatus() == 2) {
            mainText.setTypeface(null, Typeface.BOLD);
        } else {
            mainText.setTypeface(null, Typeface.NORMAL);
        }

        // Main text and main icon
        if (dialogItem.getIconDrawable() != null) {
            // Scales the drawable to the dimension resource's pixel size before it is placed left
            // of the text.
            int drawableSize = this.context.getResources().getDimensionPixelSize(
                    R.dimen.custom_dialog_option_icon_size);
            Drawable resizedDrawable = ImageResizer.resizeDrawable(
                    dialogItem.getIconDrawable(), drawableSize, this.context);
            mainText.setCompoundDrawablesWithIntrinsicBounds(resizedDrawable, null, null, null);
        } else if (dialogItem.getIconId() != -1) {
            mainText.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable
                    (dialogItem.getIconId()), null, null, null);
        } else {
            // Clearing the drawables stops a recycled row from showing the previous item's icon.
            mainText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // Secondary text
        TextView subText = (TextView) rowView.findViewById(R.id.tv_dialog_secondary_text);
        if (dialogItem.getSecondaryText() != null && dialogItem.getSecondaryText().length() > 0) {
            subText.setText(dialogItem.getSecondaryText());
            subText.setVisibility(View.VISIBLE);
        } else {
            subText.setVisibility(View.GONE);
        }

        return rowView;
    }

    private void applyTextStyle(TextView textView) {
        // setMaxLines must come after setSingleLine, because setSingleLine resets the line limit.
        // A maxLines of 1 also forces single-line mode.
        if (textMaxLines != -1) {
            textView.setSingleLine(textMaxLines == 1);
            textView.setMaxLines(textMaxLines);
            if (ellipsize != null) {
                textView.setEllipsize(ellipsize);
            }
        }
    }

    /**
     * Clear the dialog option list
     */
    public void clear() {
        // Replaces the list rather than clearing it, then refreshes the view.
        items = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Set context for the adapter
     *
     * @param context current context for the adapter
     */
    public void setContext(Context context) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

}
