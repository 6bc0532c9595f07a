package com.ixvoza.callplus.utils;

/**
 * object to save the label of a contact number and whether it is the primary one
 */
public class ContactNumberInfo {
    private boolean isPrimary;
    private String mLabel;

    /**
     * Goes through the setters, so any checks added to them also apply at construction. A null
     * label is kept as given.
     */
    public ContactNumberInfo(String label, boolean isPrimary) {
        setLabel(label);
        setPrimary(isPrimary);
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public boolean isPrimary() {
        return isPrimary;
    }

    public void setPrimary(boolean primary) {
        isPrimary = primary;
    }
}
