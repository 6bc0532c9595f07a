/*
 * Decides whether numbers can be called or texted, detects voicemail and SIP addresses, normalizes
 * numbers to E.164 and classifies them as mobile or not, using Android's PhoneNumberUtils and
 * libphonenumber over process-wide static state. Formatting and landline checks first consult the
 * shared PHONE_NUMBER_CACHE and fill it on a miss. The country ISO they need comes from
 * getCountryIso, which caches one value per call direction and falls back from the reflective
 * country detector to the network country. A landline check that would block can instead run on a
 * background checker thread, deduplicated by number, country and direction, which reports through
 * an EmptyOrLandlineReceiver.
 */
package com.ixvoza.callplus.utils.phone;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog.Calls;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.callplus.utils.StringUtils;
import com.ixvoza.callplus.utils.strings.RegexUtils;

import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Almost everything is static; INSTANCE exists for the instance methods canSendSmsTo,
 * isVoicemailNumber and isSipNumber, and isUnknownNumberThatCanBeLookedUp calls through it.
 */
public class PhoneNumberUtilsWrapper {

    public static final String COUNTRY_ISO = "countryiso";

    /**
     * Call log column name for the presentation field, set by the static block below; it is null
     * below KitKat.
     */
    public static String NUMBER_PRESENTATION;

    /**
     * Matches any character other than lowercase letters, digits, plus, hash, star, comma and
     * semicolon, so cleanNumber deletes each match: "(555) 123-45;99" becomes "55512345;99".
     * Uppercase letters are removed too.
     */
    private static final String CLEAN_NUMBER_REGEX = "[^a-z0-9\\+#\\*\\,;]";

    private static final String LOGTAG = PhoneNumberUtilsWrapper.class.getName();

    public static final PhoneNumberUtilsWrapper INSTANCE = new PhoneNumberUtilsWrapper();

    /**
     * Reflective handles for the hidden country detector and its result, resolved lazily by
     * getCountryDetector and getCurrentCountryIsoByDetector and reused across calls under the
     * class lock.
     */
    private static Method COUNTRY_GET_COUNTRY_ISO;

    private static Object COUNTRY_DETECTOR = null;

    private static Method COUNTRY_DETECTOR_DETECT;

    /**
     * Last voicemail number read from TelephonyManager, guarded by VOICEMAIL_NUMBER_LOCK and
     * refreshed only after LAST_CHECK_VOICEMAIL_NUMBER_EXPIRATION timing units have passed; set to
     * null when the read throws a SecurityException.
     */
    private static String VOICEMAIL_NUMBER = null;

    private static final long LAST_CHECK_VOICEMAIL_NUMBER_EXPIRATION = 30000;

    private static long LAST_CHECK_VOICEMAIL_NUMBER = 0;

    private static final Object VOICEMAIL_NUMBER_LOCK = new Object();

    private static final PhoneNumberCache PHONE_NUMBER_CACHE = new PhoneNumberCache();

    /**
     * Background landline checks in flight, keyed by number, passed country ISO and direction, so
     * concurrent requests for one key start a single thread; the map's monitor also serializes
     * receiver callbacks.
     */
    private static final HashMap<EmptyOrLandlineCheckerKey, EmptyOrLandlineCheckerThread> sEmptyOrLandlineCheckers = new HashMap<EmptyOrLandlineCheckerKey, EmptyOrLandlineCheckerThread>();

    /**
     * Cached country iso, expiring after 10 seconds
     */
    private static final CountryIsoCache sCountryIsoCache = new CountryIsoCache(10000);

    /**
     * Hit and miss counters that are only reported in the getCountryIso performance log.
     */
    private static long sCountryIsoCacheHit = 0;

    private static long sCountryIsoCacheMiss = 0;

    /**
     * List of unknown numbers based on com.android.internal.telephony.CallerInfo
     */
    private static final Set<String> LEGACY_UNKNOWN_NUMBERS = new HashSet<String>();
    static {
        // Compared as exact strings in isLegacyUnknownNumbers, so " -1" or "+1" does not match.
        LEGACY_UNKNOWN_NUMBERS.add("-1"); // CallerInfo.UNKNOWN_NUMBER
        LEGACY_UNKNOWN_NUMBERS.add("-2"); // CallerInfo.PRIVATE_NUMBER
        LEGACY_UNKNOWN_NUMBERS.add("-3"); // CallerInfo.PAYPHONE_NUMBER
    }

    static {
        // Calls.NUMBER_PRESENTATION exists only from KitKat, so it is read through a @TargetApi
        // helper only when the runtime level allows it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            NUMBER_PRESENTATION = getNumberPresentationNew();
        } 
        else {
            NUMBER_PRESENTATION = null;
        }

    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String getNumberPresentationNew() {
        return Calls.NUMBER_PRESENTATION;
    }
    
    /**
     * Determines if a number is capable of receiving an outgoing call
     * @param number the remote party identification
     * @return if it is possible to place a call
     */
    public static boolean canPlaceCallsTo(String number, int presentation) {
        // The comparison is strictly greater, so presentation is honoured only above KitKat; on
        // KitKat and earlier only the number text is checked and presentation is ignored.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            return canPlaceCallsToKK(number, presentation);
        }
        else {
            return canPlaceCallsToOld(number);
        }
    }

    /**
     * Rejects null or empty text and the legacy markers; for example "-2" yields false and "555"
     * yields true.
     */
    public static boolean canPlaceCallsToOld(CharSequence number) {
        return !TextUtils.isEmpty(number) && !isLegacyUnknownNumbers(number);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean canPlaceCallsToKK(CharSequence number, int presentationMode) {
        // Requires PRESENTATION_ALLOWED, so a restricted call that still carries a real number
        // returns false.
        return presentationMode == Calls.PRESENTATION_ALLOWED && canPlaceCallsToOld(number);
    }
    
    /**
     * A number can receive SMS only if it is callable, is not the device voicemail number and is
     * not a SIP-style address containing '@' or "%40".
     */
    public boolean canSendSmsTo(Context context, String remoteParty, int presentationMode) {
        return canPlaceCallsTo(remoteParty, presentationMode)
                && !isVoicemailNumber(context, remoteParty)
                && !isSipNumber(remoteParty);
    }

    /**
     * Reads the voicemail number under the lock, querying TelephonyManager again only once the
     * expiration window has passed, then compares outside the lock against the dialable network
     * portion of destination. A SecurityException, or a cached null inside the window, yields
     * false.
     */
    public boolean isVoicemailNumber(Context context, String destination) {
        boolean voiceMailLookup = false;
        String voicemailNumber;
        synchronized (VOICEMAIL_NUMBER_LOCK) {
            
            // Can be an expensive and slow read
            if (PerformanceUtils.getTiming() - LAST_CHECK_VOICEMAIL_NUMBER > LAST_CHECK_VOICEMAIL_NUMBER_EXPIRATION) {
                try {
                    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    voicemailNumber = tm.getVoiceMailNumber();
                    
                    VOICEMAIL_NUMBER = voicemailNumber;
                } 
                catch (final SecurityException e) {
                    // ignore, voicemail lookup failed
                    VOICEMAIL_NUMBER = null;
                    return false;
                }
                finally {
                    // Done in finally so that a failed read also waits out the window instead of
                    // repeating the slow query on every call.
                    LAST_CHECK_VOICEMAIL_NUMBER = PerformanceUtils.getTiming();
                }


            }
            else
            if (VOICEMAIL_NUMBER == null) {
                return false;
            }
            else
            {
                voicemailNumber = VOICEMAIL_NUMBER;
            }
        
        }

        // Post-dial parts are dropped before comparing, so "555123,1234" is compared as "555123".
        final String number = extractNetworkPortionAlt(destination);
        voiceMailLookup = !TextUtils.isEmpty(number) && PhoneNumberUtils.compare(number, voicemailNumber);
        
        return voiceMailLookup;

    }

    public boolean isSipNumber(CharSequence remoteParty) {
        return remoteParty != null && isUriNumber(remoteParty.toString());
    }

    /**
     * True only when the caller can be identified: presentation is not unknown, restricted or
     * payphone, the number is non-empty, it is not the voicemail number and it is not a legacy
     * marker. The voicemail step may query TelephonyManager.
     */
    public static boolean isUnknownNumberThatCanBeLookedUp(Context context, String number, int presentation) {
        return presentation != Calls.PRESENTATION_UNKNOWN
                && presentation != Calls.PRESENTATION_RESTRICTED
                && presentation != Calls.PRESENTATION_PAYPHONE
                && !TextUtils.isEmpty(number)
                && !INSTANCE.isVoicemailNumber(context, number)
                && !isLegacyUnknownNumbers(number);

    }

    /**
     * Null is treated as not a legacy marker rather than throwing.
     */
    public static boolean isLegacyUnknownNumbers(CharSequence number) {
        return number != null && LEGACY_UNKNOWN_NUMBERS.contains(number.toString());
    }

    /**
     * Keeps dialable characters and only the first '+', silently drops others, and stops at the
     * first pause or wait character. For example "+1 (555) +12;9" gives "+155512". Null input
     * returns null.
     */
    public static String extractNetworkPortionAlt(CharSequence phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }

        final int len = phoneNumber.length();
        final StringBuilder ret = new StringBuilder(len);
        boolean haveSeenPlus = false;

        for (int i = 0 ; i < len ; i++) {
            char c = phoneNumber.charAt(i);
            
            if (c == '+') {
                // Keep plus, only first one
                if (haveSeenPlus) {
                    continue;
                }

                haveSeenPlus = true;
            }

            if (PhoneNumberUtils.isDialable(c)) {
                ret.append(c);
            } else if (PhoneNumberUtils.isStartsPostDial (c)) {
                // Everything from the first pause or wait character onward is post-dial and is
                // excluded.
                break;
            }
        }

        return ret.toString();
    }

    /**
     * Any string containing '@' or its URL-encoded form "%40" counts as a SIP address; null does
     * not.
     */
    public static boolean isUriNumber(final String number) {
        if (number != null) {
            return (number.contains("@") || number.contains("%40"));
        }
        else {
            return false;
        }
    }

    /**
     * Uses getCountryIso when no country is passed, then looks up the cache by raw number and
     * country. On a miss it strips the number and formats it with the platform on Lollipop and
     * later, or with libphonenumber before that. The result, possibly null, is cached under the
     * raw input, not the stripped one.
     */
    public static String formatNumberToE164(final Context context, final String number, final String countryIso, final boolean cleanNonE164, final boolean incoming) {
        String curCountryIso;
        if (countryIso == null) {
            curCountryIso = PhoneNumberUtilsWrapper.getCountryIso(context, incoming);
        } else
        {
            curCountryIso = countryIso;
        }

        // Look up the formatted number in the cache
        String e164Number = PHONE_NUMBER_CACHE.getFormattedNumber(number, curCountryIso);

        if (e164Number == null) {
            String stripedNumber = PhoneNumberUtilsWrapper.stripNumber(number, true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                e164Number = formatNumberToE164New(stripedNumber, curCountryIso);
            }
            else
            {
                e164Number = formatNumberToE164Old(stripedNumber, curCountryIso);
            }
            // Without this fallback an unformattable input would come back null; with
            // cleanNonE164, cleanNumber keeps its digits and dial symbols instead.
            if (cleanNonE164 && TextUtils.isEmpty(e164Number)) {
                e164Number = cleanNumber(number);
            }
            // The number is cached with the original number and country and the final formatted number
            PHONE_NUMBER_CACHE.putFormattedNumber(number, curCountryIso, e164Number);
        }
        else
        {
            // A cached "cp_invalid_num" value is reported to callers as null.
            e164Number = "cp_invalid_num".equals(e164Number) ? null : e164Number;
        }

        return e164Number;
    }

    public static String formatNumberToE164(final Context context, final String data, final String countryIso, final boolean incoming) {
        return formatNumberToE164(context, data, countryIso, true, incoming);
    }

    /**
     * Splits data at the first ',' or ';', formats only the leading part through the same cache,
     * and appends the tones unchanged. For example "0201234567,,99" becomes the formatted leading
     * number followed by ",,99". Unlike formatNumberToE164, the fallback to cleanNumber is
     * unconditional.
     */
    public static String formatNumberToE164PreserveTones(final Context context, final String data, String countryIso, boolean incoming) {
        // Formats the number, keeping the trailing tones
        String curCountryIso;
        if (countryIso == null) {
            curCountryIso = PhoneNumberUtilsWrapper.getCountryIso(context, incoming);
        } else
        {
            curCountryIso = countryIso;
        }

        String e164Number = null;
        // The tones start at whichever of the first ';' or first ',' comes earlier; when neither
        // is present the tones are empty.
        String leadingNumber = separateNumberFromTones(data, false);
        String tones = separateNumberFromTones(data, true);

        e164Number = PHONE_NUMBER_CACHE.getFormattedNumber(leadingNumber, curCountryIso);
        if (e164Number == null) {
            // cleanNumber is enough here because the leading part no longer contains ';' or ','.
            String strippedNumber = PhoneNumberUtilsWrapper.cleanNumber(leadingNumber);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                e164Number = formatNumberToE164New(strippedNumber, curCountryIso);
            }
            else
            {
                e164Number = formatNumberToE164Old(strippedNumber, curCountryIso);
            }
                
            if (TextUtils.isEmpty(e164Number)) {
                e164Number = cleanNumber(leadingNumber);
            }
            PHONE_NUMBER_CACHE.putFormattedNumber(leadingNumber, curCountryIso, e164Number);
        }
        else
        {
            // Keep in account that invalid value returned
            e164Number = "cp_invalid_num".equals(e164Number) ? null : e164Number;
        }

        // The appended tones keep their leading ',' or ';' separator.
        return e164Number == null ? null : e164Number.concat(tones);
    }

    /**
     * Returns the part before the earliest ';' or ',' (getTones false) or the part from it onward
     * (getTones true). Integer.MAX_VALUE marks a missing separator so that Math.min picks
     * whichever exists; "12;3,4" gives "12" and ";3,4". Null or empty data is returned as it is in
     * both modes.
     */
    private static String separateNumberFromTones(String data, boolean getTones) {
        String rto = "";
        if (data == null || data.isEmpty()) {
            rto = data;
        }
        else
        {
            int semicolonIdx = data.indexOf(';');
            if (semicolonIdx == -1) {
                semicolonIdx = Integer.MAX_VALUE;
            }

            int commaIdx = data.indexOf(',');
            if (commaIdx == -1) {
                commaIdx = Integer.MAX_VALUE;
            }
            final int min = Math.min(semicolonIdx, commaIdx);
            if (min == Integer.MAX_VALUE) {
                // No tones present
                rto = getTones ? "" : data;
            }
            else
            {
                if (getTones) {
                    rto = data.substring(min);
                }
                else
                {
                    rto = data.substring(0, min);
                }
            }
        }

        return rto;

    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String formatNumberToE164New(final String strippedNumber, final String countryIso) {
        // Platform formatter, available from Lollipop, given the stripped number and the country
        // ISO.
        return PhoneNumberUtils.formatNumberToE164(strippedNumber, countryIso);
    }

    /**
     * libphonenumber path: parses against the country and formats as E.164 only if isValidNumber
     * passes; an invalid number is logged with its possibility reason, and it and parse failures
     * both return null.
     */
    private static String formatNumberToE164Old(final String strippedNumber, final String countryIso) {
        String e164Number = null;
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber;
        try {
            phoneNumber = phoneUtil.parse(strippedNumber, countryIso);
            // Check if it is valid
            if (phoneUtil.isValidNumber(phoneNumber)) {
                // The format is E164 (+[countryCode][number])
                e164Number = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
            } 
            else {
                Logger.d(LOGTAG, "Number " + strippedNumber + " " + countryIso + " not valid: " + phoneUtil.isPossibleNumberWithReason(phoneNumber));
            }
        } 
        catch (NumberParseException e) {
            // Number not valid
            Logger.d(LOGTAG, "Number is not valid " + strippedNumber);
        }
        return e164Number;
    }

    /**
     * Matches only URIs whose last path segment is exactly "encoded"; null gives false.
     */
    public static boolean isEncodedContactUri(Uri data) {
        return data != null && "encoded".equals(data.getLastPathSegment());
    }
    
    /**
     * Returns the part before '@', or before "%40" when there is no '@', or the whole string when
     * neither occurs; "1001@host" gives "1001". number must not be null, because indexOf is called
     * on it directly.
     */
    public static String getUsernameFromUriNumber(String number) {
        int delimiterIndex = number.indexOf('@');
        if (delimiterIndex < 0) {
            delimiterIndex = number.indexOf("%40");
        }
        if (delimiterIndex < 0) {
            Logger.w(PhoneNumberUtilsWrapper.class.getName(),
                    "getUsernameFromUriNumber: no delimiter found in SIP addr '" + number + "'");
            delimiterIndex = number.length();
        }
        return number.substring(0, delimiterIndex);
    }

    /**
     * With no receiver it returns true at once without any check. Otherwise it answers from the
     * cache, or returns true for now and queues a background check that reports to receiver.
     */
    public static boolean isEmptyOrLandlineFast(final Context context, String phoneNumberUser, boolean incoming, EmptyOrLandlineReceiver receiver) {
        return receiver == null ? true : isEmptyOrLandline(context, phoneNumberUser, null, incoming, receiver);
    }

    public static boolean isEmptyOrLandline(Context context, String phoneNumberUser, boolean incoming) {
        return isEmptyOrLandline(context, phoneNumberUser, null, incoming);

    }

    public static boolean isEmptyOrLandline(Context context, String phoneNumberUser, String countryIso, boolean incoming) {
        return isEmptyOrLandline(context, phoneNumberUser, countryIso, incoming, null);

    }

    /**
     * Returns false only when the number is classified as MOBILE; every other outcome gives the
     * default true. Input that fails the "+ and digits" pattern skips classification entirely. A
     * receiver makes the method non-blocking: a missing country or an uncached type is deferred to
     * a checker thread instead of being computed here.
     */
    public static boolean isEmptyOrLandline(final Context context, String phoneNumberUser, String countryIso, boolean incoming, EmptyOrLandlineReceiver receiver) {
        long timing = PerformanceUtils.startPerf(LOGTAG, "isEmptyOrLandline C=" + countryIso + ", U=" + phoneNumberUser + ", I=" + incoming);
        Boolean emptyOrLandline = null;
        boolean lookup = false;

        if (!TextUtils.isEmpty(phoneNumberUser) && RegexUtils.matches("[+]?[0-9\\s]+", phoneNumberUser)) {

            String country;
            // With no explicit country only the cached value is read, because detection can be
            // slow.
            if (countryIso == null) {
                // Only the cached value, loading may be slow
                country = getCountryIso(context, incoming, true);
            }
            else {
                country = countryIso;
            }
            if (country == null) {
                // Without a receiver the caller accepts a blocking country lookup; with one, the
                // work is deferred.
                if (receiver == null) {

                    country = getCountryIso(context, incoming);
                }
                else {
                    lookup = true;
                }
            }
            if (country != null) {
                emptyOrLandline = PHONE_NUMBER_CACHE.isLandlineOrEmpty(phoneNumberUser, country);
                if (emptyOrLandline == null) {
                    if (receiver == null) {
                        // Check number type
                        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                        try {
                            String strippedNumber = PhoneNumberUtilsWrapper.stripNumber(phoneNumberUser, true);
                            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(strippedNumber, country);
                            PhoneNumberUtil.PhoneNumberType phoneType = phoneUtil.getNumberType(phoneNumber);
                            // Anything other than MOBILE, including FIXED_LINE_OR_MOBILE and
                            // UNKNOWN, counts as landline or empty.
                            emptyOrLandline = !phoneType.equals(PhoneNumberUtil.PhoneNumberType.MOBILE);
                            // Cached under the raw user string and country, matching the lookup
                            // key used above.
                            PHONE_NUMBER_CACHE.setLandlineOrEmpty(phoneNumberUser, country, emptyOrLandline);
                            Logger.d(LOGTAG, "User [" + phoneNumberUser + "] (country code " + country + " - passed: " + countryIso + ") is " + (emptyOrLandline ? "" : "not ") + "a landline number");
                        } catch (NumberParseException e) {
                            // Nothing is cached on a parse failure, so the result stays null and
                            // the default true is returned.
                            Logger.d(LOGTAG, "Provided user [" + phoneNumberUser + "] (country code " + country + " - passed: " + countryIso + ") seems not to be a number");
                        }
                    }
                    else {
                        lookup = true;
                    }
                }
            }
        }

        if (lookup) {
            // Run the lookup in a dedicated thread
            synchronized (sEmptyOrLandlineCheckers) {
                // The key holds the passed countryIso, possibly null, so the thread resolves the
                // country itself; it re-enters the receiver-less overload, which blocks instead of
                // deferring.
                EmptyOrLandlineCheckerKey key = new EmptyOrLandlineCheckerKey(phoneNumberUser, countryIso, incoming);
                EmptyOrLandlineCheckerThread checkerThread = sEmptyOrLandlineCheckers.get(key);
                // While a thread is running for the same key, later requests start nothing, and
                // their receivers are not called.
                if (checkerThread == null) {
                    checkerThread = new EmptyOrLandlineCheckerThread(key, context, receiver);
                    sEmptyOrLandlineCheckers.put(key, checkerThread);
                    checkerThread.start();
                }

            }
        }

        PerformanceUtils.endPerf(LOGTAG, "isEmptyOrLandline", timing);

        // Return default
        return emptyOrLandline == null ? true : emptyOrLandline.booleanValue();
    }

    /**
     * Synchronized on the class, like the other country methods, so country detection runs one
     * call at a time.
     */
    public static final synchronized String getCountryIso(final Context context, final boolean incoming) {
        return getCountryIso(context, incoming, false);
    }

    /**
     * The cache is split by direction because outgoing calls made while roaming use the SIM
     * country, while every other case uses the detected current country. With cacheOnly, a miss
     * returns null without loading anything.
     */
    public static final synchronized String getCountryIso(final Context context, final boolean incoming, final boolean cacheOnly) {
        long timing = PerformanceUtils.startPerf(LOGTAG, "getCountryIso");
        String countryIso = sCountryIsoCache.get(incoming);
        if (countryIso == null) {
            if (cacheOnly) {
                PerformanceUtils.endPerf(LOGTAG, "getCountryIso skipping slow loading", timing);

            }
            else {
                sCountryIsoCacheMiss++;

                boolean roaming = TelephonyUtils.isNetworkRoaming(context);
                if (roaming && !incoming)
                /*
                 * If device is roaming, international number is possible only if prepended by country code.
                 * country code is calculated from SIM when call is coming from Dialer
                 */
                {
                    countryIso = TelephonyUtils.getSimCountryIso(context);
                }
                else {
                    countryIso = getCurrentCountryIso(context);
                }

                sCountryIsoCache.put(incoming, countryIso);
                PerformanceUtils.endPerf(LOGTAG, "GetCountryIso (" + (incoming ? "incoming" : "outgoing") + ") returned " + countryIso + "ms, hit/miss: " + sCountryIsoCacheHit + "/" + sCountryIsoCacheMiss, timing);
            }
        }
        else
        {
            sCountryIsoCacheHit++;
            PerformanceUtils.endPerf(LOGTAG, "getCountryIso cache hit", timing);
        }

        return countryIso;

    }

    /**
     * Fetches the hidden "country_detector" system service by name and reuses the stored object
     * unless refresh is set; getSystemService returns null for a service that is absent.
     */
    @SuppressLint("WrongConstant")
    private static synchronized Object getCountryDetector(Context context, boolean refresh) {
        if (COUNTRY_DETECTOR == null || refresh)
        {
            COUNTRY_DETECTOR = context.getSystemService("country_detector");
        }
        return COUNTRY_DETECTOR;
    }

    /**
     * Invokes detectCountry() on the detector and then getCountryIso() on its result, both by
     * reflection. Both methods are looked up while COUNTRY_GET_COUNTRY_ISO is still null and
     * reused afterwards. A null detector or null country makes the call throw, and
     * getCurrentCountryIso catches that.
     */
    private static final synchronized String getCurrentCountryIsoByDetector(final Object countryDetector) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        if (COUNTRY_GET_COUNTRY_ISO == null)
        {
            COUNTRY_DETECTOR_DETECT = countryDetector.getClass().getDeclaredMethod("detectCountry");
        }

        Object country = COUNTRY_DETECTOR_DETECT.invoke(countryDetector);

        if (COUNTRY_GET_COUNTRY_ISO == null)
        {
            COUNTRY_GET_COUNTRY_ISO = country.getClass().getDeclaredMethod("getCountryIso");
        }

        return (String) COUNTRY_GET_COUNTRY_ISO.invoke(country);
    }

    /**
     * Tries the stored detector, then a freshly fetched one, then the network country from
     * TelephonyUtils; catching Throwable covers reflection failures and null results alike.
     */
    public static final synchronized String getCurrentCountryIso(final Context context) {
        String countryIso;
        try {
            // Get from country detector
            countryIso = getCurrentCountryIsoByDetector(getCountryDetector(context, false));
        } catch (Throwable e1) {
            try {
                // Try to check refreshing the country detector
                countryIso = getCurrentCountryIsoByDetector(getCountryDetector(context, true));
            } catch (Throwable e) {
                Logger.d(LOGTAG, "Cannot get default country iso from country detector, getting from network", e);
                countryIso = TelephonyUtils.getNetworkCountryIso(context);
            }

        }
        return countryIso;
    }

    /**
     * Null stays null; otherwise each character outside the set allowed by CLEAN_NUMBER_REGEX is
     * removed.
     */
    public static String cleanNumber(String number) {
        String strippedNumber;
        if (number == null) {
            strippedNumber =  null;
        }
        else
        {
            strippedNumber = RegexUtils.replaceAll(CLEAN_NUMBER_REGEX, number, "");
        }
        return strippedNumber;
    }

    public static String stripNumber(String number) {
        return stripNumber(number, true);
    }

    /**
     * Cuts at the first ';' only when it lies past index 0, so "555;34" becomes "555" while ";555"
     * is not cut. The rest goes through StringUtils.replaceAllCommas with an empty replacement,
     * and then through cleanNumber when cleanString is set.
     */
    public static String stripNumber(String number, final boolean cleanString) {
        if (number == null) {
            return null;
        }

        // If the phone number contains a semicolon, keep only the part before it
        int index = number.indexOf(';');
        final String strippedNumber = index > 0 ? number.substring(0, index) : number;

        if (cleanString) {
            return cleanNumber(StringUtils.replaceAllCommas(strippedNumber, ""));
        }
        else {
            return StringUtils.replaceAllCommas(strippedNumber, "");
        }
    }

    /**
     * Clears only the formatting and landline cache; the country ISO and voicemail values are
     * kept.
     */
    public static void clearCaches() {
        PHONE_NUMBER_CACHE.clear();
    }

    /**
     * Identifies one pending background check; equals and hashCode cover all three fields and
     * accept null strings, so it can serve as a HashMap key.
     */
    private static class EmptyOrLandlineCheckerKey {
        String user;

        String countryIso;

        boolean incoming;

        public EmptyOrLandlineCheckerKey(String user, String countryIso, boolean incoming) {
            super();
            this.user = user;
            this.countryIso = countryIso;
            this.incoming = incoming;
        }

        @Override
        public boolean equals(Object o) {
            boolean eq = false;
            if (o instanceof EmptyOrLandlineCheckerKey) {
                if (o == this) {
                    eq = true;
                }
                else
                if (o != null) {
                    eq = this.incoming == ((EmptyOrLandlineCheckerKey) o).incoming
                            && stringEquals(this.user ,((EmptyOrLandlineCheckerKey) o).user)
                            && stringEquals(this.countryIso, (((EmptyOrLandlineCheckerKey) o).countryIso));
                }
            }

            return eq;
        }

        @Override
        public int hashCode() {
            int h = user == null ? 0 : user.hashCode();
            h = 31 * h + (countryIso == null ? 0 : countryIso.hashCode());
            return 31 * h + (incoming ? 1 : 0);
        }

        private boolean stringEquals(String string1, String string2) {
            return string1==null ? string2==null : string1.equals(string2);
        }

    }

    /**
     * Callback for deferred landline checks; onResult runs on the checker thread while it holds
     * the sEmptyOrLandlineCheckers monitor, so callers starting new checks wait until it returns.
     */
    public interface EmptyOrLandlineReceiver {
        public void onResult(boolean result);
    }

    /**
     * Runs one blocking landline check for its key, reports the result, then removes itself from
     * the map so that a later request can start a fresh check.
     */
    private static class EmptyOrLandlineCheckerThread extends Thread {

        EmptyOrLandlineCheckerKey key;

        SoftReference<Context> contextRef;

        EmptyOrLandlineReceiver receiver;

        public EmptyOrLandlineCheckerThread(EmptyOrLandlineCheckerKey key, Context context, EmptyOrLandlineReceiver receiver) {
            super();
            this.key = key;
            // The context is held softly; if it has been collected, null is passed on to
            // isEmptyOrLandline.
            this.contextRef = new SoftReference<Context>(context);
            this.receiver = receiver;
        }

        @Override
        public void run() {
            // Calls the receiver-less overload, so country detection and parsing happen on this
            // thread rather than on the caller's.
            boolean result = isEmptyOrLandline(contextRef.get(), key.user, key.countryIso, key.incoming);
            if (receiver != null) {
                synchronized (sEmptyOrLandlineCheckers) {
                    receiver.onResult(result);
                }
            }
            synchronized (sEmptyOrLandlineCheckers) {
                sEmptyOrLandlineCheckers.remove(key);
            }
        }

    }
    
}
