package com.calmetra.wmc.settings.entities;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

/**
 * A node in a tree of typed characteristics. Each node owns its own params and child
 * characteristics, and every recursive method here visits this node's params before its children,
 * in insertion order.
 */
public class CharacteristicEntry {
    /**
     * Type.
     */
    private String mType;
    /**
     * List of parameters.
     */
    private ArrayList<ParamEntry> mParams;
    /**
     * List of characteristics.
     */
    private ArrayList<CharacteristicEntry> mCharacteristics;

    /**
     * Constructor.
     *
     * @param type Type.
     */
    public CharacteristicEntry(String type) {
        this.mType = type;
        this.mParams = new ArrayList<ParamEntry>();
        this.mCharacteristics = new ArrayList<CharacteristicEntry>();
    }

    /**
     * Gets type.
     *
     * @return Type.
     */
    public String getType() {
        return mType;
    }

    /**
     * Gets parameters.
     *
     * @return List of param entry.
     */
    public ArrayList<ParamEntry> getParams() {
        return mParams;
    }

    /**
     * Adds parameter.
     *
     * @param param Param.
     */
    public void addParam(ParamEntry param) {
        this.mParams.add(param);
    }

    /**
     * Adds characteristic.
     *
     * @param entry Characteristic.
     */
    public void addCharacteristic(CharacteristicEntry entry) {
        this.mCharacteristics.add(entry);
    }

    @Override
    public String toString() {
        String toReturn = "Type: " + this.mType;
        for (ParamEntry param : this.mParams) {
            // ParamEntry.toString already ends with a newline, so each param or child is followed
            // by a blank line in the output.
            toReturn += "\n" + param + "\n";
        }
        for (CharacteristicEntry characteristic : this.mCharacteristics) {
            toReturn += "\n" + characteristic + "\n";
        }
        return toReturn;
    }

    /**
     * Print XML of characteristic.
     * XML of characteristic.
     * <characteristic type="IM">
     * <parm name="SMSoverIP" value="0" />
     * <parm name="Sub" value="default" />
     * <parm name="DisplayName" value="" />
     * <parm name="Vers" value="SIMPLE_IM" />
     * <parm name="Ref" value="INV-dac8aedd810:1" />
     * <parm name="Sm-O" value="No" />
     * <parm name="Sm-I" value="Yes" />
     * <parm name="Message" value="Message&#10;..." />
     * <parm name="ContentType" value="text/plain" />
     * </characteristic>
     *
     * @param serializer XML serializer.
     * @throws IllegalArgumentException The arguments given to the method are wrong. For more information,
     *                                  you can read the specific error message.
     * @throws IllegalStateException    This exception will occur when, although the arguments are correct,
     *                                  everything is not completely initialized.
     * @throws IOException              If writing to the XML serializer fails.
     */
    public void printXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
        // Tags and attributes use the empty namespace. Params are always written before child
        // characteristics, whatever order they were added in, and each child closes before this
        // node's end tag.
        serializer.startTag("", "characteristic");
        serializer.attribute("", "type", this.mType);

        for (ParamEntry param : this.mParams) {
            serializer.startTag("", "parm");
            serializer.attribute("", "name", param.getParam());
            serializer.attribute("", "value", param.getValue());
            serializer.endTag("", "parm");
        }

        for (CharacteristicEntry characteristic : this.mCharacteristics) {
            characteristic.printXML(serializer);
        }
        serializer.endTag("", "characteristic");
    }

    /**
     * Extracts regex parameters.
     *
     * @return List of param.
     */
    public ArrayList<ParamEntry> extractRegexParameters() {
        // Collects every param in the subtree that carries a valid bracketed descriptor. The
        // result is depth-first: this node's params first, then each child's list in turn. It is
        // never null, only empty.
        ArrayList<ParamEntry> extractedParams = new ArrayList<ParamEntry>();

        for (ParamEntry param : this.mParams) {
            if (param.hasValidRegex()) {
                extractedParams.add(param);
            }
        }

        for (CharacteristicEntry characteristic : this.mCharacteristics) {
            ArrayList<ParamEntry> tempParams = characteristic.extractRegexParameters();
            for (ParamEntry param : tempParams) {
                extractedParams.add(param);
            }
        }
        return extractedParams;
    }

    /**
     * Swaps entry.
     *
     * @param entry    Param.
     * @param newValue Param with new value.
     * @return Returns true when the param with new value already updated or false otherwise.
     */
    public boolean swapEntry(ParamEntry entry, String newValue) {

        // Keys match ignoring case, and the search stops at the first hit. Only one param is
        // changed even when several in the subtree share the key. This node's params are checked
        // before any child is searched.
        boolean swapped = false;

        for (ParamEntry param : this.mParams) {
            if (param.getParam().equalsIgnoreCase(entry.getParam())) {
                param.setValue(newValue);
                swapped = true;
                break;
            }
        }

        if (!swapped) {
            for (CharacteristicEntry characteristic : this.mCharacteristics) {
                boolean hasSwapped = characteristic.swapEntry(entry, newValue);
                if (hasSwapped) {
                    swapped = true;
                    break;
                }
            }
        }

        return swapped;
    }

    /**
     * Find parameter with the same key.
     *
     * @param entry Key param.
     * @return Returns param when found one with the same key or null otherwise.
     */
    public ParamEntry findParam(String entry) {
        // Uses the same search order as swapEntry: the first case-insensitive key match wins, and
        // null is returned when no node in the subtree has the key.
        ParamEntry paramEntryConfiguration = null;

        for (ParamEntry param : this.mParams) {
            if (param.getParam().equalsIgnoreCase(entry)) {
                paramEntryConfiguration = param;
                break;
            }
        }

        if (paramEntryConfiguration == null) {
            for (CharacteristicEntry characteristic : this.mCharacteristics) {
                paramEntryConfiguration = characteristic.findParam(entry);
                if (paramEntryConfiguration != null) {
                    return paramEntryConfiguration;
                }
            }
        }

        return paramEntryConfiguration;
    }

    /**
     * Replaces current values by the new values.
     *
     * @param mValues Map of values.
     */
    public void swapEntry(HashMap<String, Bundle> mValues) {

        // Updates every param in the subtree whose descriptor text is a key in the map. The
        // HashMap lookup is exact and case-sensitive, unlike the key matching above. The new value
        // is the bundle's "params" string. A param with no bundle or a null string keeps its
        // value.
        for (ParamEntry param : this.mParams) {
            if (param.hasValidRegex()) {
                String refex = param.getRegex();

                final Bundle b = mValues.get(refex);

                if (b != null) {
                    final String newValue = b.getString("params");
                    if (newValue != null) {
                        // Store the new value in the param
                        param.setValue(newValue);
                    }
                }
            }
        }

        for (CharacteristicEntry characteristic : this.mCharacteristics) {
            characteristic.swapEntry(mValues);
        }
    }
}
