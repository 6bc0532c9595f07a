package com.calmetra.wmc;

import android.content.Context;

/**
 * Content of the contacts pages' tabs, whose pages a view pager shows: an empty view.
 */
public class ContactsTabContentFactory extends TabFactory {

    public ContactsTabContentFactory(Context context) {
        super(context);
    }
}
