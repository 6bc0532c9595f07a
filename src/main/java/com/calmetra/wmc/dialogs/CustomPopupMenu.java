/*
 * A PopupWindow whose content is a list inflated from a layout, two thirds of the display wide and
 * wrapping its height. setItems fills the list with a fresh adapter over text actions, and each
 * row runs its own action when tapped.
 */
package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.components.ITextAction;
import com.calmetra.wmc.utils.Utils;

import java.util.List;

/**
 * This class is used to create a simple popup menu.
 */
public class CustomPopupMenu extends PopupWindow {
    private String TAG = "CustomPopupMenu";

    private Context mContext;
    private ListView mListView;

    /**
     * Constructor
     *
     * @param context
     */
    public CustomPopupMenu(Context context) {
        // Width example: a 1080-pixel-wide display gives 1080 * 2 / 3 = 720 pixels.
        super(LayoutInflater.from(context).inflate(R.layout.custom_popupmenu_list, null), Utils.getDisplayDimensionsFromService(context)[0] * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT);

        mContext = context;
        mListView = ((ListView) getContentView().findViewById(R.id.lv_popupmenu));

        setOutsideTouchable(true);

        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
    }

    /**
     * Sets the items of this popup
     *
     * @param items the menu items
     */
    public void setItems(List<ITextAction> items) {
        // Each call replaces any earlier adapter with a new one; update() then refreshes the popup
        // if it is showing.
        mListView.setAdapter(new CustomPopupMenuAdapter(mContext, items));
        update();
    }

}
