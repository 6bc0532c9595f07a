/*
 * Empty marker type that both contact update callback interfaces extend.
 */
package com.calmetra.wmc.contacts.cb;

public interface IBaseContactUpdateCallback {
}
