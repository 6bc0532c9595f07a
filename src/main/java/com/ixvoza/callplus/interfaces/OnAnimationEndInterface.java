/*
 * Callback run when a call-options popup fragment finishes its animation.
 */
package com.ixvoza.callplus.interfaces;

import com.ixvoza.callplus.phone.activity.CallOptionsPopupFragment;

public interface OnAnimationEndInterface {

	void onCallOptionsPopupAnimationCompleted(CallOptionsPopupFragment question);

}
