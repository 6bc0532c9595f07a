package com.calmetra.wmc.settings.characteristic;

import android.os.Bundle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

/**
 * A node in a settings tree: a type, its own parameters and nested characteristics. printXML,
 * extractRegexParameters, findParam and swapEntry all walk it depth-first, handling own parameters
 * before children.
 */
public class Characteristic
{

	private String type;
	private ArrayList<Parameter> params;

	private ArrayList<Characteristic> characteristics;

	public Characteristic(String type)
	{
		this.type = type;
		this.params = new ArrayList<>();
		this.characteristics = new ArrayList<>();
	}

	public void addParam(Parameter param)
	{
		params.add(param);
	}

	public void addCharacteristic(Characteristic characteristic)
	{
		characteristics.add(characteristic);
	}

	@Override
	public String toString()
	{
		String txt = "Type: " + type;
		for (Parameter p : params)
		{
			txt += "\n" + p + "\n";
		}
		for (Characteristic c : characteristics)
		{
			txt += "\n" + c + "\n";
		}
		return txt;
	}

	/**
	 * Prints this Characteristic's data in the XML format
	 *
	 * @param serializer serializer the XML is written to
	 * @throws IOException if writing fails
	 */
	public void printXML(XmlSerializer serializer) throws IOException
	{
		// Begin tag
		serializer.startTag("", "characteristic");

		// Attributes
		serializer.attribute("", "type", type);

		// Parm
		for (Parameter p : params)
		{
			// Each parameter is written as an empty parm element. Parameters are emitted before
			// nested characteristics, so the child order in the XML follows that.
			serializer.startTag("", "parm");
			serializer.attribute("", "name", p.getParam());
			serializer.attribute("", "value", p.getValue());
			serializer.endTag("", "parm");
		}

		// Characteristic
		for (Characteristic c : characteristics)
		{
			c.printXML(serializer);
		}

		// End tag
		serializer.endTag("", "characteristic");
	}

	/**
	 * Extracts all {@link Parameter} objects containing setting regular expressions.
	 *
	 * @return all regular expressions
	 */
	public ArrayList<Parameter> extractRegexParameters()
	{
		ArrayList<Parameter> regexList = new ArrayList<>();
		for (Parameter p : params)
		{
			// Only parameters whose bracketed descriptor split into 3 to 5 fields with a known
			// type and numeric position are collected.
			if (p.hasValidRegex())
			{
				regexList.add(p);
			}
		}
		for (Characteristic c : characteristics)
		{
			regexList.addAll(c.extractRegexParameters());
		}
		return regexList;
	}

	/**
	 * Finds the desired {@link Parameter} from this {@link Characteristic} and it's sub-{@link Characteristic characteristic's} parameters.
	 *
	 * @param name parameter name
	 * @return found {@link Parameter} or <b>null</b>
	 */
	public Parameter findParam(String name)
	{
		for (Parameter p : params)
		{
			// Names match case-insensitively and the first hit wins. Own parameters are checked
			// before children, so a duplicate name deeper in the tree is never returned.
			if (p.getParam().equalsIgnoreCase(name))
			{
				return p;
			}
		}
		for (Characteristic c : characteristics)
		{
			Parameter p = c.findParam(name);
			if (p != null)
			{
				return p;
			}
		}
		return null;
	}

	/**
	 * Replaces all regular expressions in the {@link Parameter}s with a {@link Bundle}'s content.
	 *
	 * @param bundles {@link Bundle}s containing regular expressions and values
	 */
	public void swapEntry(HashMap<String, Bundle> bundles)
	{
		for(Parameter p : params)
		{
			if(p.hasValidRegex())
			{
				// Bundles are keyed by the raw bracketed text, not the parameter name. A missing
				// bundle or a missing "params" string leaves the value unchanged.
				Bundle b = bundles.get(p.getRegex());
				if(b != null)
				{
					String value = b.getString("params");
					if(value != null)
					{
						p.setValue(value);
					}
				}
			}
		}
		for(Characteristic c : characteristics)
		{
			c.swapEntry(bundles);
		}
	}
}
