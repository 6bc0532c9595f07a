package com.calmetra.wmc.tellafriend;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class responsible to parsing and validating the batch invites XML
 */
class BatchInvitesParser
{
    /**
     * In XmlPullParser.require a null namespace is not checked, which fits parsers created with
     * namespace processing off.
     */
    protected static final String NO_NAMESPACE = null;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private volatile static BatchInvitesParser instance = null;

    /**
     * Method to get the BatchInvitesParser instance.
     *
     * @return BatchInvitesParser instance.
     */
    public static BatchInvitesParser getInstance()
    {
        // Double instance checking
        if (instance == null)
        {
            synchronized (BatchInvitesParser.class)
            {
                if (instance == null)
                {
                    instance = new BatchInvitesParser();
                }
            }
        }

        return instance;
    }

    // Private constructor to force usage of getInstance
    private BatchInvitesParser()
    {
    }

    /**
     * Method to parse the XML.
     *
     * @param in InputStream to be used.
     * @throws IOException            If any I/O error occurs.
     * @throws XmlPullParserException If an error occurs while parsing.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException
    {
        // The stream is closed in every case, including parse errors, so callers must not reuse
        // it.
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            // Only batch-invites-v3 elements are read. A document with another root leaves the
            // manager's settings unchanged.
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                String name = parser.getName();

                if (name.equals("batch-invites-v3"))
                {
                    parseBatchInvites(parser);
                }
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Values go straight into the BatchInvitesManager singleton as each tag is read. A tag that is
     * absent or fails to parse leaves the previous value in place. The call returns on the
     * batch-invites-v3 end tag.
     */
    private void parseBatchInvites(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "batch-invites-v3");

        // Flag to check if using this xml the application is allowed to use batch invites feature
        boolean enabled;
        // The version checks default to supported when their tags are absent. Countries default to
        // false, so XML without enabled-countries disables the feature.
        boolean maxVersionSupported = true;
        boolean minVersionSupported = true;
        boolean isEnabledForCountries = false;

        // The loop stops at this element's own end tag only because every child handler consumes
        // its child up to that child's end tag.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();

            if (name.equals("version"))
            {
                // batch invites version
                BatchInvitesManager.getInstance().currentXmlVersion = readValue(parser, name, 0);
                Logger.debug("BatchInvitesParser", "XMLVersion = " + BatchInvitesManager.getInstance().currentXmlVersion);
            }
            else if (name.equals("min-supported-version"))
            {
                minVersionSupported = isMinVersionSupported(parser, name);
            }
            else if (name.equals("max-supported-version"))
            {
                maxVersionSupported = isMaxVersionSupported(parser, name);
            }
            else if (name.equals("enabled-countries"))
            {
                isEnabledForCountries = parseEnabledCountries(parser);
            }
            else if (name.equals("prompt-list"))
            {
                BatchInvitesManager.getInstance().notificationHours = new CopyOnWriteArrayList<>(parsePromptTimes(parser, name));
                Logger.debug("BatchInvitesParser", "BatchInvitesPromptTime = " +
                        BatchInvitesManager.getInstance().notificationHours.toString());
            }
            else if (name.equals("min-contacts"))
            {
                try
                {
                    // Integer.parseInt(null) also throws NumberFormatException. So when no value
                    // matches the MCC, the previous size is kept as well.
                    BatchInvitesManager.getInstance().minBatchSize = Integer.parseInt(readValue(parser, name, 2));
                    Logger.debug("BatchInvitesParser", "BatchInvitesMinBatchSize = " +
                            BatchInvitesManager.getInstance().minBatchSize);
                }
                catch (NumberFormatException e)
                {
                    Logger.debug("BatchInvitesParser", "Unable to parse " + name + " from batch invites xml");
                }
            }
            else if (name.equals("max-contacts"))
            {
                try
                {
                    BatchInvitesManager.getInstance().maxBatchSize = Integer.parseInt(readValue(parser, name, 2));
                    Logger.debug("BatchInvitesParser", "BatchInvitesMaxBatchSize = " +
                            BatchInvitesManager.getInstance().maxBatchSize);
                }
                catch (NumberFormatException e)
                {
                    Logger.debug("BatchInvitesParser", "Unable to parse " + name + " from batch invites xml");
                }
            }
            else if (name.equals("max-dismisses"))
            {
                try
                {
                    BatchInvitesManager.getInstance().dismissMaximum = Integer.parseInt(readValue(parser, name, 2));
                    Logger.debug("BatchInvitesParser", "BatchInvitesDismissMaximum = " + BatchInvitesManager.getInstance()
                                                                                                            .dismissMaximum);
                }
                catch (NumberFormatException e)
                {
                    Logger.debug("BatchInvitesParser", "Unable to parse " + name + " from batch invites xml");
                }
            }
            else if (name.equals("message-body"))
            {
                BatchInvitesManager.getInstance().inviteSmsTemplate = readValue(parser, name, 1);
                Logger.debug("BatchInvitesParser", "MessageBody = " + BatchInvitesManager.getInstance().inviteSmsTemplate);
            }
            else if (name.equals("notification-body"))
            {
                BatchInvitesManager.getInstance().contactNamesTemplate = readValue(parser, name, 1);
                Logger.debug("BatchInvitesParser", "Notification Body = " + BatchInvitesManager.getInstance().contactNamesTemplate);
            }
            else if (name.equals("popup-body"))
            {
                BatchInvitesManager.getInstance().dialogTemplate = readValue(parser, name, 1);
                Logger.debug("BatchInvitesParser", "Popup Body = " + BatchInvitesManager.getInstance().dialogTemplate);
            }
            else if (name.equals("max-popup-names"))
            {
                try
                {
                    BatchInvitesManager.getInstance().popupNamesMaximum = Integer.parseInt(readValue(parser, name, 2));
                    Logger.debug("BatchInvitesParser", "BatchInvitesPopupNamesMaximum = " + BatchInvitesManager.getInstance()
                                                                                                                .popupNamesMaximum);
                }
                catch (NumberFormatException e)
                {
                    Logger.debug("BatchInvitesParser", "Unable to parse " + name + " from batch invites xml");
                }
            }
            else if (name.equals("notification-allowed-range"))
            {
                parseAllowedRange(parser, "notification-allowed-range");
            }
            else
            {
                // Unknown tags are skipped with their whole subtree, so extra tags in the XML
                // don't break parsing.
                skip(parser);
            }
        }

        final Context context = WmcApplication.getContext();
        // The feature is on only when both version bounds and the country check pass.
        enabled = minVersionSupported && maxVersionSupported && isEnabledForCountries;
        // The first-open timestamp is written only on a change from disabled to enabled, in memory
        // and in preferences. Parsing the same enabling XML again does not reset it.
        if (enabled && !BatchInvitesManager.getInstance().enabled && !PreferencesHelper.isBatchInvitesEnabled(context))
        {
            // Feature has just been enabled, set the first time app was opened timestamp
            PreferencesHelper.setBatchInvitesEnabled(context, true);
            PreferencesHelper.setBatchInvitesFirstTimeAppOpened(context, System.currentTimeMillis());
        }
        BatchInvitesManager.getInstance().enabled = enabled;
        PreferencesHelper.setBatchInvitesEnabled(context, enabled);

        Logger.debug("BatchInvitesParser", "BatchInvitesEnabled = " + BatchInvitesManager.getInstance().enabled);
    }

    /**
     * Parse the different lists of hours that can be used to show a batch invites notification
     *
     * @param parser
     * @param tag
     * @return List of hours when a batch invites notification can be shown
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<Integer> parsePromptTimes(XmlPullParser parser, String tag) throws IOException, XmlPullParserException
    {
        List<Integer> list = new ArrayList<>();

        String mcc = AppUtils.getMCC();

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the list tag
            if (name.equals("list"))
            {
                String specificListMcc = parser.getAttributeValue(null, "mcc");

                // An MCC-specific list wins and ends the search, even if generic lists came before
                // it. A later generic list replaces an earlier generic one. Example: generic [1,5]
                // then mcc 268 [2] gives [2] on an MCC 268 device and [1,5] elsewhere. No match at
                // all gives an empty list.
                if (!TextUtils.isEmpty(specificListMcc) && !TextUtils.isEmpty(mcc) && mcc.equalsIgnoreCase(specificListMcc))
                {
                    // The list is specific for this operator! Search for the elapsed-hours and ignore the next ones
                    list = parseElapsedHours(parser);

                    // There can be more tags inside prompt-list, we are not interested in them
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        // The remaining siblings are drained so that after the break the parser
                        // sits on the prompt-list end tag, which the require below checks.
                        skip(parser);
                    }

                    // Found the list with specific mcc for this user, ignore other list tags
                    break;
                }
                else if (TextUtils.isEmpty(specificListMcc))
                {
                    // No specific mcc found yet, but found a generic list without mcc attribute
                    list = parseElapsedHours(parser);
                }
                else
                {
                    // We are not interested in the lists with other mcc's than this users
                    skip(parser);
                }
            }
            else
            {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);

        Collections.sort(list);

        return list;
    }

    /**
     * Parse the elapsed-hours tag
     *
     * @param parser
     * @return List of hours from the elapsed-hours tags
     * @throws IOException
     * @throws XmlPullParserException
     */
    private List<Integer> parseElapsedHours(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        List<Integer> list = new ArrayList<>();

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();

            if (name.equals("elapsed-hours"))
            {
                try
                {
                    // readText leaves the parser on this element's end tag. Empty or non-numeric
                    // hours are dropped without breaking the loop.
                    int hours = Integer.parseInt(readText(parser));
                    list.add(hours);
                }
                catch (NumberFormatException e)
                {
                    continue;
                }
            }
            else
            {
                skip(parser);
            }
        }

        Collections.sort(list);

        return list;
    }

    private void parseAllowedRange(XmlPullParser parser, String tag) throws IOException, XmlPullParserException
    {
        String mcc = AppUtils.getMCC();

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            // Starts by looking for the range tag
            if (name.equals("range"))
            {
                String specificListMcc = parser.getAttributeValue(null, "mcc");

                // Same choice as prompt times: an MCC-specific range overrides and stops the
                // search. Here, though, each parsed range writes straight into the manager. A
                // generic range read earlier stays in effect for any field the chosen range omits.
                if (!TextUtils.isEmpty(specificListMcc) && !TextUtils.isEmpty(mcc) && mcc.equalsIgnoreCase(specificListMcc))
                {
                    // The range is specific for this operator! Read its hours and ignore the next ones
                    parseHourRanges(parser);

                    // There can be more tags inside the allowed range, we are not interested in them
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        skip(parser);
                    }

                    // Found the range with specific mcc for this user, ignore other range tags
                    break;
                }
                else if (TextUtils.isEmpty(specificListMcc))
                {
                    // No specific mcc found yet, but found a generic range without mcc attribute
                    parseHourRanges(parser);
                }
                else
                {
                    // We are not interested in the ranges with other mcc's than this users
                    skip(parser);
                }
            }
            else
            {
                skip(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
    }

    private void parseHourRanges(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();

            if (name.equals("start-hour"))
            {
                try
                {
                    // Format is <hour>[h<minutes>]
                    String[] hourAndMinutes = readValue(parser, "start-hour", 0).split("h");

                    BatchInvitesManager.getInstance().notificationStartHour = Integer.parseInt(hourAndMinutes[0]);
                    if (hourAndMinutes.length > 1)
                    {
                        BatchInvitesManager.getInstance().notificationStartMinute = Integer.parseInt(hourAndMinutes[1]);
                    }
                    Logger.debug("BatchInvitesParser", "PreferredNotificationStartHour = " + BatchInvitesManager.getInstance()
                                                                                                                .notificationStartHour);
                    Logger.debug("BatchInvitesParser", "PreferredNotificationStartMinutes = " +
                            BatchInvitesManager.getInstance().notificationStartMinute);
                }
                catch (NumberFormatException e)
                {
                }
            }
            else if (name.equals("end-hour"))
            {
                try
                {
                    String[] hourAndMinutes = readValue(parser, "end-hour", 0).split("h");

                    BatchInvitesManager.getInstance().notificationEndHour = Integer.parseInt(hourAndMinutes[0]);
                    if (hourAndMinutes.length > 1)
                    {
                        BatchInvitesManager.getInstance().notificationEndMinute = Integer.parseInt(hourAndMinutes[1]);
                    }

                    Logger.debug("BatchInvitesParser", "PreferredNotificationEndHour = " + BatchInvitesManager.getInstance()
                                                                                                              .notificationEndHour);
                    Logger.debug("BatchInvitesParser", "PreferredNotificationEndMinutes = " +
                            BatchInvitesManager.getInstance().notificationEndMinute);

                }
                catch (NumberFormatException e)
                {
                }
            }
            else
            {
                skip(parser);
            }
        }
    }

    /**
     * type = 0               Plain text of the tag
     * type = 1               Text picked from the <language> children for the user's locale
     * type = 2               Text picked from the <value> children for the user's MCC
     */
    private String readValue(XmlPullParser parser, String tag, int type) throws IOException, XmlPullParserException
    {
        // Each type must leave the parser on this tag's end tag, or the require at the end throws.
        // Types 1 and 2 return null when no child matches. Type 0 returns an empty string for an
        // empty element.
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

        String result;
        if (type == 1)
        {
            result = parseLanguageText(parser);
            if (result != null)
            {
                result = result.trim();
            }
        }
        else if (type == 2)
        {
            // Parse the MCCs value
            result = parseMccValue(parser);
            if (result != null)
            {
                result = result.trim();
            }
        }
        else
        {
            result = readText(parser);
        }

        parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);
        return result;
    }

    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // An element with no text yields "". When text is read, nextTag moves the parser on to the
        // element's end tag.
        String result = "";
        if (parser.next() == XmlPullParser.TEXT)
        {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    /**
     * Method to parse a localized text per each language.
     *
     * @param parser XmlPullParser to be used.
     * @return Text to be used.
     * @throws IOException            If any I/O error occurs.
     * @throws XmlPullParserException If an error occurs while parsing.
     */
    private String parseLanguageText(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = null;

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            // Starts by looking for the language tag
            if (name.equals("language"))
            {
                String languageCode = parser.getAttributeValue(null, "code");
                // An exact match needs the code to start with the device language and end with the
                // lowercase country. Example: on pt_PT, "pt-pt" matches and stops the search,
                // while "pt-br" is only a fallback. With an empty device country, any code
                // starting with the language matches exactly.
                if (languageCode.startsWith(Locale.getDefault().getLanguage()) &&
                        languageCode.endsWith(Locale.getDefault().getCountry().toLowerCase()))
                {
                    result = readText(parser);
                    // There can be more tags after this one, we are not interested in them
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        skip(parser);
                    }

                    // Found the message for this language, ignore other messages
                    break;
                }
                else if (languageCode.startsWith(Locale.getDefault().getLanguage()) ||
                        (languageCode.startsWith("en") && result == null))
                {
                    // No exact match found yet, but the language is compatible with this user
                    result = readText(parser);
                }
                else
                {
                    // We are not interested in the other languages other than the user's language
                    skip(parser);
                }
            }
            else
            {
                skip(parser);
            }
        }
        return result;
    }

    /**
     * Method to read the value for the user's detected MCC, falling back to the generic value.
     *
     * @param parser XmlPullParser to be used.
     * @return The value for the detected MCC, or the generic value.
     * @throws IOException            If any I/O error occurs.
     * @throws XmlPullParserException If an error occurs while parsing.
     */
    private String parseMccValue(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        String result = null;

        String mcc = AppUtils.getMCC();

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            // Starts by looking for the value tag
            if (name.equals("value"))
            {
                String contactSpecificCode = parser.getAttributeValue(null, "mcc");

                // An MCC-specific value stops the search. A later generic value replaces an
                // earlier one. The result is null if there is neither.
                if (!TextUtils.isEmpty(contactSpecificCode) && !TextUtils.isEmpty(mcc) && mcc.equalsIgnoreCase
                        (contactSpecificCode))
                {
                    // There's a value specific to the user's MCC, stop the parsing and return that value
                    result = readText(parser);

                    // There can be more tags after this value, we are not interested in them
                    while (parser.next() != XmlPullParser.END_TAG)
                    {
                        if (parser.getEventType() != XmlPullParser.START_TAG)
                        {
                            continue;
                        }

                        skip(parser);
                    }

                    // Found the user's specific value, ignore other values
                    break;
                }
                else if (TextUtils.isEmpty(contactSpecificCode))
                {
                    // Generic value without mcc attribute
                    result = readText(parser);
                }
                else
                {
                    skip(parser);
                }
            }
            else
            {
                skip(parser);
            }
        }
        return result;
    }

    private boolean isMinVersionSupported(XmlPullParser parser, String tag) throws IOException, XmlPullParserException
    {
        // An absent or empty bound counts as supported, and a non-numeric one as unsupported.
        // Example: version code 120 passes a minimum of 100 and fails a minimum of 130.
        String minimumVersion = readValue(parser, tag, 0);

        if (!TextUtils.isEmpty(minimumVersion))
        {
            try
            {
                int versionCode = AppUtils.getAppVersionCode();
                Logger.debug("BatchInvitesParser", "VERSION_CODE = " + versionCode + " | min-supported-version = " +
                        minimumVersion);
                return versionCode >= Integer.parseInt(minimumVersion);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return true;
    }

    private boolean isMaxVersionSupported(XmlPullParser parser, String tag) throws IOException, XmlPullParserException
    {
        // Same rules as the minimum, inclusive. Version code 150 passes a maximum of 150.
        String maxVersion = readValue(parser, tag, 0);

        if (!TextUtils.isEmpty(maxVersion))
        {
            try
            {
                int versionCode = AppUtils.getAppVersionCode();
                Logger.debug("BatchInvitesParser", "VERSION_CODE = " + versionCode + " | max-supported-version = " +
                        maxVersion);
                return versionCode <= Integer.parseInt(maxVersion);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        return true;
    }

    private boolean parseEnabledCountries(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        boolean isEnabledForCountries = false;
        String countryMcc = AppUtils.getMCC();
        String myNumber = AppUtils.getMyPhoneNumber().getUsername();

        Logger.debug("BatchInvitesParser", "my number= " + myNumber + " my mcc= " + countryMcc);

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("mcc"))
            {
                // Check the optional attribute that can be used to further split countries that use the same MCC
                String msisdnSuffixFilter = parser.getAttributeValue(null, "msisdnSuffixFilter");
                // Any matching mcc entry enables the feature, and the loop goes on to consume the
                // rest. Example: mcc 268 with msisdnSuffixFilter "1" enables only numbers ending
                // in 1.
                String mccContent = readText(parser);

                Logger.debug("BatchInvitesParser", "msisdnSuffixFilter=" + msisdnSuffixFilter + " mcc=" + mccContent);

                if (!TextUtils.isEmpty(countryMcc) && countryMcc.equalsIgnoreCase(mccContent))
                {
                    if (TextUtils.isEmpty(msisdnSuffixFilter) || myNumber.endsWith(msisdnSuffixFilter))
                    {
                        isEnabledForCountries = true;
                    }
                }
            }
            else
            {
                skip(parser);
            }
        }

        return isEnabledForCountries;
    }

    /**
     * Must start on a START_TAG. It consumes through the matching END_TAG by counting depth: for
     * <a><b/></a> the depth goes 1, 2, 1, 0.
     */
    protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        if (parser.getEventType() != XmlPullParser.START_TAG)
        {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0)
        {
            switch (parser.next())
            {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;

                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Method to parse just the version tag.
     *
     * @param in InputStream to be used.
     * @throws IOException            If any I/O error occurs.
     * @throws XmlPullParserException If an error occurs while parsing.
     */
    public String parseVersion(InputStream in) throws IOException, XmlPullParserException
    {
        // Reads only the version and stops. It returns null when there is no batch-invites-v3
        // element or no version tag. The stream is closed in every case.
        String res = null;
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    continue;
                }

                String name = parser.getName();

                if (name.equals("batch-invites-v3"))
                {
                    res = parseVersionTag(parser);
                    break;
                }
            }
        }
        finally
        {
            in.close();
        }
        return res;
    }

    private String parseVersionTag(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "batch-invites-v3");

        String version = null;
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();

            if (name.equals("version"))
            {
                // Breaking here leaves the rest of the document unread, which is fine because
                // parseVersion stops right after.
                version = readValue(parser, name, 0);
                break;
            }
            else
            {
                skip(parser);
            }
        }
        return version;
    }
}
