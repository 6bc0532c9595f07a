/*
 * Extends the answer UI toggle: the base class result is kept and returned, call composer elements
 * are refreshed, and a dimmable background in the in-call activity is shown or hidden to match.
 */
package com.ixvoza.callplus.incallui;

import android.view.View;

import com.android.incallui.AnswerPresenter;
import com.android.incallui.InCallActivity;
import com.android.incallui.InCallPresenter;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.listeners.CallComposerEventListener;

public class CallPlusAnswerPresenter extends AnswerPresenter {

	@Override
	protected boolean showAnswerUi(boolean show) {
		boolean toRet = super.showAnswerUi(show);
		
		// refresh call composer elements
		CallComposerEventListener.sendRefresh(null);
		
		InCallActivity inCallActivity = InCallPresenter.getInstance().getActivity();
		// Both the activity and the view may be absent, so each is null-checked before visibility
		// changes.
		if (inCallActivity != null) {
			View dimmableBg = inCallActivity.findViewById(R.id.c_composer_call_dimmable_bg);
			if(dimmableBg != null)
				dimmableBg.setVisibility(show ? View.VISIBLE : View.GONE);
		}
		
		return toRet;
	}

}
