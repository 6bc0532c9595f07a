/*
 * Abstract base for the phone tab fragments: each keeps a title and must handle scroll-to-top and
 * menu-button requests.
 */
package com.ixvoza.callplus.phone.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

public abstract class BasePhoneFragment extends Fragment {
	private String mTitle;

	public abstract void moveToTop();

	public abstract void onMenuBtnClick(View view);

	public String getTitle() {
		return this.mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}
}
