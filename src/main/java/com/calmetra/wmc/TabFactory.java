package com.calmetra.wmc;

import android.content.Context;
import android.view.View;
import android.widget.TabHost;

/**
 * Content of a tab host's tab whose page is shown by a view pager: an empty view.
 */
public class TabFactory implements TabHost.TabContentFactory {

    private final Context context;

    public TabFactory(Context context) {
        this.context = context;
    }

    @Override
    public View createTabContent(String tag) {
        View view = new View(context);
        view.setMinimumWidth(0);
        view.setMinimumHeight(0);
        return view;
    }
}
