/*
 * Provides a custom action bar as a LinearLayout whose child views come from an inflated layout.
 * onFinishInflate looks up each child by id once and caches it in a field. The setters then change
 * the title and subtitle text or show and hide the logo, up-navigation, menu and web-access
 * buttons. The getters hand the search views out so the hosting screen can attach its own
 * listeners and read the search text. Every field stays null until inflation finishes, so no
 * setter or getter should be used before onFinishInflate has run.
 */
package com.ixvoza.callplus.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.common_library.COMLibImpl;

public class CallplusActionBar extends LinearLayout {
    private static final String LOGTAG = CallplusActionBar.class.getName();
    private ImageView mActionbarLogo;
    private ImageView mActionbarUpNav;
    private ImageView mActionbarMenu;
    private TextView mActionbarTitle;
    private TextView mActionbarSubTitle;

    private View mActionbarWebaccessBtn;
    private View mActionbarSearchBtn;
    private View mActionbarSearchBar;
    private View mActionbarSearchDeleteBtn;
    private View mActionbarSearchMicBtn;
    private EditText mActionbarSearchEditttext;
    private View mActionbarSearchFakeEditttext;



    @SuppressWarnings("UnusedDeclaration")
    public CallplusActionBar(final Context context) {
        super(context);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CallplusActionBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("UnusedDeclaration")
    public CallplusActionBar(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each lookup runs once, after the children exist; an id absent from the inflated layout
        // leaves its field null, and only setUpNavigation, setUpNavigationForSearch and
        // enableWebccessButton check their views for null.
        mActionbarLogo = (ImageView) this.findViewById(R.id.cp_action_bar_logo);
        mActionbarUpNav = (ImageView) this.findViewById(R.id.cp_action_bar_up_nav);
        mActionbarTitle = (TextView) this.findViewById(R.id.cp_action_bar_title);
        mActionbarSubTitle = (TextView) this.findViewById(R.id.cp_action_bar_subtitle);
        mActionbarMenu = (ImageView) this.findViewById(R.id.cp_action_bar_menu);
        mActionbarWebaccessBtn = this.findViewById(R.id.cp_action_bar_webaccess_btn);
        mActionbarSearchBtn = this.findViewById(R.id.cp_action_bar_search_btn);
        mActionbarSearchBar = this.findViewById(R.id.cp_action_bar_search_bar);
        mActionbarSearchMicBtn = this.findViewById(R.id.cp_action_bar_mic_btn);
        mActionbarSearchDeleteBtn = this.findViewById(R.id.cp_action_bar_delete_btn);
        mActionbarSearchEditttext = (EditText) this.findViewById(R.id.cp_action_bar_search_edittext);
        mActionbarSearchFakeEditttext = this.findViewById(R.id.cp_action_bar_search_fake_edittext);
    }

    /**
     * Sets activity sub title
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setSubTitle(final String pSubTitle) {
        // The subtitle is made visible before its text is set, so a subtitle hidden in the layout
        // appears on the first call; no method in this class hides it again.
        mActionbarSubTitle.setVisibility(View.VISIBLE);
        mActionbarSubTitle.setText(pSubTitle);
    }

    /**
     * Sets activity sub title
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setSubTitle(final int pSubTitleResId) {
        mActionbarSubTitle.setVisibility(View.VISIBLE);
        // This overload passes a string resource id to TextView.setText(int), which resolves the
        // text from resources.
        mActionbarSubTitle.setText(pSubTitleResId);
    }

    /**
     * Sets title
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setTitle(final String pTitle) {
        mActionbarTitle.setText(pTitle);
    }

    /**
     * Sets title
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setTitle(final int pTitle) {
        mActionbarTitle.setText(pTitle);
    }


    /**
     * Enable activity up navigation button
     *
     * @param pOnClickListener listener
     */
    public void setUpNavigation(final View.OnClickListener pOnClickListener) {
        // The logo and the up arrow take turns in the leading slot: the logo becomes GONE so the
        // arrow replaces it, and the caller's listener decides what going up does.
        if (mActionbarLogo != null) {
            mActionbarLogo.setVisibility(View.GONE);
        }

        if (mActionbarUpNav != null) {
            mActionbarUpNav.setVisibility(View.VISIBLE);
            mActionbarUpNav.setOnClickListener(pOnClickListener);
        }
    }

    /**
     * Enable activity up navigation button
     *
     * @param pOnClickListener listener
     */
    @SuppressWarnings("UnusedDeclaration")
    public void setUpNavigationForSearch(final View.OnClickListener pOnClickListener) {


        // Unlike setUpNavigation, this leaves the logo's visibility untouched, so the logo and the
        // up arrow can both show.
        if (mActionbarUpNav != null) {
            mActionbarUpNav.setVisibility(View.VISIBLE);
            mActionbarUpNav.setOnClickListener(pOnClickListener);
        }

    }


    //MENU BUTTON
    public void enableMenuButton(final boolean enable) {
        // GONE instead of INVISIBLE, so a hidden menu button also gives up its space in the row.
        mActionbarMenu.setVisibility(enable? View.VISIBLE:View.GONE);
    }

    public void enableWebccessButton(final boolean enable){
        // The click listener is attached even when enable is false; a click opens the web-access
        // settings through COMLibImpl's app API interface, using this view's context.
        if(mActionbarWebaccessBtn != null){
            mActionbarWebaccessBtn.setVisibility(enable? View.VISIBLE:View.GONE);
            mActionbarWebaccessBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    COMLibImpl.getMPlusCommonApp().getAppAPIInterface().showWebAccessSetting(CallplusActionBar.this.getContext());
                }
            });
        }
    }

    /**
     * The getters return the cached views so the caller can wire search behaviour itself; each
     * returns null before inflation or when the id is absent from the layout.
     */
    public View getSearchBar() {
        return mActionbarSearchBar;
    }

    @SuppressWarnings("UnusedDeclaration")
    public View getMicBtn() {
        return mActionbarSearchMicBtn;
    }

    public View getMenuBtn() {
        return mActionbarMenu;
    }

    public EditText getSearchEdittext() { return mActionbarSearchEditttext;}
    @SuppressWarnings("UnusedDeclaration")
    public View getSearchFakeEdittext() { return mActionbarSearchFakeEditttext;}

    public View getSearchDeleteBtn() {
        return mActionbarSearchDeleteBtn;
    }

    public View getSearchBtn(){return mActionbarSearchBtn;}

    /**
     * Only turns click handling on or off; the button stays visible either way.
     */
    public void enableSearchBtn(final boolean enabled){mActionbarSearchBtn.setEnabled(enabled);}

}
