/*
 * Models one vCard property parameter as a group and a value, and converts parameter lists to and
 * from the text that sits between a property name and its value. A single parameter is rendered
 * for version 2.1 or 3.0, with the group name put in front only where that version needs it. For
 * 3.0, the list form merges every Type value into one TYPE entry. Parsing splits the text and
 * picks each parameter's group by its leading keyword. Both rendering methods upper-case their
 * output.
 */
package com.dortatra.wcl.vcard;

import static com.dortatra.wcl.vcard.VCardGlobals.isEqual;

import com.dortatra.wcl.vcard.VCardGlobals.VCardVersion;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * VCardParam
 * 
 * Represents a vCard parameter item. 
 * 
 */
public class VCardParam {

	/**
	 * The group decides whether a keyword such as ENCODING= is written in front of the value, and
	 * where the parameter lands when a 3.0 list is built.
	 */
	public static enum VCardParamGroup {

		/** Type definitions */
		Type,

		/** Encoding definitions */
		Encoding,

		/** Charset definitions */
		Charset,

		/** Other */
		Undefined;

		/**
		 * Maps ordinals 0 to 3 onto the constants in declaration order; any other number gives
		 * null.
		 */
		private static VCardParamGroup fromInt(int ordinal) {
			VCardParamGroup group = null;
			switch (ordinal) {
				case 0:
					group = VCardParamGroup.Type;
					break;
				case 1:
					group = VCardParamGroup.Encoding;
					break;
				case 2:
					group = VCardParamGroup.Charset;
					break;
				case 3:
					group = VCardParamGroup.Undefined;
					break;
			}
			return group;
		}
	}

	/**
	 * Format for "NAME=value", with the group keyword filled in first.
	 */
	private static String VCARD_GROUP_TOKEN = "%s=%s";
	private static String VCARD_TYPE_TOKEN = "TYPE";
	private static String VCARD_TYPE_SEP_TOKEN = ",";
	private static String VCARD_ENCODING_TOKEN = "ENCODING";
	private static String VCARD_CHARSET_TOKEN = "CHARSET";

	private VCardParamGroup m_group;
	private String m_value;

	/**
	 * Constructor
	 */
	public VCardParam() {
		m_group = VCardParamGroup.Undefined;
	}

	/**
	 * Constructor - with value
	 * @param value
	 * @param group
	 */
	/**
	 * Constructor - with value and the group's number (0 type, 1 encoding, 2 charset, 3 other)
	 */
	public VCardParam(String value, int group) {
		// An out-of-range number, such as 7, gives null from fromInt, and the constructor below
		// turns that into Undefined.
		this(value, VCardParamGroup.fromInt(group));
	}

	public VCardParam(String value, VCardParamGroup group) {
		m_value = value;
		if(group != null)
			m_group = group;
		else
			m_group = VCardParamGroup.Undefined;
	}

	/**
	 * Returns the group of the item param 
	 * @return
	 */
	public VCardParamGroup getGroup() {
		return m_group;
	}

	/**
	 * Sets the group of the parameter
	 * @param group
	 */
	public void setGroup(VCardParamGroup group) {
		this.m_group = group;
	}

	/**
	 * Returns the value of the item
	 * @return
	 */
	public String getValue() {
		return m_value;
	}

	/**
	 * Sets the item value
	 * @param value
	 */
	public void setValue(String value) {
		this.m_value = value;
	}

	/**
	 * Validates the item param
	 * @return
	 */
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof VCardParam) {
			VCardParam other = ((VCardParam)obj);
			return m_group == other.m_group && isEqual(m_value, other.m_value);
		}
		// Reached only for objects that are not a VCardParam, so Object identity decides and the
		// result is false.
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		// Mixes the same two fields that equals compares, so params that are equal hash alike.
		hash = 61 * hash + (this.m_group != null ? this.m_group.hashCode() : 0);
		hash = 61 * hash + (this.m_value != null ? this.m_value.hashCode() : 0);
		return hash;
	}

	/**
	 * Returns the string format of the parameter
	 * @param version
	 * @return
	 */
	public String toByteArray(VCardVersion version) {
		StringBuilder sb = new StringBuilder();
		// A version other than these two matches no case and yields an empty string.
		switch (version) {
			case VCARD_2_1:
				// In 2.1 a type is written bare, such as HOME, with no TYPE= in front.
				switch (m_group) {
					case Type:
					case Undefined:
						sb.append(m_value);
						break;
					case Encoding:
						sb.append(String.format(VCARD_GROUP_TOKEN, VCARD_ENCODING_TOKEN, m_value));
						break;
					case Charset:
						sb.append(String.format(VCARD_GROUP_TOKEN, VCARD_CHARSET_TOKEN, m_value));
						break;
				}
				break;
			case VCARD_3_0:
				switch (m_group) {
					case Undefined:
						sb.append(m_value);
						break;
					case Type:
						sb.append(String.format(VCARD_GROUP_TOKEN, VCARD_TYPE_TOKEN, m_value));
						break;
					case Encoding:
						sb.append(String.format(VCARD_GROUP_TOKEN, VCARD_ENCODING_TOKEN, m_value));
						break;
					case Charset:
						sb.append(String.format(VCARD_GROUP_TOKEN, VCARD_CHARSET_TOKEN, m_value));
						break;
				}
				break;
		}
		// Upper-cases the whole result, including the value, so "home" is written as HOME.
		return sb.toString().toUpperCase();
	}

	/**
	 * Returns the string format of a param list
	 * @param params
	 * @param version
	 * @return
	 */
	public static String toByteArray(List<VCardParam> params, VCardVersion version) {
		StringBuilder out = new StringBuilder();
		switch (version) {
			case VCARD_2_1:
			{
				List<String> ps = new ArrayList<String>();
				for(VCardParam param : params)
					ps.add(param.toByteArray(VCardVersion.VCARD_2_1));
				String joined = VCardGlobals.join(ps, VCardGlobals.VCARD_SEPARATOR_TOKEN);
				out.append(joined);
				break;
			}
			case VCARD_3_0:
			{
				List<String> types = new ArrayList<String>();
				List<String> encodings = new ArrayList<String>();
				List<String> charsets = new ArrayList<String>();
				List<String> unknowns = new ArrayList<String>();
				for(VCardParam param : params) {
					// Rendered in 2.1 form so that each type is a bare value that can be joined
					// with commas below.
					String param_str = param.toByteArray(VCardVersion.VCARD_2_1);
					switch (param.getGroup()) {
						case Type:
							types.add(param_str); break;
						case Encoding:
							encodings.add(param_str); break;
						case Charset:
							charsets.add(param_str); break;
						default:
							unknowns.add(param_str); break;
					}
				}
				// Final order is the TYPE entry, then undefined params, then charsets, then
				// encodings.
				unknowns.addAll(charsets);
				unknowns.addAll(encodings);
				if(!types.isEmpty()) {
					String joined = VCardGlobals.join(types, VCARD_TYPE_SEP_TOKEN);
					// Example: types home and work plus encoding b give "TYPE=HOME,WORK", then the
					// separator token, then "ENCODING=B".
					unknowns.add(0, String.format(VCARD_GROUP_TOKEN, VCARD_TYPE_TOKEN, joined));
				}
				if(!unknowns.isEmpty()) {
					String joined = VCardGlobals.join(unknowns, VCardGlobals.VCARD_SEPARATOR_TOKEN);
					out.append(joined);
				}
				break;
			}
		}
		return out.toString().toUpperCase();
	}

	/**
	 * Returns a list of the property params
	 * @param data
	 * @return
	 */
	public static List<VCardParam> fromByteArray(String data) {
		List<VCardParam> params = new ArrayList<VCardParam>();
		if(data != null) {
			// Each separator-delimited token becomes one or more params; a null input gives an
			// empty list.
			String tokens[] = data.trim().split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
			for(String token : tokens) {
				// skip the group name and the following '='
				if(token.startsWith(VCARD_TYPE_TOKEN)) {
					// "TYPE=HOME,WORK" yields two Type params, HOME and WORK.
					String[] types = token.substring(VCARD_TYPE_TOKEN.length() + 1).split(VCARD_TYPE_SEP_TOKEN);
					for(String value : types)
						params.add(new VCardParam(value, VCardParamGroup.Type));
				} else if(token.startsWith(VCARD_ENCODING_TOKEN)) {
					params.add(new VCardParam(token.substring(VCARD_ENCODING_TOKEN.length() + 1), VCardParamGroup.Encoding));
				} else if(token.startsWith(VCARD_CHARSET_TOKEN)) {
					params.add(new VCardParam(token.substring(VCARD_CHARSET_TOKEN.length() + 1), VCardParamGroup.Charset));
				} else {
					// Bare tokens, including the bare types that 2.1 writes, come back as
					// Undefined rather than Type. Keywords match case-sensitively, so "type=home"
					// also ends up here.
					params.add(new VCardParam(token, VCardParamGroup.Undefined));
				}
			}
		}
		return params;
	}

	@Override
	public String toString() {
		return "VCardParam{" +
				"m_group=" + m_group +
				", m_value=" + m_value +
				'}';
	}
}
