/*
 * Lazily created singleton that holds the web phase-out notice: title, body, info-bar text, start
 * date and the version of the XML the notice came from. WebPhaseOutParser fills these fields
 * through the setters while it parses. updateWebPhaseOutManager therefore only feeds the client
 * settings file to the parser, and the values arrive here as a side effect. isNewerXMLVersion
 * compares another file's version with the stored one, and isActive reports whether the start date
 * has passed.
 */
package com.calmetra.wmc.webphaseout;

import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.settings.ClientSettingsManager;
import com.calmetra.wmc.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;

public class WebPhaseOutManager {

    private static final String TAG = "WebPhaseOutManager";

    /**
     * Declared volatile so the double-checked locking in getInstance never returns a partly built
     * instance.
     */
    private static volatile WebPhaseOutManager instance = null;

    private String messageBody;
    private String messageTitle;
    private String infoBarText;

    private Date startDate;
    /**
     * Xml version
     * This parameter is used to decide if a parsing from the base xml is or not necessary
     */
    private String xmlVersion;

    private static boolean parsed = false;

    public static WebPhaseOutManager getInstance() {
        if (instance == null) {
            synchronized (WebPhaseOutManager.class) {
                if (instance == null) {
                    instance = new WebPhaseOutManager();
                }
            }
        }
        return instance;
    }

    private WebPhaseOutManager() {
    }

    /**
     * Check if the xml has a newer version than the current one.
     *
     * @param webPhaseOutXmlPath String with the path to the base xml file
     * @return true if there is no current version or the xml version is higher
     */
    public boolean isNewerXMLVersion(String webPhaseOutXmlPath) {
        boolean result = false;
        String otherVersion = null;
        InputStream inputStream;
        try {
            // parseVersion closes this stream; if opening or parsing fails, otherVersion stays
            // null and the result can only be true through the null-xmlVersion branch.
            inputStream = new FileInputStream(webPhaseOutXmlPath);
            otherVersion = WebPhaseOutParser.getInstance().parseVersion(inputStream);
        } catch (XmlPullParserException | IOException e) {
            Logger.debug(TAG, "error parsing base XML file");
        }
        // With no stored version the result is true, even when the file could not be read.
        if (xmlVersion == null) {
            result = true;
        } else if (otherVersion != null) {
            String[] currentVersionArray = xmlVersion.split("\\.");
            String[] otherVersionArray = otherVersion.split("\\.");

            int pos = 0;
            // Skips leading segments that are equal as strings; pos ends at the first segment that
            // differs or at the end of the shorter array.
            while (pos < currentVersionArray.length && pos < otherVersionArray.length && currentVersionArray[pos].equals(otherVersionArray[pos])) {
                pos++;
            }

            if (pos < currentVersionArray.length && pos < otherVersionArray.length) {
                // Differing segments are compared as integers, so "1.2" against "1.10" stops at
                // pos 1 and 2 < 10 gives true, while "01" against "1" compares equal and gives
                // false. A segment that is not a number throws NumberFormatException to the
                // caller.
                if (Integer.valueOf(currentVersionArray[pos]).compareTo(Integer.valueOf(otherVersionArray[pos])) < 0) {
                    result = true;
                }
            } else if (currentVersionArray.length - otherVersionArray.length < 0) {
                // One version is a prefix of the other, so it is newer only when it has more
                // segments: "1.2" against "1.2.1" gives true, and equal versions give false.
                result = true;
            }

            Logger.debug(TAG, "isNewerXMLVersion - current version: " + xmlVersion + ", other version: " + otherVersion + ", result: " + result);
            Logger.debug(TAG, "remote xml version is higher: " + result);
        }
        return result;
    }

    //Update web phase out
    public void updateWebPhaseOutManager() {
        // If parsing fails it is only logged; fields the parser set before the failure keep their
        // new values, and the rest keep their old ones.
        File baseFile = StorageUtils.getClientSettingsInternalFile(WmcApplication.getContext(), ClientSettingsManager.settingsUrl);
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(baseFile);
            WebPhaseOutParser.getInstance().parse(inputStream);
            parsed = true;
        } catch (XmlPullParserException | IOException e) {
            Logger.debug(TAG, "Reason: error parsing base XML file");
        }
    }

    public String getMessageBody() {
        // Null or empty is replaced by "" and stored, so this getter and the other text getters
        // never return null, even after the parser stores a null localized text.
        if (TextUtils.isEmpty(messageBody)) {
            messageBody = "";
        }
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    public String getMessageTitle() {
        if (TextUtils.isEmpty(messageTitle)) {
            messageTitle = "";
        }
        return messageTitle;
    }

    public void setMessageTitle(String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public String getInfoBarText() {
        if (TextUtils.isEmpty(infoBarText)) {
            infoBarText = "";
        }
        return infoBarText;
    }

    public void setInfoBarText(String infoBarText) {
        this.infoBarText = infoBarText;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getXMLVersion() {
        return xmlVersion;
    }

    public void setXMLVersion(String version) {
        xmlVersion = version;
    }

    public boolean isActive() {
        // With no start date the notice is never active; otherwise it is active only strictly
        // after that instant.
        if (startDate == null) {
            return false;
        }

        // Get the current date
        Date currentDate = new Date();
        // Phase out has started
        return currentDate.after(startDate);
    }

}
