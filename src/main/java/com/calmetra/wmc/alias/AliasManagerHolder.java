/*
 * Lazily creates one shared ContactAliasServiceImpl on first call, using double-checked locking on
 * a volatile field so concurrent callers get one instance.
 */
package com.calmetra.wmc.alias;

public class AliasManagerHolder {

    private static volatile ContactAliasService instance = null;

    public static ContactAliasService getInstance() {
        if (instance == null) {
            synchronized (AliasManagerHolder.class) {
                if (instance == null) {
                    instance = new ContactAliasServiceImpl();
                }
            }
        }
        return instance;
    }
}
