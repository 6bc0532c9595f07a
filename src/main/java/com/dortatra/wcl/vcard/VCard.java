package com.dortatra.wcl.vcard;

import static com.dortatra.wcl.vcard.VCardGlobals.*;

import com.dortatra.wcl.vcard.VCardGlobals.VCardVersion;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * VCard
 * 
 * Represents a vCard container
 * 
 */
public class VCard {

	private String m_name;

	private List<VCardProperty> m_properties = new ArrayList<VCardProperty>();

	/**
	 * Constructor
	 */
	public VCard() {
	}

	/**
	 * Constructor
	 */
	public VCard(List<VCardProperty> properties) {
		// The caller's list is stored as is, not copied, so later adds also change the caller's
		// list.
		m_properties = properties;
	}

	/**
	 * Adds a property to the vCard
	 * @param property
	 */
	public void addProperty(VCardProperty property) {
		m_properties.add(property);
	}

	/**
	 * Adds a list of properties to the list
	 * @param properties
	 */
	public void addProperties(List<VCardProperty> properties) {
		for(VCardProperty property : properties)
			addProperty(property);
	}

	/**
	 * Returns the property list
	 * @return
	 */
	public List<VCardProperty> getProperties() {
		// Returns the live list, so changes made through it change this vCard.
		return m_properties;
	}

	/**
	 * Returns properties with specific key
	 * @return
	 */
	public List<VCardProperty> getProperties(String name) {
		// Names must match exactly, case included. Each call returns a new list, which is empty
		// when nothing matches.
		ArrayList<VCardProperty> result = new ArrayList<VCardProperty>();
		for(VCardProperty property : m_properties)
			if(property.getName().equals(name))
				result.add(property);
		return result;
	}

	/**
	 * Sets the name of the vCard
	 * @param m_name
	 */
	public void setName(String m_name) {
		this.m_name = m_name;
	}

	/**
	 * Returns the name of the vCard
	 * @return
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Validate the vCard
	 * @return
	 */
	public boolean isValid() {
		// A vCard with no properties is invalid even though none of its properties fails.
		if(m_properties.isEmpty())
			return false;
		for(VCardProperty prop : m_properties)
			if(!prop.isValid())
				return false;
		return true;
	}

	/**
	 * Returns the vCard property count
	 * @return
	 */
	public int count() {
		return m_properties.size();
	}

	/**
	 * Saves the vCard to a file
	 * @param filename
	 * @param version
	 * @return
	 */
	public boolean saveToFile(String filename, VCardVersion version) {
		// Any exception, including one from close, makes this return false. The text is written in
		// the platform default charset.
		boolean retn = false;
		try {
			File file = new File(filename);
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				bw.write(toByteArray(version));
			} finally {
				// Closing flushes the buffer. Without it the content may never reach the file.
				bw.close();
			}
			retn = true;
		} catch (Exception e) {
		}
		return retn;
	}

	/**
	 * Loads a list of vCards from a file
	 * @param filename
	 * @return
	 */
	public static List<VCard> loadFromFile(String filename) {
		// A file that cannot be read, or holds only whitespace, yields an empty list rather than
		// an error.
		List<VCard> vcards = new ArrayList<VCard>();
		String str = null;
		try {
			File f = new File(filename);
			byte[] content = getFileBytes(f);
			str = new String(content);
		} catch (Exception e) {
		}
		if(!isNullOrEmpty(str))
			vcards = fromByteArray(str);
		return vcards;
	}

	/**
	 * Converts the vCard to a string
	 * @param version
	 * @return
	 */
	public String toByteArray(VCardVersion version) {
		StringBuilder output = new StringBuilder();
		List<String> lines = new ArrayList<String>();

		lines.add(VCARD_BEGIN_TOKEN);
		// The version line is built here, ahead of the stored properties, and is not taken from
		// the list. Any other version returns an empty string.
		switch (version) {
			case VCARD_2_1:
				lines.add(new VCardProperty(VCardProperty.VCARD_VERSION, "2.1").toByteArray(version));
				break;
			case VCARD_3_0:
				lines.add(new VCardProperty(VCardProperty.VCARD_VERSION, "3.0").toByteArray(version));
				break;
			default:
				return output.toString();
		}

		for(VCardProperty item : getProperties())
			lines.add(item.toByteArray(version));
		lines.add(VCARD_END_TOKEN);
		output.append(join(lines, VCARD_END_LINE_TOKEN));
		// Every line, the last one included, ends with the line-end token.
		output.append(VCARD_END_LINE_TOKEN);

		return output.toString();
	}

	/**
	 * Parses a string which contains a series of vCards.
	 * @param data
	 */
	public static List<VCard> fromByteArray(String data) {
		List<VCard> vcards = new ArrayList<VCard>();

		VCard current = new VCard();
		boolean started = false;

		// The trim call and the unfolding below also drop the trailing carriage return left by CRLF input.
		String[] lines = data.split(VCARD_END_LINE_TOKEN);
		StringBuilder oline = new StringBuilder();
		// A line starting with a space or tab is unfolded into the pending line. The pending line
		// is handled only once the next unindented line shows it is complete.
		for(String line : lines) {
			if(line.startsWith(VCARD_CONTINUATION_TOKEN) || line.startsWith(VCARD_CONTINUATION_ALT_TOKEN)) {
				line = line.substring(1);
				if(line.endsWith("\r"))
					line = line.substring(0, line.length() - 1);
				oline.append(line);
				continue;
			} else {
				// Trimmed only once complete, so a space before a fold is kept.
				final String pending = oline.toString().trim();
				if(pending.equals(VCARD_BEGIN_TOKEN) && !started) {
					started = true;
				} else if(pending.equals(VCARD_END_TOKEN) && started) {
					vcards.add(current);
					current = new VCard();
					started = false;
				} else if(started) {
					List<VCardProperty> l = VCardProperty.fromByteArray(pending);
					current.addProperties(l);
				}
				if(oline.length() > 0)
					oline.delete(0, oline.length());
				oline.append(line);
			}
		}

		// Handles the last pending line. A card whose END line never arrives is not returned.
		final String pending = oline.toString().trim();
		if(pending.length() > 0) {
			if(pending.equals(VCARD_END_TOKEN) && started) {
				vcards.add(current);
				current = new VCard();
			} else if(started) {
				List<VCardProperty> l = VCardProperty.fromByteArray(pending);
				current.addProperties(l);
			}
		}
		return vcards;
	}

	@Override
	public String toString() {
		return "VCard{" +
				"m_name=" + m_name +
				", m_properties=" + m_properties +
				'}';
	}
}
