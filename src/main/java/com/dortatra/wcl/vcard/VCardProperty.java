package com.dortatra.wcl.vcard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * A VCard has a list of properties. Each VCard property has a name, values and
 * parameters for that property.
 * <p>
 */
public class VCardProperty {

  /**
   * VCard available properties - hardcoded here.
   */
  public static String VCARD_ADDRESS = "ADR";
  public static String VCARD_AGENT = "AGENT";
  public static String VCARD_BIRTHDAY = "BDAY";
  public static String VCARD_CATEGORIES = "CATEGORIES";
  public static String VCARD_CLASS = "CLASS";
  public static String VCARD_DELIVERY_LABEL = "LABEL";
  public static String VCARD_EMAIL = "EMAIL";
  public static String VCARD_FORMATTED_NAME = "FN";
  public static String VCARD_GEOGRAPHIC_POSITION = "GEO";
  public static String VCARD_KEY = "KEY";
  public static String VCARD_LOGO = "LOGO";
  public static String VCARD_MAILER = "MAILER";
  public static String VCARD_NAME = "N";
  public static String VCARD_NICKNAME = "NICKNAME";
  public static String VCARD_NOTE = "NOTE";
  public static String VCARD_ORGANIZATION = "ORG";
  public static String VCARD_PHOTO = "PHOTO";
  public static String VCARD_PRODUCT_IDENTIFIER = "PRODID";
  public static String VCARD_REVISION = "REV";
  public static String VCARD_ROLE = "ROLE";
  public static String VCARD_SORT_STRING = "SORT-STRING";
  public static String VCARD_SOUND = "SOUND";
  public static String VCARD_TELEPHONE = "TEL";
  public static String VCARD_TIME_ZONE = "TZ";
  public static String VCARD_TITLE = "TITLE";
  public static String VCARD_URL = "URL";
  public static String VCARD_VERSION = "VERSION";

  /**
   * The order of fields in an address (ADR property) is important and designed by the constants
   * below. <p> <p> Use these as getValues().get(AddressFields.XXXX.ordinal());
   */
  public static enum AddressFields {
    /**
     * Ordinals are used as positions in getValues(). Reordering these constants changes which
     * value each name reads.
     */
    PostOfficeBox, ExtendedAddress, Street, Locality, Region, PostalCode, Country,
  }

  /**
   * The order of fields for a Geographic Position
   */
  public static enum GeographicPositionFields {
    Latitude, Longitude,
  }

  /**
   * The order of fields in a name property (N property). The values are taken from the row
   * position.
   * <p>
   * Use these as getValues().get(NameFields.XXXX.ordinal());
   */
  public static enum NameFields {
    /**
     * Ordinals index getValues(), so the last name comes first, matching createName.
     */
    Lastname, Firstname, Additional, Prefix, Suffix,
  }

  /**
   * Sometimes we do not care about the order of fields.
   */
  public static enum GenericFields {
    DefaultValue,
  }

  /*
   * Name of the property.
   */
  private String m_name;

  /**
   * Actual data of the property. A property may be made of more than one value separated by
   * some character.
   */
  private List<String> m_values = new ArrayList<String>();

  /*
   * VCard defines many parameters that are used to gather property information. The parameters are
   * zero, one or more per property.
   */
  private List<VCardParam> m_params = new ArrayList<VCardParam>();

  /**
   * Creates an empty instance of a VCard property.
   */
  public VCardProperty() {}

  /**
   * Creates a new vcard property without parameters.
   * 
   * @param name A string with the property name.
   * @param value Given the data as pure string, we need to break it into its parts
   */
  public VCardProperty(String name, String value) {
    // A non-null value is split on the separator token. A null value leaves m_values as the empty
    // ArrayList from the field initializer.
    m_name = name;
    this.m_params = new ArrayList<VCardParam>();
    if (value != null) {
      String array[] = value.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
      // Arrays.asList returns a fixed-size list, so add or remove on getValues() throws
      // UnsupportedOperationException for properties built this way. Only set is allowed.
      m_values = Arrays.asList(array);
    }
  }

  /**
   * Creates a vcard property from raw value and parameter strings.
   * 
   * @param name A string with the property name.
   * @param value The raw value, split into its parts.
   * @param params The raw parameters.
   */
  public VCardProperty(String name, String value, String params) {
    m_name = name;
    if (value != null) {
      String array[] = value.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
      m_values = Arrays.asList(array);
    }

    m_params = VCardParam.fromByteArray(params);
  }

  /**
   * Constructor. Creates a vcard property from a raw value and a list of parameters.<br>
   * 
   * @param name A string with the property name.
   * @param values The raw value, split into its parts.
   * @param params The list of parameters.
   */
  public VCardProperty(String name, String values, List<VCardParam> params) {
    m_name = name;
    // The list is stored as given. As in the list/list constructor, a null list becomes an empty
    // one.
    this.m_params = params != null ? params : new ArrayList<VCardParam>();
    if (values != null) {
      String array[] = values.split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
      m_values = Arrays.asList(array);
    }
  }

  /**
   * Constructor. Creates a vcard property from a list of values and raw parameters.<br>
   * 
   * @param name A string with the property name.
   */
  public VCardProperty(String name, List<String> values, String params) {
    m_name = name;
    // The caller's list is stored by reference, so later changes to it show through getValues()
    // and toByteArray().
    m_values = values;
    m_params = VCardParam.fromByteArray(params);
  }

  /**
   * Constructor. Creates a vcard property from a list of values and a list of parameters.<br>
   * 
   * @param name A string with the property name.
   */
  /**
   * A property whose value is given as bytes of text, e.g. a base64 encoded photo.
   */
  public VCardProperty(String name, byte[] value, List<VCardParam> params) {
    this(name, new String(value, java.nio.charset.StandardCharsets.UTF_8), params);
  }

  public VCardProperty(String name, List<String> values, List<VCardParam> params) {
    m_name = name;
    m_values = values;
    // A null params list becomes an empty list, so isValid and toByteArray can iterate it.
    if (params != null) {
      m_params = params;
    } else {
      // use an empty list
      m_params = new ArrayList<VCardParam>();
    }
  }

  /**
   * Gets the property name.
   * 
   * @return A string name.
   */
  public String getName() {
    return m_name;
  }

  /**
   * Sets the property name.
   * 
   * @param name A string name.
   */
  public void setName(String name) {
    m_name = name;
  }

  /**
   * Gets all values as a string. <em>Obs: This method will join all values into a single string.
   * </em>
   * 
   * @return A string value
   */
  public String getValue() {
    // This is the inverse of the constructor split: parts are rejoined with the same separator
    // token.
    return VCardGlobals.join(m_values, VCardGlobals.VCARD_SEPARATOR_TOKEN);
  }

  /**
   * Gets the value as bytes: base64 content (ENCODING=B or BASE64, e.g. a photo) decoded, any
   * other value as its UTF-8 text (quoted-printable values are already decoded when parsed).
   *
   * @return The decoded value
   */
  public byte[] getValueDecoded() {
    if (m_params != null && m_params.contains(new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding))) {
      return android.util.Base64.decode(getValue(), android.util.Base64.DEFAULT);
    }
    return getValue().getBytes(java.nio.charset.StandardCharsets.UTF_8);
  }

  /**
   * Returns the list of values of the property.
   * 
   * @return A List of strings
   */
  public List<String> getValues() {
    return m_values;
  }

  /**
   * Sets the property values.
   * 
   * @param values A list of strings.
   */
  public void setValues(List<String> values) {
    m_values = values;
  }

  /**
   * Gets the property parameters
   * 
   * @return The list of parameters.
   */
  public List<VCardParam> getParams() {
    return m_params;
  }

  /**
   * Sets the properties parameters
   * 
   * @param params The list of new parameters
   */
  public void setParams(List<VCardParam> params) {
    m_params = params;
  }

  /**
   * Validate the object. The name and values must be set and all parameters must be valid.
   * 
   * @return True if everything is defined and safe to continue.
   */
  public boolean isValid() {
    if (VCardGlobals.isNullOrEmpty(m_name)) {
      return false;
    }

    if (m_values == null || m_values.isEmpty()) {
      return false;
    }

    for (VCardParam param : m_params) {
      if (param.isValid() == false) {
        return false;
      }
    }

    return true;
  }

  /**
   * Compares two VCardProperty by name and values.
   * 
   * @return True if equal, otherwise false.
   */
  @Override
  public boolean equals(Object obj) {
    boolean success = false;

    if (obj instanceof VCardProperty) {
      VCardProperty vcard_prop = (VCardProperty) obj;
      success = VCardGlobals.isEqual(m_name, vcard_prop.m_name)
          && Arrays.equals(m_values.toArray(), vcard_prop.m_values.toArray());
    } else {
      success = super.equals(obj);
    }

    return success;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    // This uses the same fields as equals (name and values). Params are left out of both, so
    // properties differing only by params are equal and share a hash.
    hash = 61 * hash + (this.m_name != null ? this.m_name.hashCode() : 0);
    hash = 61 * hash + (this.m_values != null ? this.m_values.hashCode() : 0);
    return hash;
  }

  /**
   * Returns a byte array representing the vcard property.<br>
   * Obs1: Does not put the end line tag at the end. Obs2: Long lines are folded using the
   * continuation token. Obs3: For vCard 2.1, non 7bit values are quoted printable encoded.
   * <p>
   * 
   * @param version The VCard version to use.
   * @return The serialized value.
   */
  public String toByteArray(VCardGlobals.VCardVersion version) {
    StringBuilder buffer = new StringBuilder();

    // Work on a copy of the parameters
    List<VCardParam> params = new ArrayList<VCardParam>(m_params);
    boolean quoted_printable = false;

    switch (version) {
      case VCARD_2_1:
        // When BASE64 encoding is already declared, values are written as-is and are never
        // quoted-printable encoded.
        if (params.indexOf(new VCardParam("BASE64",
            VCardParam.VCardParamGroup.Encoding)) == -1) {
          for (String value : m_values) {
            if (value == null) {
              continue;
            }
            // Verify if all values are inside of 7bit character encoding
            for (char chr : value.toCharArray()) {
              // Any char at 0x7F or above forces quoted-printable. One such char in any value
              // encodes every value.
              if (chr >= 0x7F) {
                quoted_printable = true;
                break;
              }
            }

            // This leaves the outer loop once a non-7bit char is found, because the remaining
            // values cannot change the outcome.
            if (quoted_printable) {
              break;
            }
          }
        }

        if (quoted_printable) {
          // The parameter goes on the local copy only, so repeated calls never pile up
          // QUOTED-PRINTABLE in m_params.
          params.add(new VCardParam("QUOTED-PRINTABLE",
              VCardParam.VCardParamGroup.Encoding));
        }
        break;
      case VCARD_3_0:
        // the param for BASE64 is different here
        Collections.replaceAll(params,
            new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding),
            new VCardParam("B", VCardParam.VCardParamGroup.Encoding));
        break;
    }

    // A null name throws NullPointerException here.
    String tmp = m_name.toUpperCase();
    buffer.append(tmp);

    tmp = VCardParam.toByteArray(params, version);

    if (VCardGlobals.isNullOrEmpty(tmp) == false) {
      buffer.append(VCardGlobals.VCARD_SEPARATOR_TOKEN);
      buffer.append(tmp);
    }

    int size = m_values.size();
    String value;
    buffer.append(VCardGlobals.VCARD_ASSIGNMENT_TOKEN);
    // A null value writes nothing, but its separator is still written, so positions survive: "a",
    // null, "c" gives a, an empty field, then c.
    for (int i = 0; i < size; ++i) {
      value = m_values.get(i);
      if (value != null) {
        if (quoted_printable) {
          value = VCardGlobals.quotedPrintableEncode(value);
          buffer.append(value);
        } else {
          buffer.append(value);
        }
      }

      // No separator is written after the last value.
      if (i + 1 == size) {
        break;
      }

      buffer.append(VCardGlobals.VCARD_SEPARATOR_TOKEN);
    }

    String line = buffer.toString();
    // Folding: with a limit of M, the first segment holds M chars and each later one M-1. Every
    // segment except the last is followed by the end-line and continuation tokens. The loop stops
    // once at most M characters remain, and those are appended as the final segment.
    if (line.length() > VCardGlobals.VCARD_MAX_COLUMN_SIZE) {
      StringBuilder builder = new StringBuilder();
      int current_position = 0;
      int next_size = VCardGlobals.VCARD_MAX_COLUMN_SIZE;
      for (;;) {
        builder.append(line.substring(current_position, current_position + next_size));
        current_position += next_size;
        builder.append(VCardGlobals.VCARD_END_LINE_TOKEN);
        builder.append(VCardGlobals.VCARD_CONTINUATION_TOKEN);
        if (line.length() - (current_position + 1) < VCardGlobals.VCARD_MAX_COLUMN_SIZE) {
          builder.append(line.substring(current_position));
          line = builder.toString();
          break;
        }
        // -1 because of the CONTINUATION character token
        next_size = VCardGlobals.VCARD_MAX_COLUMN_SIZE - 1;
      }
    }

    return line;
  }

  /**
   * Generates a list of vcard properties given a byte array<br>
   * We do not care about multi-line format.
   * <p>
   * 
   * @param byte_array The byte array, one property per line.
   * @return A list of VCard properties.
   */
  public static List<VCardProperty> fromByteArray(String byte_array) {
    List<VCardProperty> properties = new ArrayList<VCardProperty>();
    // String.split takes a regular expression, so all the tokens used here are matched as regex
    // patterns. Trailing empty fields are dropped by split.
    String lines[] = byte_array.split(VCardGlobals.VCARD_END_LINE_TOKEN);

    for (String line : lines) {
      // Parsing stops entirely at the first BEGIN or END line, so callers pass only the lines of
      // one card's body.
      if (line.equals(VCardGlobals.VCARD_BEGIN_TOKEN)
          || line.equals(VCardGlobals.VCARD_END_TOKEN)) {
        // let others deal with it
        break;
      }

      // This method does not deal well with multi-line quoted printable,
      // but will simply decode one line at a time.
      // other lines would then become invalid values

      String tokens[] = line.split(VCardGlobals.VCARD_ASSIGNMENT_TOKEN, 2);
      // A line with no assignment token is skipped. Only the first assignment token splits the
      // line; later ones stay in the values.
      if (tokens.length < 2) {
        continue;
      }

      // process the first element of array, it contains the name and the params
      String property_tokens[] = tokens[0].split(VCardGlobals.VCARD_SEPARATOR_TOKEN);
      // An empty array only happens when the name part consists solely of separators.
      if (property_tokens.length == 0) {
        // malformed line, stop parsing
        break;
      }

      String name = property_tokens[0];

      // The comparison is case-sensitive; VERSION lines are not turned into properties.
      if (name.equals(VCARD_VERSION)) {
        // we just ignore.
        continue;
      }

      List<String> propertyTokensList = new LinkedList<String>(
          Arrays.asList(property_tokens));
      propertyTokensList.remove(0);
      List<VCardParam> params = VCardParam.fromByteArray(
          VCardGlobals.join(propertyTokensList, VCardGlobals.VCARD_SEPARATOR_TOKEN));

      // modify the parameters to be parsed properly when the whole Vcard
      // params list is asked one more time.
      Collections.replaceAll(params,
          new VCardParam("B", VCardParam.VCardParamGroup.Encoding),
          new VCardParam("BASE64", VCardParam.VCardParamGroup.Encoding));

      // Trailing empty fields are dropped by split, so a value list can be shorter than its field
      // enum, and get(ordinal) may be out of range.
      List<String> values = Arrays
          .asList(tokens[1].split(VCardGlobals.VCARD_SEPARATOR_TOKEN));

      // Check if the data has been encoded with quoted printable
      int index = params.indexOf(new VCardParam("QUOTED-PRINTABLE",
          VCardParam.VCardParamGroup.Encoding));
      if (index != -1) {
        // The parameter is removed because the values are stored decoded. toByteArray adds it back
        // for 2.1 when non-7bit chars are present.
        params.remove(index);

        // decode the whole values list
        int size = values.size();
        for (int i = 0; i < size; ++i) {
          // set is permitted on the fixed-size list from Arrays.asList.
          values.set(i, VCardGlobals.quotedPrintableDecode(values.get(i)));
        }
      }

      properties.add(new VCardProperty(name, values, params));
    }

    return properties;
  }

  /**
   * Custom method to initialize a VCardProperty with vcards address field methods. In this case it
   * will initializa a vcard property with the address field (ADR).
   * 
   * @param street Street number and name
   * @param locality City or village
   * @param region State or province
   * @param postal_code Zip code
   * @param country Country
   * @param post_office_box Post office box
   * @param ext_address Further extension of address (no restrictions on values)
   * @param params Parameters
   * @return The vcard property - extracted as ADR property of vcard.
   */
  public static VCardProperty createAddress(String street, String locality,
      String region, String postal_code, String country, String post_office_box,
      String ext_address, List<VCardParam> params) {
    // Each add inserts at its ordinal on a growing list. The adds must stay in ascending ordinal
    // order, or an index past the size throws IndexOutOfBoundsException.
    List<String> values = new ArrayList<String>();
    // Place each attribute in its nth index ...
    values.add(AddressFields.PostOfficeBox.ordinal(), post_office_box);
    values.add(AddressFields.ExtendedAddress.ordinal(), ext_address);
    values.add(AddressFields.Street.ordinal(), street);
    values.add(AddressFields.Locality.ordinal(), locality);
    values.add(AddressFields.Region.ordinal(), region);
    values.add(AddressFields.PostalCode.ordinal(), postal_code);
    values.add(AddressFields.Country.ordinal(), country);

    return new VCardProperty(VCARD_ADDRESS, values, params);
  }

  /**
   * Creates the birthday (BDAY) vcard property from a date.
   * 
   * @param date Date of the birthday
   * @param params Parameters
   * @return The vcard property - extracted as BDAY property of vcard.
   */
  public static VCardProperty createBirthday(Date date, List<VCardParam> params) {
    SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd");

    return new VCardProperty(VCARD_BIRTHDAY, sdf.format(date), params);
  }

  /**
   * Create the birthday VCard property. The @e timestamp parameters is epoch time and represents
   * miliseconds without taking leap seconds into consideration;
   * <p>
   * 
   * @param timestamp the epoch timestamp in milliseconds
   * @param params The list of parameters for that property.
   * @return the VCard property representing the BDAY property.
   */
  public static VCardProperty createBirthday(long timestamp, List<VCardParam> params) {
    Date date = new Date(timestamp);
    // This includes time and a numeric zone offset, formatted in the JVM default time zone.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    return new VCardProperty(VCARD_BIRTHDAY, sdf.format(date), params);
  }

  /**
   * Returns a new vCard property of geographic position.
   * <p>
   * Latitude value must range from -90.0 to +90.0 inclusive one decimal place. Longitude value
   * takes the same form and must range from -180.0 to +180.0.
   * <p>
   * 
   * @param latitude The latitude
   * @param longitude The longitude
   * @param params The extra params of the field.
   * @return A valid VCards property with the right values for representing geo position.
   */
  public static VCardProperty createGeographicPosition(String latitude,
      String longitude, List<VCardParam> params) {
    // Position matters: latitude at index 0, longitude at index 1, as in GeographicPositionFields.
    List<String> values = new ArrayList<String>();
    values.add(latitude);
    values.add(longitude);
    return new VCardProperty(VCARD_GEOGRAPHIC_POSITION, values, params);
  }

  /**
   * Creates a more reliable generic vcard name field.
   * 
   * @param firstname The name
   * @param lastname The last name
   * @param additional Additional names
   * @param prefix Honorific prefixes
   * @param suffix Honorific suffixes
   * @param params The extra parameters
   * @return the VCardProperty that represents a N - name record of the vcard
   */
  public static VCardProperty createName(String firstname, String lastname,
      String additional, String prefix, String suffix, List<VCardParam> params) {
    List<String> values = new ArrayList<String>();

    // The last name goes first to match NameFields, even though firstname is the first argument.
    values.add(lastname);
    values.add(firstname);
    values.add(additional);
    values.add(prefix);
    values.add(suffix);

    return new VCardProperty(VCARD_NAME, values, params);
  }

  /**
   * Creates an organization vcard property representing a row for organization. This method is
   * preffered because we have structured data.
   * <p>
   * 
   * @param name The organization name
   * @param levels Extra levels of organization.
   * @param params The extra parameters.
   * @return the VCardProperty that represents the organization row in the vcard.
   */
  public static VCardProperty createOrganization(String name, List<String> levels,
      List<VCardParam> params) {
    List<String> values = new ArrayList<String>();

    // A null name is omitted rather than kept as an empty slot, so the levels then start at index
    // 0.
    if (name != null) {
      values.add(name);
    }

    if (levels != null) {
      values.addAll(levels);
    }

    return new VCardProperty(VCARD_ORGANIZATION, values, params);
  }

  @Override
  public String toString() {
    return "\n  VCardProperty{" + "m_name=" + m_name + ", m_values=" + m_values
        + ", m_params=" + m_params + '}';
  }
}
