package com.calmetra.wmc.settings;

/**
 * Defines the way newer versions of XML files are compared.
 */
public interface IClientSettings {

    /**
     * Checks if a XML file is of a newer version comparing it to the previous one.
     *
     * @param newXmlFilePath path of the XML file that wants to be checked
     * @return true if there is at least one XML file more recent, false otherwise.
     */
    boolean isNewerXMLVersion(String newXmlFilePath);

}
