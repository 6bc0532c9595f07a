/*
 * Update callback that reports only that contacts changed, with no contact id.
 */
package com.calmetra.wmc.contacts.cb;

public interface IGeneralContactUpdateCallback extends IBaseContactUpdateCallback {

    void onContactsChanged();
}
