package com.calmetra.wmc.settings;

/**
 * Callback that receives the file path of a settings xml that has changed.
 */
public interface IChangedXml {

    /**
     * Notifies that setting xml has changed
     * 
     * @param xmlFile xml file path
     */
    public void onChangedXml(String xmlFile);

}
