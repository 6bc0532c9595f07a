package com.dortatra.wcl;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Available operations over a phone number.
 * See the method signatures for the structure of phone numbers required for the various methods (E164 format or others).
 */
@SuppressWarnings("JniMissingFunction")
public final class PhoneNumberUtils
{
	// Default short code pattern
	private static final String SHORTCODE_REGEX_DEFAULT = "^[\\+\\d\\*\\#]{0,7}$";
	/**
	 * This flag and the prefix lists and short code pattern below are static. The setters
	 * therefore change the behaviour for every caller and every instance.
	 */
	private static boolean allowCountryCodeDup = true;

	/**
	 * matches() requires the whole input to match, so the ^ and $ around the alternatives do not
	 * change the result. For example, "*100#" matches.
	 */
	private static final Pattern ussdRegex =
		Pattern.compile("^(\\*.+\\#)|(\\#.+\\#)|(\\*\\#.+\\#)|(\\*\\*.+\\#)|(\\#\\#.+\\#)$");

	/**
	 * The default allows 0 to 7 characters from '+', digits, '*' and '#'. isShortCode rejects
	 * empty input after trimming, so in practice 1 to 7 characters count.
	 */
	private static Pattern shortCodeRegex = Pattern.compile(SHORTCODE_REGEX_DEFAULT);

	private final String mDefaultCountryCode;

	/**
	 * Country code of the process-wide utils configuration (set from the engine's utils
	 * configuration event); the instances carry their own.
	 */
	private static String sDefaultCountryCode = "";

	public static void setDefaultCountryCode(String countryCode)
	{
		sDefaultCountryCode = countryCode == null ? "" : countryCode;
	}

	public static String getDefaultCountryCode()
	{
		return sDefaultCountryCode;
	}

	private static final Pattern validationRegex =
		Pattern.compile("^[\\#\\d\\*\\s\\xA0\\(\\)]*\\+?\\d*?[\\d\\-\\s\\xA0\\(\\)]*\\d[\\d\\-\\s\\xA0\\(\\)]*[\\#\\*]*$");

	/**
	 * These are the only non-digits that normalizeNumber keeps besides '+'. containsNonDigit looks
	 * for them.
	 */
	private static String ValidNonDigits = "*#";

	private static List<String> internationalDialingPrefixes = new ArrayList<String>()
	{{
		 add("00");
	 }};
	private static List<String> internationalReplaceByCountryCode = new ArrayList<String>()
	{{
		add("0");
	}};

	/**
	 * Sets the regular expression pattern to determine whether the number uses shortcode.
	 * Default is 0 to 7 digits
	 * The regular expression pattern tested is supposed to be valid.
	 * A regular expression evaluating to the empty string (or NULL) will reset the regular expression to the default value.
	 * @param regex the regular expression.
	 */
	public static void setShortCodeRegex(String regex)
	{
		if(TextUtils.isEmpty(regex))
		{
			// An invalid regex makes Pattern.compile throw PatternSyntaxException before the
			// assignment, so the previous pattern stays in effect.
			shortCodeRegex = Pattern.compile(SHORTCODE_REGEX_DEFAULT);
		}
		else
		{
			shortCodeRegex = Pattern.compile(regex);
		}
	}

	/**
	 * Defines a list of international dialing prefixes.
	 * These prefixes determine whether a number is an international number.
	 * If the phone number begins with any of these prefixes, it will be considered international.
	 * The prefix is also removed from the number and the number gets a preceding '+'.
	 * If the given list is empty, "00" is added to it. Default is "00".
	 * @param prefixes list of international dialing prefixes
	 */
	public static void setInternationalDialingPrefixes(List <String> prefixes)
	{
		// The caller's list is stored by reference, and an empty list has "00" added to it. The
		// list must therefore be non-null and mutable, and later changes the caller makes to it
		// take effect here.
		internationalDialingPrefixes = prefixes;

		if(internationalDialingPrefixes.isEmpty())
		{
			internationalDialingPrefixes.add("00");
		}
	}

	/**
	 * Defines a list of prefixes to be substituted by the country code.
	 * If a number begins with any of the prefixes in the list, the prefix is replaced by the country code.
	 * The list can be empty, in which case no substitution will happen.
	 * Default is "0".
	 * @param prefixes list of prefixes to be substituted by the current default country code
	 */
	public static void setInternationalReplaceByCountryCode(List <String> prefixes)
	{
		// Stored by reference. An empty list disables replacement, but toInternationalFormat
		// iterates it, so it must not be null.
		internationalReplaceByCountryCode = prefixes;
	}

	/**
	 * Allow or deny the duplication of country codes. <p>
	 * Applies to local numbers that do not begin with any of the prefixes replaced by the country code.<br>
	 * f.e. country code: 43 ; phone number to correct: 431234567	becomes: +43431234567  (duplication allowed)<br>
	 * f.e. country code: 43 ; phone number to correct: 431234567	becomes: +431234567    (duplication NOT allowed)<br>
	 * Default is: allowed.
	 * @param dup true to allow duplicates on the country code
	 */
	public static void setAllowCountryCodeDup(boolean dup)
	{
		allowCountryCodeDup = dup;
	}

	/**
	 * Determines if a phone number is international or not. <br>
	 * The method will only return true if the number begins with a '+' sign.
	 * If this is not the case, it will return false.
	 * (f.e. "+49 (0) 177 1234567" will be seen as international number)
	 * @param number the phone number
	 * @param skipNumberValidation true to skip the phone number validation
	 */
	public static boolean isInternationalNumber(String number, boolean skipNumberValidation)
	{
		// The empty check comes before charAt(0) to avoid an index exception on "". The native
		// validation runs last, so skipNumberValidation really avoids that call.
		return (!TextUtils.isEmpty(number)) &&
			(number.charAt(0) == '+') &&
			(skipNumberValidation || isValidNumber(number));
	}

	/**
	 * Wrapper method for isInternationalNumber(String, boolean)
	 * @param number the phone number
	 */
	public static boolean isInternationalNumber(String number)
	{
		return isInternationalNumber(number, false);
	}

	/**
	 * Determines if a number is a USSD code or not.
	 * E.g.: *1# <br>
	 * The regular expression applied is: <br>
	 * "^(\\*.+\\#)|(\\#.+\\#)|(\\*\\#.+\\#)|(\\*\\*.+\\#)|(\\#\\#.+\\#)$" </br>
	 * The number is checked after trimming leading and trailing whitespace.
	 * @param number the phone number
	 * @return true if the number is a USSD code
	 */
	public static boolean isUSSD(String number)
	{
		String nr = (number != null) ? number.trim() : null;

		if(nr == null || nr.isEmpty())
		{
			// Incomplete
			return false;
		}

		Matcher matcher = ussdRegex.matcher(nr);
		return matcher.matches();
	}

	/**
	 * Determines if a number is a shortcode or not.
	 * By default a number made of at most 7 digits, '+', '*' and '#'
	 * is considered a shortcode.
	 * Examples for shortcode:	"*1234#" <br>
	 *							"#09" <br>
	 * @param number the phone number
	 * @return true if the number is a shortcode
	 */
	public static boolean isShortCode(String number)
	{
		String nr = (number != null) ? number.trim() : null;

		if(nr == null || nr.isEmpty())
		{
			// Got a empty number
			return false;
		}

		Matcher matcher = shortCodeRegex.matcher(nr);
		return matcher.matches();
	}

	/**
	 * Converts a phone number to a normalized form.
	 * @param number the phone number
	 * @return the converted phone number, or the original one if the input number is NULL or invalid
	 */
	public static String normalizeNumber(String number)
	{
		// A null or invalid number is returned exactly as given.
		if(isValidNumber(number))
		{
			StringBuilder builder = new StringBuilder(number.length());
			for (char c : number.toCharArray())
			{
				// Keeps only digits, '+', '*' and '#'. For example, "+49 (0) 177 1234567" becomes
				// "+4901771234567"; the digit in "(0)" is kept.
				if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#')
				{
					builder.append(c);
				}
			}
			number = builder.toString();

			// Numbers containing '*' or '#' keep their dialing prefix. Otherwise the first
			// matching prefix in list order is replaced by '+': "0049171" becomes "+49171".
			if(!containsNonDigit(number))
			{
				for (String prefix : internationalDialingPrefixes)
				{
					if(number.startsWith(prefix))
					{
						// matched prefix to be removed
						number = '+' + number.substring(prefix.length());
						break;
					}
				}
			}
		}
		return number;
	}

	/**
	 * Performs a very basic comparison of phone numbers to check if they are the same.
	 *
	 * E.g. "123456" will be same as -> "1 23-456"
	 *
	 * @param number1 the phone number 1
	 * @param number2 the phone number 2
	 * @return true or false whether the two numbers referenced the same number
	 */
	public static boolean sameAs(String number1, String number2)
	{
		// With empty country codes, local numbers are not prefixed, so only the cleaned digits are
		// compared. For example, "123456" and "1 23-456" both become "123456".
		return sameAs(number1, number2, "", "");
	}

	/**
	 * More advanced version - this method checks if numbers are same by taking into account country code.
	 * @see #toComparisonFormat(String, String)
	 * @see #sameAs(String, String)
	 * @param number1   the phone number 1
	 * @param number2   the phone number 2
	 * @param country_code the country code to use for number 1 in case it is in local format
	 * @return true or false whether the two numbers referenced the same number
	 */
	public static boolean sameAs(String number1, String number2, String country_code)
	{
		return sameAs(number1, number2, country_code, "");
	}

	/**
	 * More advanced version - this method checks if numbers are same by taking into account country code.
	 * @see #toComparisonFormat(String, String)
	 * @see #sameAs(String, String)
	 * @param number1   the phone number 1
	 * @param number2   the phone number 2
	 * @param country_code_1 the country code to use for number 1 in case it is in local format
	 * @param country_code_2 the country code to use for number 2 in case it is in local format
	 * @return true or false whether the two numbers referenced the same number
	 */
	public static boolean sameAs(String number1, String number2, String country_code_1, String country_code_2)
	{
		// Sanitize both numbers and compare them
		String comparison1 = PhoneNumberUtils.toComparisonFormat(number1, country_code_1);
		return comparison1 != null && comparison1.equals(
		           PhoneNumberUtils.toComparisonFormat(number2, country_code_2));
	}

	/**
	 * More advanced version - this method checks if numbers are same by taking into account country code.
	 * The difference to the sameAs() method is here that the phoneNumber is assumed to be in a clean format already.
	 * @see #sameAs(String, String)
	 * @param number1   the phone number 1
	 * @param number2   the phone number 2
	 * @param country_code_1 the country code to use for number 1 in case it is in local format
	 * @param country_code_2 the country code to use for number 2 in case it is in local format
	 * @return true or false whether the two numbers referenced the same number
	 */
	static boolean sameAsWithCleanNumbers(String number1, String number2, String country_code_1, String country_code_2)
	{
		// Only compare numbers in international format, so we avoid comparison issues with local networking numbers
		return PhoneNumberUtils.toInternationalFormat(number1, country_code_1).compareTo(
		           PhoneNumberUtils.toInternationalFormat(number2, country_code_2)
		       ) == 0;
	}

	/**
	 * Wrapper method for toInternationalFormat(String, String, boolean).
	 * Short codes are not converted.
	 * @see #toInternationalFormat(String, String, boolean)
	 * @param phoneNumber the number to be converted
	 * @param country_code the country code to use for conversion or leave empty to avoid needing to provide a country code
	 * @return the converted phone number
	 */
	public static String toInternationalFormat(String phoneNumber, String country_code)
	{
		return toInternationalFormat(phoneNumber, country_code, false);
	}

	/**
	 * Attempts to return a "clean" version of phone number.
	 * After normalization, trailing non-digit characters are removed and only the
	 * final run of digits and '+' is kept. USSD codes are returned normalized only.
	 * It does not convert or adapt the phone number, just sanitizes.
	 * @param phoneNumber the phone number
	 * @return the sanitized phone number, or the original one if the input number is NULL or invalid
	 */
	public static String toCleanFormat(String phoneNumber)
	{
		if(!isValidNumber(phoneNumber))
		{
			// Got a invalid number
			return phoneNumber;
		}

		String nr = normalizeNumber(phoneNumber);

		// The USSD check runs before the trailing junk is stripped, because the closing '#'
		// belongs to the code.
		if (isUSSD(nr))
		{
			// It is an USSD number
			return nr;
		}

		// Remove any junk characters at the end
		while (!nr.isEmpty() && !Character.isDigit(nr.charAt(nr.length() - 1)))
		{
			// Only '+', '*' and '#' can remain after normalization, so this removes those from the
			// end, e.g. "12#" becomes "12".
			nr = nr.substring(0, nr.length() - 1);
		}

		// Find the index of the first digit in backward direction
		int idx;
		// Scans back over digits and '+' and stops at the first '*' or '#'. For "*31#0171234" the
		// loop stops at index 3, and the result is "0171234".
		for (idx = nr.length() - 1; idx >= 0; --idx)
		{
			if (!(Character.isDigit(nr.charAt(idx)) || nr.charAt(idx) == '+'))
			{
				break;
			}
		}

		// If the whole string qualifies, idx ends at -1 and becomes 0 here, so the string is kept
		// whole.
		idx++;
		if (idx > 0)
		{
			nr = nr.substring(idx);
		}

		return nr;
	}
	// This overload is used for comparison of two numbers without a country code
	public static String toComparisonFormat(String phoneNumber)
	{
		// A null country code makes toInternationalFormat return local numbers unprefixed.
		return toComparisonFormat(phoneNumber, null);
	}
	/**
	 * Returns a unique representation of the phone number for comparison operations
	 * so that two numbers representing the same destination will produce the same clean formatted output.
	 * Assumes the phoneNumber is the input which users can enter.
	 * toCleanFormat is done internally for getting the actual properly formatted comparison number.
	 *
	 * E.g. for "1 23-45 6" that would be "123456"
	 *
	 * @param phoneNumber the phone number to be converted into a valid comparison format
	 * @param country_code the country code to be used in case the number is in local networking format
	 * @return             the converted phone number, or the original one if the input number is NULL or invalid
	 */
	public static String toComparisonFormat(String phoneNumber, String country_code)
	{
		// Cleaning first removes leading service codes such as "*31#", so the conversion below
		// sees only the final run of digits.
		return toInternationalFormat(PhoneNumberUtils.toCleanFormat(phoneNumber), country_code);
	}

	/**
	 * Returns a phone number in non-local international format.
	 *
	 * @param phoneNumber   the phone number to be converted
	 * @param country_code the country code to use for conversion
	 * @param force         true to convert short codes too, otherwise short codes are returned unchanged
	 * @return              the converted phone number, or the original one if the input number is NULL or invalid
	 */
	public static String toInternationalFormat(String phoneNumber, String country_code, boolean force)
	{
		if(!isValidNumber(phoneNumber))
		{
			// Got a invalid number
			return phoneNumber;
		}

		// normalizeNumber has already turned an international dialing prefix into '+'. With the
		// defaults, "0043664..." becomes "+43664..." and returns at the '+' check below, before
		// the "0" replacement can apply.
		String nr = normalizeNumber(phoneNumber);

		/*
		 *	First some early returns.
		 */

		if (TextUtils.isEmpty(nr) || (nr.charAt(0) == '+'))
		{
			// Returns the already '+' prefixed or to be formatted phone number
			return nr;
		}

		// Numbers with '*' or '#' are never given a country code, even when force is set.
		if (containsNonDigit(nr))
		{
			// Contains '*' or '#' - returned unchanged
			return nr;
		}

		// Check short codes
		if (!force)
		{
			// The short code check runs before the country code check, so short codes stay
			// unchanged even when a valid country code is given. The number is not trimmed here.
			Matcher matcher = shortCodeRegex.matcher(nr);
			if (matcher.matches())
			{
				return nr;
			}
		}

		// The country code itself must pass the native validation. If it is empty or fails, the
		// number is returned only normalized.
		if (TextUtils.isEmpty(country_code) || isValidNumber(country_code) == false)
		{
			// Do not know the country code - return just the current number
			return nr;
		}

		/*
		 * Parsing and fixing the number
		 */

		for (String prefix : internationalReplaceByCountryCode)
		{
			// The first matching prefix in list order wins. With country code "43" and the default
			// "0", "06641234567" becomes "+436641234567".
			if (nr.startsWith(prefix))
			{
				// matched prefix to be replaced by the country code
				String nr_fixed = nr.substring(prefix.length());
				nr = '+' + country_code + nr_fixed;
				return nr;
			}
		}

		// No prefix matched - try to add the country code

		if (!allowCountryCodeDup && nr.startsWith(country_code))
		{
			// Number has already the country code
			// only adding the missing '+' in front
			nr = '+' + nr;
			return nr;
		}

		// OK, add the country code
		nr = '+' + country_code + nr;
		// Reached when no prefix matched. When duplicates are disallowed, a number already
		// starting with the country code only gets a '+': "431234567" becomes "+431234567".
		// Otherwise the code is always added: "431234567" becomes "+43431234567".
		return nr;
	}

	/**
	 * Checks whether the phone number contains any of the valid non-digit characters ('*' or '#').
	 * @param n the phone number
	 * @return true if at least one of these characters is found
	 */
	private static boolean containsNonDigit(String n)
	{
		boolean containsNonDigit = false;
		// Stops at the first '*' or '#' found. An empty string gives false.
		for (char c : ValidNonDigits.toCharArray())
		{
			if (n.indexOf(c) != -1)
			{
				containsNonDigit = true;
				break;
			}
		}
		return containsNonDigit;
	}

	// #####################################################################################################
	//                                          Instance part
	// #####################################################################################################

	public PhoneNumberUtils(String defaultCountryCode)
	{
		// null and "" both become "". With an empty default, local numbers are not converted, and
		// isForeignNumber never returns true because startsWith("", 1) always holds.
		if (TextUtils.isEmpty(defaultCountryCode))
		{
			mDefaultCountryCode = "";
		}
		else
		{
			mDefaultCountryCode = defaultCountryCode;
		}
	}

	/**
	 * Checks if a phone number is for a foreign country.
	 * @param number    the phone number to be checked
	 * @return true or false whether the phone numer is a foreign number or not
	 */
	public boolean isForeignNumber(String number)
	{
		// Normalizing first turns "0049..." into "+49...", so numbers written with a dialing
		// prefix also count as international.
		number = normalizeNumber(number);
		if (isInternationalNumber(number) == true)
		{
			// Offset 1 skips the '+'. This is a plain prefix test: with default "49", "+4930..."
			// is not foreign and "+4330..." is foreign.
			return !number.startsWith(mDefaultCountryCode, 1);
		}
		return false;
	}

	/**
	 * Wrapper method for toInternationalFormat(String, String, boolean).
	 * Short codes are not converted.
	 * @see #toInternationalFormat(String, String, boolean)
	 * @param number the number to be converted
	 * @return       the converted phone number, or the original one if the input number is NULL or invalid
	 */
	public String toInternationalFormat(String number)
	{
		// Uses the country code fixed at construction, which is "" when none was given.
		return toInternationalFormat(number, mDefaultCountryCode, false);
	}

	/**
	 * Wrapper method for toInternationalFormat(String, String, boolean).
	 * @see #toInternationalFormat(String, String, boolean)
	 * @param number the number to be converted
	 * @param force true to convert short codes to international numbers too
	 * @return       the converted phone number, or the original one if the input number is NULL or invalid
	 */
	public String toInternationalFormat(String number, boolean force)
	{
		return toInternationalFormat(number, mDefaultCountryCode, force);
	}

	/**
	 * Returns a phone number with any formatting and non printable characters removed.
	 * @param number the phone number to be cleaned
	 * @return The clean phone number
	 */
	public static native String cleanNumber(String number);

	/**
	 * Checks whether a phone number is valid.
	 *
	 * @param number the phone number to be checked
	 */
	public static native boolean isValidNumber(String number);

}
