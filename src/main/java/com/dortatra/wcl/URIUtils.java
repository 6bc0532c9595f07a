/*
 * Compares and converts communication URIs (sip, sips, tel, sms, mms, call, smsplugin, mailto) by
 * looking up handlers keyed on scheme pairs. comparatorTable maps the two URIs' scheme strings, in
 * argument order, to a URIComparator, and compare falls back to plain string equality when no pair
 * is listed. conversionTable maps a source scheme string and a target URI.Schema to a URIConverter
 * that edits a URIBuilder in place. An instance turns a URI into a builder through its account URI
 * context, the private static convertURI picks the target (resolving SCHEMA_OTHER from the
 * username) and applies the converter, and the builder is then built into a new URI. Both tables
 * are filled once in the static initializer and only read afterwards, while the static settings
 * change only through their setters.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import com.dortatra.wcl.api.COMLibURICtx;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//CHECKSTYLE IGNORE JavadocPackage FOR NEXT 1 LINE
public class URIUtils {
  /**
   * Process-wide utils configuration (set from the engine's utils configuration event); the
   * instances read theirs from the account's URI context.
   */
  private static String sDefaultHost = "";
  /**
   * Both schemas start as tel, and the setters accept null, in which case the matching getter
   * returns null instead of a scheme string.
   */
  private static URI.Schema sInternationalSchema = URI.Schema.SCHEMA_TEL;
  private static URI.Schema sNationalSchema = URI.Schema.SCHEMA_TEL;
  private static boolean sEnforceTelURIInternational;

  /**
   * The URI schemas, as the static conversion takes them (see {@link URI.Schema}).
   */
  public enum Schema {
    /**
     * Constants must match URI.Schema name for name, because fromString and toURISchema convert by
     * name() and valueOf throws IllegalArgumentException for a name missing from the other enum.
     */
    SCHEMA_SIP,
    SCHEMA_SIPS,
    SCHEMA_TEL,
    SCHEMA_SMS,
    SCHEMA_MMS,
    SCHEMA_NAMEK,
    SCHEMA_CALL,
    SCHEMA_SMSPLUGIN,
    SCHEMA_MAILTO,
    SCHEMA_OTHER;

    /**
     * Parses through URI.Schema.fromString and maps the result to this enum by constant name.
     */
    public static Schema fromString(String str) {
      return valueOf(URI.Schema.fromString(str).name());
    }

    /**
     * Package-private bridge used by convertURI(URI, Schema) to reach the URI.Schema key that
     * conversionTable uses.
     */
    URI.Schema toURISchema() {
      return URI.Schema.valueOf(name());
    }
  }

  /**
   * Converts a URI in place to the target schema, with the URI context of the loaded account.
   */
  public static void convertURI(URI u, Schema targetSchema) {
    // Runs the conversion through the loaded account's URIUtils instance, which returns a newly
    // built URI, and hands that result to u.set so the caller's own object carries the converted
    // value.
    u.set(COMLibApp.uri().utils().convertURI(u, targetSchema.toURISchema()));
  }

  public static void setDefaultHost(String host) {
    sDefaultHost = host;
  }

  public static String getDefaultHost() {
    return sDefaultHost;
  }

  public static void setInternationalSchema(URI.Schema schema) {
    sInternationalSchema = schema;
  }

  /**
   * Returns asString() of the stored schema, or null after setInternationalSchema(null).
   */
  public static String getInternationalSchema() {
    return sInternationalSchema == null ? null : sInternationalSchema.asString();
  }

  public static void setNationalSchema(URI.Schema schema) {
    sNationalSchema = schema;
  }

  public static String getNationalSchema() {
    return sNationalSchema == null ? null : sNationalSchema.asString();
  }

  public static void setEnforceTelURIInternational(boolean enforce) {
    sEnforceTelURIInternational = enforce;
  }

  public static boolean isEnforceTelURIInternational() {
    return sEnforceTelURIInternational;
  }

  /**
   * Keys are ordered pairs of scheme strings, so (sip, tel) and (tel, sip) are separate entries
   * and each direction must be registered on its own.
   */
  private static final HashMap<Pair<String, String>, URIComparator> comparatorTable = new HashMap<Pair<String, String>, URIComparator>();

  /**
   * Handles sip and sips in any combination. Usernames must match first, and a side carrying
   * user=phone is retried with its toString(1) form. Phone URIs then compare by phone context, not
   * by host, whereas plain sip URIs also need exactly equal hosts (case-sensitive compareTo).
   */
  private static URIComparator CompareSIP2SIP = new URIComparator() {
    public boolean compare(URI u1, URI u2) {
      boolean result = false;

      // An absent phone-context or user parameter reads as "", so a URI without user=phone never
      // counts as a phone URI here.
      String phCtx1 = u1.getUsernameParameter("phone-context", "");
      String phCtx2 = u2.getUsernameParameter("phone-context", "");

      boolean isPhone1 = u1.getParameter("user", "").compareTo("phone") == 0;
      boolean isPhone2 = u2.getParameter("user", "").compareTo("phone") == 0;

      // && binds tighter than ||, so the retry with toString(1) is tried only when at least one
      // side is a phone URI and the plain username match failed.
      if (PhoneNumberUtils.sameAsWithCleanNumbers(u1.getUsername(), u2.getUsername(), phCtx1, phCtx2)
          || (isPhone1 || isPhone2)
          && PhoneNumberUtils.sameAsWithCleanNumbers(isPhone1 ? u1.toString(1) : u1.getUsername(),
              isPhone2 ? u2.toString(1) : u2.getUsername(), phCtx1, phCtx2)) {
        if (isPhone1 && isPhone2) {
          result = !PhoneNumberUtils.isInternationalNumber(u1.getUsername(), true)
              && (TextUtils.isEmpty(phCtx1) || u1.getHost().compareTo(phCtx1) == 0)
              && !PhoneNumberUtils.isInternationalNumber(u2.getUsername(), true)
              && (TextUtils.isEmpty(phCtx2) || u2.getHost().compareTo(phCtx2) == 0) ? true
              : comparePhoneContext(phCtx1, phCtx2);
        } else if (isPhone1 ? TextUtils.isEmpty(phCtx1) || PhoneNumberUtils.isValidNumber(phCtx1)
            || u2.getHost().compareTo(phCtx1) == 0 : isPhone2 ? TextUtils.isEmpty(phCtx2)
            || PhoneNumberUtils.isValidNumber(phCtx2) || u1.getHost().compareTo(phCtx2) == 0
            : u1.getHost().compareTo(u2.getHost()) == 0) {
          result = true;
        }
      }

      return result;
    }
  };
  /**
   * Expects u1 to be sip or sips and u2 to be tel, and only u1's user parameter is read. A tel
   * side has no host to compare, so its phone-context is checked against the sip host instead.
   */
  private static URIComparator CompareSIP2TEL = new URIComparator() {
    public boolean compare(URI u1, URI u2) {
      boolean result = false;

      String phCtx1 = u1.getUsernameParameter("phone-context", "");
      String phCtx2 = u2.getUsernameParameter("phone-context", "");
      boolean isPhone1 = u1.getParameter("user", "").compareTo("phone") == 0;

      if (PhoneNumberUtils.sameAsWithCleanNumbers(u1.getUsername(), u2.getUsername(), phCtx1, phCtx2)
          || (isPhone1
              && PhoneNumberUtils.sameAsWithCleanNumbers(
                  isPhone1 ? u1.toString(1) : u1.getUsername(),
                  isPhone1 ? u2.toString(1) : u2.getUsername(), phCtx1, phCtx2))) {
        // Plain sip user: the tel's phone-context must be empty, a number, or exactly equal to the
        // sip host.
        if (!isPhone1) {
          if (TextUtils.isEmpty(phCtx2) || PhoneNumberUtils.isValidNumber(phCtx2) || u1.getHost().compareTo(phCtx2) == 0) {
            result = true;
          }
        } else {
          // Phone sip user: a local (non-international) number whose context is empty or equals
          // its own host matches outright; otherwise the two contexts must be compatible.
          if (!PhoneNumberUtils.isInternationalNumber(u1.getUsername(), true)
              && (TextUtils.isEmpty(phCtx1) || u1.getHost().compareTo(phCtx1) == 0)) {
            result = true;
          } else if (comparePhoneContext(phCtx1, phCtx2)) {
            result = true;
          }
        }
      }

      return result;
    }
  };
  /**
   * Swaps the arguments so that the sip or sips URI is always first, as CompareSIP2TEL requires.
   */
  private static URIComparator CompareTEL2SIP = new URIComparator() {
    public boolean compare(URI u1, URI u2) {
      return CompareSIP2TEL.compare(u2, u1);
    }
  };
  /**
   * Needs both a number match (cleaned usernames or equal toString(1) forms) and compatible
   * contexts. For example, the same number with contexts a.com and b.com gives false.
   */
  private static URIComparator CompareTEL2TEL = new URIComparator() {
    public boolean compare(URI u1, URI u2) {
      String phCtx1 = u1.getUsernameParameter("phone-context", "");
      String phCtx2 = u2.getUsernameParameter("phone-context", "");
      return (PhoneNumberUtils.sameAsWithCleanNumbers(u1.getUsername(), u2.getUsername(), phCtx1, phCtx2)
          || u1.toString(1).equals(u2.toString(1))) && comparePhoneContext(phCtx1, phCtx2);
    }
  };
  /**
   * Ignores hosts and phone contexts entirely, passing empty contexts to the number comparison, so
   * only the user part decides for sms, mms, call and smsplugin pairings.
   */
  private static URIComparator CompareXMS = new URIComparator() {
    public boolean compare(URI u1, URI u2) {
      return PhoneNumberUtils.sameAsWithCleanNumbers(u1.getUsername(), u2.getUsername(), "", "")
          || u1.toString(1).equals(u2.toString(1));
    }
  };

  private static URIComparator CompareMAILTO = new URIComparator() {
    public boolean compare(URI u1, URI u2) {
      return u1.getUsername().equalsIgnoreCase(u2.getUsername()) && u1.getHost().equalsIgnoreCase(u2.getHost());
    }
  };

  /**
   * A pair with no entry means no conversion: the builder is left as it was, and makeValid is not
   * called.
   */
  private static HashMap<Pair<String, URI.Schema>, URIConverter> conversionTable = new HashMap<Pair<String, URI.Schema>, URIConverter>();
  /**
   * Only the scheme changes, so user, host, port and parameters carry over as they are.
   */
  private static URIConverter ConvertSIP2SIPS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sips";
    }
  };
  /**
   * Acts only when the username is a valid number; otherwise the URI stays sip. The host and the
   * user parameter are dropped, other parameters stay, and with international enforcement on the
   * number is rewritten using the account country code.
   */
  private static URIConverter ConvertSIP2TEL = new URIConverter() {
    public void convert(URIBuilder u) {
      if (PhoneNumberUtils.isValidNumber(u.username)) {
        u.scheme = "tel";
        u.host = "";
        if (u.config.getEnforceTelURIInternational()) {
          u.username = PhoneNumberUtils.toInternationalFormat(u.username, u.config.getCountryCode());
        }
        u.parameters.remove("user");
      }
    }
  };
  private static URIConverter ConvertSIPS2SIP = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sip";
    }
  };

  /**
   * Keeps only the username. The maps are replaced with new empty ones rather than cleared, so map
   * objects the builder held before are not modified. The sms and call converters below follow the
   * same pattern.
   */
  private static URIConverter ConvertSIPTEL2MMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "mms";
      u.alias = "";
      u.headers = new HashMap<>();
      u.host = "";
      u.parameters = new HashMap<>();
      u.password = "";
      u.port = 0;
      u.usernameParams = new HashMap<>();
    }
  };

  private static URIConverter ConvertSIPTEL2SMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sms";
      u.alias = "";
      u.headers = new HashMap<>();
      u.host = "";
      u.parameters = new HashMap<>();
      u.password = "";
      u.port = 0;
      u.usernameParams = new HashMap<>();
    }
  };

  private static URIConverter ConvertSIPTEL2CALL = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "call";
      u.alias = "";
      u.headers = new HashMap<>();
      u.host = "";
      u.parameters = new HashMap<>();
      u.password = "";
      u.port = 0;
      u.usernameParams = new HashMap<>();
    }
  };

  /**
   * Marks the result as a phone number with user=phone. A phone-context that is a number serves as
   * the prefix for international formatting when enforcement is on. A non-numeric context becomes
   * the host, and the account default host fills an empty host. For example,
   * tel:5551234;phone-context=example.com with enforcement off becomes sip with host example.com
   * and user=phone. The phone-context parameter itself is not removed.
   */
  private static URIConverter ConvertTEL2SIP = new URIConverter() {
    public void convert(URIBuilder u) {
      u.parameters.put("user", "phone");
      u.scheme = "sip";
      if (u.usernameParams.containsKey("phone-context")) {
        String phoneContext = u.usernameParams.get("phone-context");
        if (u.config.getEnforceTelURIInternational() && PhoneNumberUtils.isValidNumber(phoneContext)) {
          u.username = PhoneNumberUtils.toInternationalFormat(u.username, phoneContext);
        } else {
          if (u.config.getEnforceTelURIInternational()) {
            u.username = PhoneNumberUtils.toInternationalFormat(u.username, u.config.getCountryCode());
          }
          if (!PhoneNumberUtils.isValidNumber(phoneContext)) {
            u.host = phoneContext;
          }
        }
      }
      if (TextUtils.isEmpty(u.host)) {
        u.host = u.config.getDefaultHost();
      }
    }
  };

  /**
   * Reuses the full tel-to-sip conversion, including user=phone and the default host, and only
   * then switches the scheme to sips.
   */
  private static URIConverter ConvertTEL2SIPS = new URIConverter() {
    public void convert(URIBuilder u) {
      ConvertTEL2SIP.convert(u);
      u.scheme = "sips";
    }
  };

  /**
   * Works only when the username is a valid number; otherwise it logs a warning and leaves u
   * unchanged. A fresh builder holding just the username goes through the same table lookup for
   * sip and is passed to u.set, and the slot extra parameter is removed afterwards.
   */
  private static URIConverter ConvertXMS2SIP = new URIConverter() {
    public void convert(URIBuilder u) {
      if (!PhoneNumberUtils.isValidNumber(u.username)) {
        ReportManagerAPI.warn("URIUtils", "ConvertXMS2SIP: Not possible to convert - username = " + u.username);
      } else {
        URIBuilder tmp = new URIBuilder(u.config, u.username, "");
        convertURI(tmp, URI.Schema.SCHEMA_SIP);
        u.set(tmp);
        u.extraParameters.remove("slot");
      }
    }

  };

  /**
   * Same flow as ConvertXMS2SIP, with sips as the target of the nested conversion.
   */
  private static URIConverter ConvertXMS2SIPS = new URIConverter() {
    public void convert(URIBuilder u) {
      if (!PhoneNumberUtils.isValidNumber(u.username)) {
        ReportManagerAPI.warn("URIUtils", "convertXMS2SIPS: Not possible to convert - username = " + u.username);
      } else {
        URIBuilder tmp = new URIBuilder(u.config, u.username, "");
        convertURI(tmp, URI.Schema.SCHEMA_SIPS);
        u.set(tmp);
        u.extraParameters.remove("slot");
      }
    }

  };

  /**
   * Same flow as ConvertXMS2SIP, with tel as the target, so account settings such as international
   * enforcement apply through the nested lookup.
   */
  private static URIConverter ConvertXMS2TEL = new URIConverter() {
    public void convert(URIBuilder u) {
      if (!PhoneNumberUtils.isValidNumber(u.username)) {
        ReportManagerAPI.warn("URIUtils", "convertXMS2TEL: Not possible to convert - username = " + u.username);
      } else {
        URIBuilder tmp = new URIBuilder(u.config, u.username, "");
        convertURI(tmp, URI.Schema.SCHEMA_TEL);
        u.set(tmp);
        u.extraParameters.remove("slot");
      }
    }

  };

  /**
   * Registered only for sms sources; only the scheme changes.
   */
  private static URIConverter ConvertXMS2SMSPLUGIN = new URIConverter() {

    public void convert(URIBuilder u) {
      u.scheme = "smsplugin";
    }

  };

  /**
   * Scheme-only converters: this one and those below keep the username, host and all parameters,
   * and differ only in the scheme they write.
   */
  private static URIConverter ConvertSMSPLUGIN2SMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sms";
    }
  };

  private static URIConverter ConvertSMS2MMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "mms";
    }
  };

  private static URIConverter ConvertSMS2CALL = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "call";
    }
  };

  private static URIConverter ConvertMMS2SMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sms";
    }
  };

  private static URIConverter ConvertMMS2CALL = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "call";
    }
  };

  /**
   * The user and host parts are kept, so a mailto address becomes a sip address with the same
   * user@host.
   */
  private static URIConverter ConvertMAILTO2SIP = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sip";
    }
  };

  private static URIConverter ConvertMAILTO2SIPS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sips";
    }
  };

  private static URIConverter ConvertSIP2MAILTO = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "mailto";
    }
  };

  private static URIConverter ConvertCALL2SMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "sms";
    }
  };

  private static URIConverter ConvertCALL2MMS = new URIConverter() {
    public void convert(URIBuilder u) {
      u.scheme = "mms";
    }
  };

  /**
   * Letters only, anchored at both ends: "sip" passes, while "x-foo", "sip2" or "tel+" fail.
   */
  private static final Pattern SchemaValidationRegex = Pattern.compile("^[A-Za-z]+$");

  /**
   * Supplies the builders, and with them the account configuration (u.config), for every instance
   * conversion.
   */
  private COMLibURICtx mUriCtx;

  //CHECKSTYLE IGNORE LineLength FOR NEXT 1 LINE
  //CHECKSTYLE IGNORE StaticVariableNameCheck FOR NEXT 64 LINES
  static {
    // sips is compared with the same comparators as sip, so the secure flag alone never makes two
    // URIs differ.
    comparatorTable.put(new Pair<String, String>("sip", "sip"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sips", "sip"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sip", "sips"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sips", "sips"), CompareSIP2SIP);
    comparatorTable.put(new Pair<String, String>("sip", "tel"), CompareSIP2TEL);
    comparatorTable.put(new Pair<String, String>("sips", "tel"), CompareSIP2TEL);
    comparatorTable.put(new Pair<String, String>("tel", "sip"), CompareTEL2SIP);
    comparatorTable.put(new Pair<String, String>("tel", "sips"), CompareTEL2SIP);
    comparatorTable.put(new Pair<String, String>("tel", "tel"), CompareTEL2TEL);
    // The pairings listed below, between sms, mms, call or smsplugin and a number-capable scheme,
    // use CompareXMS. A pairing that is absent, such as mms with smsplugin, falls back to string
    // equality in compare.
    comparatorTable.put(new Pair<String, String>("sms", "tel"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "sip"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "sips"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "call"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("tel", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sip", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sips", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("call", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("smsplugin", "tel"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("smsplugin", "sip"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("smsplugin", "sips"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("smsplugin", "sms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("smsplugin", "smsplugin"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("tel", "smsplugin"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sip", "smsplugin"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sips", "smsplugin"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sms", "smsplugin"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "tel"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "sip"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "sips"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "call"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("mms", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("tel", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sip", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sips", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("call", "mms"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("call", "tel"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("call", "sip"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("call", "sips"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("call", "call"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("tel", "call"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sip", "call"), CompareXMS);
    comparatorTable.put(new Pair<String, String>("sips", "call"), CompareXMS);

    // mailto is paired only with itself, sip and sips, so mailto compared with tel uses plain
    // string equality.
    comparatorTable.put(new Pair<String, String>("mailto", "mailto"), CompareMAILTO);
    comparatorTable.put(new Pair<String, String>("mailto", "sip"), CompareMAILTO);
    comparatorTable.put(new Pair<String, String>("mailto", "sips"), CompareMAILTO);
    comparatorTable.put(new Pair<String, String>("sip", "mailto"), CompareMAILTO);
    comparatorTable.put(new Pair<String, String>("sips", "mailto"), CompareMAILTO);

    // Conversions are one-directional entries. A source and target combination that is not listed
    // here is ignored by convertURI.
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_TEL), ConvertSIP2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_TEL), ConvertSIP2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("tel", URI.Schema.SCHEMA_SIP), ConvertTEL2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("tel", URI.Schema.SCHEMA_SIPS), ConvertTEL2SIPS);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_TEL), ConvertSIP2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_SIPS), ConvertSIP2SIPS);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_SIP), ConvertSIPS2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("tel", URI.Schema.SCHEMA_SMS), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_SMS), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_SMS), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sms", URI.Schema.SCHEMA_TEL), ConvertXMS2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("sms", URI.Schema.SCHEMA_SIP), ConvertXMS2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("sms", URI.Schema.SCHEMA_SIPS), ConvertXMS2SIPS);
    // tel, sip and sips sources aimed at SCHEMA_SMSPLUGIN use the sms converter, so they come out
    // with the sms scheme.
    conversionTable.put(new Pair<String, URI.Schema>("tel", URI.Schema.SCHEMA_SMSPLUGIN), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_SMSPLUGIN), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_SMSPLUGIN), ConvertSIPTEL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sms", URI.Schema.SCHEMA_SMSPLUGIN), ConvertXMS2SMSPLUGIN);
    conversionTable.put(new Pair<String, URI.Schema>("smsplugin", URI.Schema.SCHEMA_TEL), ConvertXMS2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("smsplugin", URI.Schema.SCHEMA_SIP), ConvertXMS2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("smsplugin", URI.Schema.SCHEMA_SIPS), ConvertXMS2SIPS);
    conversionTable.put(new Pair<String, URI.Schema>("smsplugin", URI.Schema.SCHEMA_SMS), ConvertSMSPLUGIN2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("tel", URI.Schema.SCHEMA_MMS), ConvertSIPTEL2MMS);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_MMS), ConvertSIPTEL2MMS);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_MMS), ConvertSIPTEL2MMS);
    conversionTable.put(new Pair<String, URI.Schema>("mms", URI.Schema.SCHEMA_TEL), ConvertXMS2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("mms", URI.Schema.SCHEMA_SIP), ConvertXMS2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("mms", URI.Schema.SCHEMA_SIPS), ConvertXMS2SIPS);
    conversionTable.put(new Pair<String, URI.Schema>("tel", URI.Schema.SCHEMA_CALL), ConvertSIPTEL2CALL);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_CALL), ConvertSIPTEL2CALL);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_CALL), ConvertSIPTEL2CALL);
    conversionTable.put(new Pair<String, URI.Schema>("call", URI.Schema.SCHEMA_TEL), ConvertXMS2TEL);
    conversionTable.put(new Pair<String, URI.Schema>("call", URI.Schema.SCHEMA_SIP), ConvertXMS2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("call", URI.Schema.SCHEMA_SIPS), ConvertXMS2SIPS);
    conversionTable.put(new Pair<String, URI.Schema>("mms", URI.Schema.SCHEMA_SMS), ConvertMMS2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("call", URI.Schema.SCHEMA_SMS), ConvertCALL2SMS);
    conversionTable.put(new Pair<String, URI.Schema>("sms", URI.Schema.SCHEMA_MMS), ConvertSMS2MMS);
    conversionTable.put(new Pair<String, URI.Schema>("call", URI.Schema.SCHEMA_MMS), ConvertCALL2MMS);
    conversionTable.put(new Pair<String, URI.Schema>("sms", URI.Schema.SCHEMA_CALL), ConvertSMS2CALL);
    conversionTable.put(new Pair<String, URI.Schema>("mms", URI.Schema.SCHEMA_CALL), ConvertMMS2CALL);
    conversionTable.put(new Pair<String, URI.Schema>("mailto", URI.Schema.SCHEMA_SIP), ConvertMAILTO2SIP);
    conversionTable.put(new Pair<String, URI.Schema>("mailto", URI.Schema.SCHEMA_SIPS), ConvertMAILTO2SIPS);
    conversionTable.put(new Pair<String, URI.Schema>("sip", URI.Schema.SCHEMA_MAILTO), ConvertSIP2MAILTO);
    conversionTable.put(new Pair<String, URI.Schema>("sips", URI.Schema.SCHEMA_MAILTO), ConvertSIP2MAILTO);
  }

  // Converts a hex digit character to its numeric value (0 for anything else)
  private static char hexToInt(char input) {
    char output;
    if (input >= '0' && input <= '9') {
      output = (char) (input - '0');
    } else if (input >= 'a' && input <= 'z') {
      output = (char) (input - 'a' + 10);
    } else if (input >= 'A' && input <= 'Z') {
      output = (char) (input - 'A' + 10);
    } else {
      output = 0;
    }

    return output;
  }

  /**
   * Public method to compare two URIs
   * 
   * @return if it's the same URI
   */
  public static boolean compare(URI u1, URI u2) {
    // The same reference, including both null, is equal; exactly one null is unequal.
    boolean ret = false;

    if (u1 == u2) {
      ret = true;
    } else if (u1 != null && u2 != null) {
      // When both sides are international numbers, the getUsername(false) strings alone decide,
      // with no regard to scheme or host.
      if (u1.isPhoneNumberInternational() && u2.isPhoneNumberInternational()) {
        ret = u1.getUsername(false).equals(u2.getUsername(false));
      } else {
        // Look for a comparator for this pair of schemes
        final Pair<String, String> p = new Pair<String, String>(u1.getScheme(), u2.getScheme());

        if (comparatorTable.containsKey(p)) {
          final URIComparator uComp = comparatorTable.get(p);
          ret = uComp.compare(u1, u2);
        } else {
          // No comparator: fall back to plain string comparison
          ret = u1.toString().equals(u2.toString());
        }
      }
    }
    return ret;
  }

  /**
   * Check if the schema is valid
   * 
   * @param schema
   *          Schema part of the URI
   * @return true if the schema is non-empty and consists only of letters
   */
  public static boolean isValidSchema(String schema) {
    final boolean ret;
    // null and "" are rejected before the regex runs.
    if (TextUtils.isEmpty(schema)) {
      ret = false;
    } else {
      final Matcher matcher = SchemaValidationRegex.matcher(schema);
      ret = matcher.matches();
    }
    return ret;
  }

  /**
   * @return unescaped URI
   */
  public static String UnescapeUri(String uri) {
    // Each %XX becomes one char with that code, for example "%41" gives 'A' because (4 << 4) + 1 =
    // 65. Bytes are not combined into UTF-8 sequences, and other characters are copied as they
    // are.
    final StringBuilder b = new StringBuilder();
    final StringCharacterIterator it = new StringCharacterIterator(uri);
    for (; it.current() != CharacterIterator.DONE; it.next()) {
      final char c = it.current();
      if (c == '%') {
        // Both digits are read with it.next(), which also moves the iterator, so the loop's own
        // next() then moves past the second digit. A digit missing at the end reads as DONE, which
        // decodes as 0, so "a%4" gives "a@" (4 << 4 = 64).
        final char c1 = hexToInt(it.next());
        final char c2 = hexToInt(it.next());
        final char res = (char) ((c1 << 4) + c2);
        b.append(res);
      } else {
        b.append(c);
      }
    }
    return b.toString();
  }

  private static void convertURI(URIBuilder u, URI.Schema targetSchema) {
    // SCHEMA_OTHER means choose the target automatically. sip, sips, tel and namek sources are
    // kept as they are. Other sources go to the account's international or national schema when
    // the username is a valid number, and to sip otherwise.
    boolean enforceSchema = true;
    URI.Schema s = targetSchema;
    if (s == URI.Schema.SCHEMA_OTHER) {
      switch (URI.Schema.fromString(u.scheme)) {
        case SCHEMA_SIP:
        case SCHEMA_SIPS:
        case SCHEMA_TEL:
        case SCHEMA_NAMEK:
          enforceSchema = false;
          break;
        default:
          // For example, sms with username +4912345 is valid and international, so if the
          // account's international schema is tel, the lookup key becomes (sms, SCHEMA_TEL) and
          // ConvertXMS2TEL runs.
          if (PhoneNumberUtils.isValidNumber(u.username)) {
            if (PhoneNumberUtils.isInternationalNumber(u.username)) {
              s = u.config.getInternationalSchema();
            } else {
              s = u.config.getNationalSchema();
            }
          } else {
            s = URI.Schema.SCHEMA_SIP;
          }
          break;
      }
    }

    if (enforceSchema) {
      // A null schema from the account config still forms a valid key; since no entry has a null
      // target, nothing is converted.
      final Pair<String, URI.Schema> p = new Pair<String, URI.Schema>(u.scheme, s);
      if (conversionTable.containsKey(p)) {
        final URIConverter uConv = conversionTable.get(p);
        uConv.convert(u);
        // Runs only after a converter has edited the builder, never for unlisted pairs.
        u.makeValid();

      }
    }
  }

  // Phone contexts match when either is empty or a number, or when they are equal
  private static boolean comparePhoneContext(String phCtx1, String phCtx2) {
    return (TextUtils.isEmpty(phCtx1) || TextUtils.isEmpty(phCtx2) || PhoneNumberUtils.isValidNumber(phCtx1)
        || PhoneNumberUtils.isValidNumber(phCtx2) || phCtx1.compareTo(phCtx2) == 0);
  }

  private interface URIComparator {
    boolean compare(URI u1, URI u2);
  }

  /**
   * Implementations edit the builder they are given rather than returning a new one.
   */
  private interface URIConverter {
    void convert(URIBuilder uriBuilder);
  }

  /**
   * Serves as a HashMap key. The fields are public and mutable, and changing one after put would
   * leave the entry under its old hash, where lookups miss it.
   */
  private static class Pair<F, S> {
    public F first;
    public S second;

    public Pair(F f, S s) {
      first = f;
      second = s;
    }

    /**
     * Matches another Pair of any type parameters when both fields are equal or both are null.
     * Both fields are checked even after one mismatch, and the result stays false.
     */
    public boolean equals(Object obj) {
      boolean ret = true;
      if (this == obj) {
        // nothing to do
      } else if (obj == null) {
        ret = false;
      } else if (!(obj instanceof Pair<?, ?>)) {
        ret = false;
      } else {
        final Pair<?, ?> other = (Pair<?, ?>) obj;
        if (first == null) {
          if (other.first != null) {
            ret = false;
          }
        } else if (!first.equals(other.first)) {
          ret = false;
        }
        if (second == null) {
          if (other.second != null) {
            ret = false;
          }
        } else if (!second.equals(other.second)) {
          ret = false;
        }
      }
      return ret;
    }

    /**
     * Computes 31 * (31 + h(first)) + h(second), with null fields counting as 0, which agrees with
     * equals.
     */
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((first == null) ? 0 : first.hashCode());
      result = prime * result + ((second == null) ? 0 : second.hashCode());
      return result;
    }
  }

  /**
   * Public constructor
   *
   * @param uriCtx
   *          COMLib URI context
   */
  public URIUtils(COMLibURICtx uriCtx) {
    // The context is kept for the instance's lifetime, so its configuration governs every
    // conversion this instance performs.
    mUriCtx = uriCtx;
  }

  /**
   * Convert an URI to a similar one changing its schema. The schema used for that will be default schemas for Internationals and Nationals
   *
   * @param u
   *          URI to convert
   *
   * @return converted URI
   */
  public URI convertURI(URI u) {
    // SCHEMA_OTHER makes the static converter choose the target from the URI itself, as described
    // in the private convertURI.
    return convertURI(u, URI.Schema.SCHEMA_OTHER);
  }

  /**
   * Convert an URI to a similar one changing its schema to the given target schema
   *
   * @param u
   *          URI to convert
   *
   * @param targetSchema
   *          schema to convert to
   *
   * @return converted URI
   */
  public URI convertURI(URI u, URI.Schema targetSchema) {
    // The builder comes from the account context, so converters see that account's country code,
    // default host and schema settings through u.config.
    URI.Builder builder = mUriCtx.builder(u);

    convertURI(builder.getURIBuilder(), targetSchema);

    // Builds the result whether or not a conversion applied, so an unlisted pair returns a URI
    // built from the unchanged builder.
    return builder.build();
  }

}
