/*
 * Lifecycle pair: onInit takes a Context, and onDestroy takes none.
 */
package com.ixvoza.common_library.callplus;

import android.content.Context;

public interface ICPlusInit {
    void onInit(Context context);
    void onDestroy();
}
