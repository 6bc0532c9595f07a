package com.calmetra.wmc.store.object;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** This class represents a generic store object that can be displayed in the list */
public abstract class StoreItem {

    /**
     * Kinds of rows the store list can show; each subclass returns exactly one from getType.
     */
    public enum TYPE {
        SEPARATOR,
        STICKER_ITEM;
    }

    /**
     * Item type
     *
     * @return The item type enumeration
     */
    public abstract StoreItem.TYPE getType();

    /**
     * Matching View to be displayed on the list
     *
     * @param position The current position on the list
     * @param inflater The inflater
     * @return View inflated
     */
    public abstract View getView(int position, View convertView, ViewGroup parent,
            LayoutInflater inflater);

    /**
     * Update item position on the list
     *
     * @param to The new position
     */
    public abstract void updateItemOrder(int to);
}
