package com.ixvoza.common_library.contacts.cb;

/**
 * A base callback interface to be implemented by the instances that want to be notified about contact update
 * events.
 */
public interface IBaseContactUpdateCallback {
}
