/*
 * Checked exception that is built from either a message or a wrapped cause, and holds no other
 * state.
 */
package com.dortatra.wcl.sdk.plugin.session;

/**
* Exception related to Session Plugins' database
* 
*/
public class PluginDatabaseException extends Exception 
{	
    private static final long serialVersionUID = 1L;

    public PluginDatabaseException(String msg) {
        super(msg);
    }

    /**
     * Keeps the cause; per Throwable, the message becomes the cause's toString, or null when the
     * cause is null.
     */
    public PluginDatabaseException(Throwable t) {
        super(t);
    }
}
