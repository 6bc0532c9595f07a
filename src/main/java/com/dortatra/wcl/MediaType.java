package com.dortatra.wcl;

import java.util.HashMap;
import java.util.Map;

/**
 * The media type representation for text messages.
 * Most common formats: "text/plain", "text/plain|ISO-10646-UCS-2", "text/enriched", "text/html", "text/html|ISO-10646-UCS-2"
 */
@SuppressWarnings("unused")
public class MediaType
{
	/** How a compare between two media types is performed. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum Comparison
	{
		/** Only compare the major and minor type. (e.g. "text", "plain") */
		COMPARE_MAJOR_MINOR,
		/** Compare the major and minor, as well as the parameters defined */
		COMPARE_ALL,
	}

	/**
	 * Conversion modes used by {@link #toString(int)}.
	 */
	public @interface Conversion {
		int MAJORMINOR = 0;
		int WITH_PARAMS = 1;
		int CONV_COMPLETE = 2;
	}

	protected String m_majorType;
	protected String m_minorType;
	protected String m_subType;

	protected Map<String, String> m_parameters;

	/**
	 * Construct a empty MediaType
	 */
	public MediaType()
	{
		// Leaves every string empty and the parameter map empty but non-null. toString depends on
		// this because it calls isEmpty and entrySet without null checks.
		reset();
	}

	/**
	 * Construct a MediaType with the information provided by the mime type string
	 * @param mimeType
	 */
	public MediaType(String mimeType)
	{
		// parse resets first, so a null mimeType yields an empty MediaType rather than an
		// exception.
		parse(mimeType);
	}

	/**
	 * Get the major type of the media type.
	 * @return The major type, "text" f.e.
	 */
	public String getMajortype()
	{
		return m_majorType;
	}

	/**
	 * Set the major type of the media type.
	 * @param str The major type string
	 */
	public void setMajortype(String str)
	{
		m_majorType = str;
	}

	/**
	 * It gets the minor type of the media type.
	 * @return The minor type, "plain" f.e.
	 */
	public String getMinortype()
	{
		return m_minorType;
	}

	/**
	 * Set the minor type of the media type.
	 * @param str The minor type string
	 */
	public void setMinortype(String str)
	{
		m_minorType = str;
	}

	/**
	 * It gets the sub type of the media type.
	 * @return The sub type, "ISO-10646-UCS-2" f.e.
	 */
	public String getSubtype()
	{
		return m_subType;
	}

	/**
	 * Set the sub type of the media type.
	 * @param str The sub type string
	 */
	public void setSubtype(String str)
	{
		m_subType = str;
	}

	/**
	 * Retrieves a Map with all parameters coming after the first ";" within the original string
	 * @return A Map<String, String> with all parameter types as keys
	 */
	public Map<String, String> getParameters()
	{
		return m_parameters;
	}


	/**
	 * Set the parameters of the media type.
	 * @param mTypeParams
	 */
	public void setParameters(Map<String, String> mTypeParams)
	{
		m_parameters = mTypeParams;
	}

	/**
	 * Returns a string containing the representation of this MediaType object.
	 * NOTE:	The method toString returns the minor and major
	 * 			types only, without the possible parameters.
	 *          see the method toString(@Conversion int) with a
	 *          particular conversion mode to get the parameters
	 *          included.
	 * @return a string containing the representation of this MediaType object
	 */
	@Override
	public String toString()
	{
		return toString(Conversion.MAJORMINOR);
	}

	/**
	 * Returns a string representation of this MediaType object given a conversion mode. <pre>
	 * f.e. for "text/plain;charset=iso-8859-1|ISO-10646-UCS-2" :
	 * - with Conversion.MAJORMINOR the string returned would be "text/plain" <br>
	 * - with Conversion.WITH_PARAMS the string returned would be "text/plain;charset=iso-8859-1" <br>
	 * - with Conversion.CONV_COMPLETE the string returned would be "text/plain;charset=iso-8859-1|ISO-10646-UCS-2" </pre>
	 * @param convMode the conversion mode that should be used to generate the string
	 * @return a String containing general informations about this media type
	 */
	public String toString(@Conversion int convMode)
	{
		StringBuilder buffer = new StringBuilder();
		// A null major type set through setMajortype is appended as the text "null". The setters
		// also accept null minor type, sub type and parameters, but the isEmpty and entrySet calls
		// below need them non-null.
		buffer.append(m_majorType);
		// With an empty minor type no '/' is written, e.g. a type parsed from "text" prints as
		// "text".
		if (!m_minorType.isEmpty())
		{
			buffer.append("/");
			buffer.append(m_minorType);
		}

		if (convMode == Conversion.MAJORMINOR)
		{
			return buffer.toString();
		}

		// The map built by reset is a HashMap, so parameters come out in hash order, not in the
		// order they were parsed.
		for (Map.Entry<String, String> param : m_parameters.entrySet())
		{
			buffer.append(";");
			buffer.append(param.getKey());
			// A parameter with an empty value is written as a bare key, e.g. ";a" rather than
			// ";a=".
			if (!param.getValue().isEmpty())
			{
				buffer.append("=");
				buffer.append(param.getValue());
			}
		}

		if (convMode == Conversion.WITH_PARAMS)
		{
			return buffer.toString();
		}

		if (!m_subType.isEmpty())
		{
			buffer.append("|").append(m_subType);
		}

		return buffer.toString();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_majorType == null) ? 0 : m_majorType.hashCode());
		result = prime * result + ((m_minorType == null) ? 0 : m_minorType.hashCode());
		result = prime * result + ((m_parameters == null) ? 0 : m_parameters.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MediaType other = (MediaType)obj;
		if (m_majorType == null)
		{
			if (other.m_majorType != null)
				return false;
		}
		else if (!m_majorType.equals(other.m_majorType))
			return false;
		if (m_minorType == null)
		{
			if (other.m_minorType != null)
				return false;
		}
		else if (!m_minorType.equals(other.m_minorType))
			return false;
		// Map equality ignores ordering, so "a=1;b=2" and "b=2;a=1" compare equal.
		if (m_parameters == null)
		{
			if (other.m_parameters != null)
				return false;
		}
		else if (!m_parameters.equals(other.m_parameters))
			return false;
		// The sub type is not part of the comparison
		return true;
	}

	private void parse(String str)
	{
		reset();

		if (str == null)
		{
			return;
		}

		String tmp = str;
		// The sub type is everything after the last '|'. It is cut off first so it never ends up
		// inside the last parameter value. For example, "text/plain;charset=x|UCS" gives sub type
		// "UCS" and leaves "text/plain;charset=x".
		int pos = tmp.lastIndexOf('|');

		// Sub type
		if (pos != -1)
		{
			m_subType = tmp.substring(pos + 1);
			tmp = tmp.substring(0, pos);
		}

		// Parameters
		pos = tmp.indexOf(';');
		if (pos != -1)
		{
			// Parameters start at the first ';'. split drops trailing empty pieces, so
			// "text/plain;a;" yields only "a". An empty middle piece, as in "a;;b", is stored
			// under the key "" with an empty value.
			String[] params = tmp.substring(pos + 1).split(";");
			tmp = tmp.substring(0, pos);

			for (String s : params)
			{
				// The limit of 2 keeps later '=' signs in the value: "k=a=b" gives key "k" and
				// value "a=b". A piece without '=' is stored with an empty value.
				String[] paramItem = s.split("=", 2);
				if (paramItem.length == 2)
				{
					// For a duplicate key, the later occurrence replaces the earlier one.
					m_parameters.put(paramItem[0], paramItem[1]);
				}
				else
				{
					m_parameters.put(paramItem[0], "");
				}

			}
		}

		// Major and minor type
		pos = tmp.indexOf('/');
		// The split is at the first '/', so "a/b/c" gives major "a" and minor "b/c". With no '/',
		// the whole remainder is the major type and the minor type stays "".
		if (pos != -1)
		{
			m_majorType = tmp.substring(0, pos);
			m_minorType = tmp.substring(pos + 1);
		}
		else
		{
			m_majorType = tmp;
		}
	}

	private void reset()
	{
		m_majorType = "";
		m_minorType = "";
		m_subType = "";
		m_parameters = new HashMap<>();
	}
}
