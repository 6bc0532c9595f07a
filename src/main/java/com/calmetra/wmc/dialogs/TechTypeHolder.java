package com.calmetra.wmc.dialogs;

import com.dortatra.wcl.URI;

/**
 * The TechTypeHolder is an interface for Dialogs that offer a TechType selector to the user.
 */
public interface TechTypeHolder {

    /**
     * Sets the Technology Type for the Fragment (dialog).
     *
     * @param tech The Technology Type.
     */
    public void setTechType(String tech);

    /**
     * Gets the Technology Type.
     *
     * @return The Technology Type.
     */
    public String getTechType();

    /**
     * Gets the Contact's URI.
     *
     * @return The Contact's URI.
     */
    public URI getContactUri();

    /**
     * Indicates if the TechSwitch is available for use.
     *
     * @return True if the TechSwitch is available, false otherwise.
     */
    public boolean isTechSwitchAvailable();
}
