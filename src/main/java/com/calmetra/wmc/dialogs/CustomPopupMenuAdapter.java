/*
 * Backs a list with text actions. Each row shows its action's text and calls the action's
 * performAction with the row view when clicked. The list reference is kept as given, so getCount
 * and getView read whatever list the constructor or setItems last set.
 */
package com.calmetra.wmc.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.components.ITextAction;

import java.util.List;

/**
 * Popup menu adapter
 */
public class CustomPopupMenuAdapter extends BaseAdapter {
    LayoutInflater mLayoutInflater;
    List<ITextAction> mItems;

    /**
     * Constructor
     *
     * @param context
     * @param items
     */
    public CustomPopupMenuAdapter(Context context, List<ITextAction> items) {
        mLayoutInflater = LayoutInflater.from(context);
        mItems = items;
    }

    @Override
    public int getCount() {
        // Requires a non-null list.
        return mItems.size();
    }

    @Override
    public ITextAction getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is not reused.
        View view = mLayoutInflater.inflate(R.layout.custom_popupmenu_row, null);
        TextView textView = (TextView) view.findViewById(R.id.tv_popupmenu_item);

        final ITextAction action = getItem(position);
        textView.setText(action.getText());
        // The listener sits on the row itself, so the action receives the row view.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                action.performAction(v);
            }
        });

        return view;
    }

    /**
     * Sets the menu items
     *
     * @param items
     */
    public void setItems(List<ITextAction> items) {
        mItems = items;
    }

    /**
     * Returns the menu items
     *
     * @return
     */
    public List<ITextAction> getItems() {
        return mItems;
    }
}
