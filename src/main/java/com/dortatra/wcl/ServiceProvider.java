package com.dortatra.wcl;

/**
 * Class to define information about service providers.
 */
public class ServiceProvider
{
    /**
     * Plain holder with no validation; every field stays null until set. Codes are kept as
     * strings, so an MNC such as "01" keeps its leading zero.
     */
    protected String m_countryCode;
    protected String m_countryName;
    protected String m_networkCode;
    protected String m_networkName;
    protected String m_internationalPrefix;

    /**
     * Returns set country code (MCC)
     * @return Set country code (MCC)
     */
    public String getCountryCode()
    {
        return m_countryCode;
    }

    /**
     * Sets the country code (MCC)
     * @param countryCode Country code (MCC)
     */
    public void setCountryCode(String countryCode)
    {
        m_countryCode = countryCode;
    }

    /**
     * Returns set country name
     * @return Set country name
     */
    public String getCountryName()
    {
        return m_countryName;
    }

    /**
     * Sets the country name
     * @param countryName Country name
     */
    public void setCountryName(String countryName)
    {
        m_countryName = countryName;
    }

    /**
     * Returns set network code (MNC)
     * @return Set network code (MNC)
     */
    public String getNetworkCode()
    {
        return m_networkCode;
    }

    /**
     * Sets the network code (MNC)
     * @param networkCode Network code (MNC)
     */
    public void setNetworkCode(String networkCode)
    {
        m_networkCode = networkCode;
    }

    /**
     * Returns set network name
     * @return Set network name
     */
    public String getNetworkName()
    {
        return m_networkName;
    }

    /**
     * Sets the network name
     * @param networkName Network name
     */
    public void setNetworkName(String networkName)
    {
        m_networkName = networkName;
    }

    /**
     * Return the international prefix
     *
     * @return the international prefix code
     */
    public String getInternationalPrefix()
    {
        return m_internationalPrefix;
    }

    /**
     * Sets the international prefix
     *
     * @param internationalPrefix the international prefix code
     */
    public void setInternationalPrefix(String internationalPrefix)
    {
        m_internationalPrefix = internationalPrefix;
    }
}
