package com.dortatra.wcl;

import java.util.Date;

/**
 * Read-only holder with getters only; getMask tells which groups of fields hold valid values.
 */
public class AppSettingsDefinitionsFormatData
{
  /** Field indicates a valid TEXT value. */
  public static final int MASK_TEXT = 1;

  /** Field indicates a valid IMPORTANCE value. */
  public static final int MASK_IMPORTANCE = 2;

  /** Field indicates a valid FILETRANSFER value. */
  public static final int MASK_FILETRANSFER = 4;

  /** Field indicates a valid LOCATION data value. */
  public static final int MASK_LOCATION_DATA = 8;

  /** Field indicates a valid LOCATION address value. */
  public static final int MASK_LOCATION_ADDRESS = 16;

  /** member for storing the MASK flags */
  private int m_mask = 0;

  /**
   * Gets the mask.
   *
   * @return mask flags
   */
  public int getMask()
  {
    // The MASK_ constants are separate bits, so test one with (getMask() & MASK_X) != 0; 0 means
    // no field is valid, and 9 means TEXT and LOCATION_DATA are valid.
    return m_mask;
  }

  /** file transfer id member */
  private int m_ftId;

  /**
   * Gets the ft id.
   *
   * @return id file transfer id
   */
  public int getFTId()
  {
    // Read the file transfer fields only when MASK_FILETRANSFER is set.
    return m_ftId;
  }

  /** The m_ft URL. */
  private String m_ftUrl;

  /** The m_ft size. */
  private long m_ftSize;

  /**
   * Gets the FT size.
   *
   * @return the size of the current file transfer
   */
  public long getFTSize()
  {
    return m_ftSize;
  }

  /**
   * Gets the ft url.
   *
   * @return url file transfer url
   */
  public String getFTURL()
  {
    return m_ftUrl;
  }

  /** The m_ft media type. */
  private MediaType m_ftMediaType;

  /**
   * Ft media type.
   *
   * @return the media type
   */
  public MediaType getFTMediaType()
  {
    return m_ftMediaType;
  }

  /** The m_ft expire date. */
  private Date m_ftExpireDate;

  /**
   * Ft expire date.
   *
   * @return the expire date
   */
  public Date getFTExpireDate()
  {
    // The stored Date itself is returned, so changing it changes this object.
    return m_ftExpireDate;
  }

  /** The m_ft extension. */
  private String m_ftExtension;

  /**
   * Ft extension.
   *
   * @return the extension
   */
  public String getFTExtension()
  {
    return m_ftExtension;
  }

  /** The m_is important. */
  private boolean m_isImportant;

  /**
   * Checks if is important.
   *
   * @return isImportant
   */
  public boolean getIsImportant()
  {
    // Read only when MASK_IMPORTANCE is set.
    return m_isImportant;
  }

  /** The m_location_address. */
  private String m_locationAddress;

  /**
   * Gets the location address.
   *
   * @return the location address
   */
  public String getLocationAddress()
  {
    // Read only when MASK_LOCATION_ADDRESS is set.
    return m_locationAddress;
  }

  /** The m_location_url. */
  private String m_locationUrl;

  /**
   * Gets the location url.
   *
   * @return the location url
   */
  public String getLocationUrl()
  {
    return m_locationUrl;
  }

  /** The m_location_latitude. */
  private double m_locationLatitude;

  /**
   * Gets the location latitude.
   *
   * @return the location latitude
   */
  public double getLocationLatitude()
  {
    // Latitude and longitude are read only when MASK_LOCATION_DATA is set.
    return m_locationLatitude;
  }

  /** The m_location_longitude. */
  private double m_locationLongitude;

  /**
   * Gets the location longitude.
   *
   * @return the location longitude
   */
  public double getLocationLongitude()
  {
    return m_locationLongitude;
  }

  /** The m_peer. */
  private URI m_peer;

  /**
   * Gets the peer.
   *
   * @return the peer
   */
  public URI getPeer()
  {
    return m_peer;
  }

  /** The m_text. */
  private String m_text;

  /**
   * Gets the text.
   *
   * @return the text
   */
  public String getText()
  {
    // Read only when MASK_TEXT is set.
    return m_text;
  }
}
