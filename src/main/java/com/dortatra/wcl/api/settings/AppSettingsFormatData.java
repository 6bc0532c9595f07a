/*
 * Holds the data handed to AppSettingsInterface.getFormattedString as its formatData argument,
 * exposed through getters only: file transfer details, importance, location, peer and text, plus
 * an integer bit mask.
 */
package com.dortatra.wcl.api.settings;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;

import java.util.Date;

public class AppSettingsFormatData
{
    /**
     * Each mask constant is a distinct power of two, so flags can be combined and tested bitwise:
     * MASK_TEXT | MASK_FILETRANSFER is 1 | 4 = 5, and (5 & MASK_LOCATION_DATA) is 0.
     */
    public static final int MASK_TEXT              = 1;
    public static final int MASK_IMPORTANCE        = 2;
    public static final int MASK_FILETRANSFER      = 4;
    public static final int MASK_LOCATION_DATA     = 8;
    public static final int MASK_LOCATION_ADDRESS  = 16;

    /**
     * Starts at 0, meaning no mask bit is set until the value is assigned.
     */
    private int    m_mask = 0;
    private int    m_ftId;
    private long   m_ftSize;
    private String m_ftUrl;
    private MediaType m_ftMediaType;
    private Date   m_ftExpireDate;
    private String m_ftExtension;
    private boolean m_isImportant;
    private double m_locationLatitude;
    private double m_locationLongitude;
    private String m_locationAddress;
    private boolean m_isPlace;
    private URI m_peer;
    private String m_text;

    public int getMask()
    {
        return m_mask;
    }

    public int getFTId()
    {
        return m_ftId;
    }

    public long getFTSize()
    {
        return m_ftSize;
    }

    public String getFTURL()
    {
        return m_ftUrl;
    }

    public MediaType getFTMediaType()
    {
        return m_ftMediaType;
    }

    public Date getFTExpireDate()
    {
        return m_ftExpireDate;
    }

    public String getFTExtension()
    {
        return m_ftExtension;
    }

    /**
     * Boolean getter named get… rather than is…, unlike isLocationPlace below.
     */
    public boolean getIsImportant()
    {
        return m_isImportant;
    }

    public String getLocationAddress()
    {
        return m_locationAddress;
    }

    public double getLocationLatitude()
    {
        return m_locationLatitude;
    }

    public double getLocationLongitude()
    {
        return m_locationLongitude;
    }

    public URI getPeer()
    {
        return m_peer;
    }

    public String getText()
    {
        return m_text;
    }

    public boolean isLocationPlace()
    {
        return m_isPlace;
    }
}
