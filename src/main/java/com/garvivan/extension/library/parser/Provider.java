package com.garvivan.extension.library.parser;

import android.content.ContentResolver;

/**
 * Provider definition
 *
 */
public class Provider implements Cloneable {
	
    /**
     * Authorities of provider
     */
    public String authorities;

    /**
     * Object path
     */
    public static final String OBJ_PATH = "obj";

    /**
     * Message path
     */
    public static final String MSG_PATH = "msg";    

    /**
     * Object ID column
     */
    public static final String OBJ_ID_COLUMN = "obj_id";

    /**
     * Object URI column
     */
    public static final String OBJ_URI_COLUMN = "obj_uri";
    
    /**
     * Message sender column
     */
    public static final String MSG_SENDER_COLUMN = "msg_sender";

    /**
     * Message receiver column
     */
    public static final String MSG_RECEIVER_COLUMN = "msg_receiver";    

    /**
     * Message preview column
     */
    public static final String MSG_PREVIEW_COLUMN = "msg_preview";
    
    /**
     * Message title column
     */
    public static final String MSG_TITLE_COLUMN = "msg_title";

    /**
     * Object type for one object
     */
    public static final String SINGLE_OBJ_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.com.gsma.extension.provider.object";

    /**
     * Object type for multiple objects
     */
    public static final String MULTIPLE_OBJ_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd.com.gsma.extension.provider.object";
    
    /**
     * Message type for one message
     */
    public static final String SINGLE_MSG_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + "vnd.com.gsma.extension.provider.message";

    /**
     * Message type for multiple messages
     */
    public static final String MULTIPLE_MSG_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + "vnd.com.gsma.extension.provider.message";
    
    /**
     * Constructor
     * 
     * @param authorities Authorities of provider
     */
    public Provider(String authorities) {
        // Null is accepted here and is the state that isEmpty() reports as empty.
        this.authorities = authorities;
    }

    /**
     * Returns true if the object is empty
     * 
     * @return Return true if the object is empty
     */
    public boolean isEmpty() {
        // Only a null authorities counts as empty; an empty string is still reported as non-empty.
        return authorities == null;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // Because the class implements Cloneable, Object.clone makes a field-by-field copy, so the
        // clone shares the same authorities reference. The method stays protected, so only
        // subclasses and this package can call it.
        return super.clone();
    }
}
