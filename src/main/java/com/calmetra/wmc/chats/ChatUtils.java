package com.calmetra.wmc.chats;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Pair;
import com.dortatra.wcl.Entry;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.common_library.contacts.cb.IContactLoadedCallback;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.HistoryAPI;
import com.dortatra.wcl.sdk.sms.GsmCharset;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.balloon.ChatEntryHeader;
import com.calmetra.wmc.chats.controller.ChatController;
import com.calmetra.wmc.chats.ui.EnrichedHistoryEntryData;
import com.calmetra.wmc.chats.ui.OperationCallback;
import com.calmetra.wmc.components.ILengthFilterCallback;
import com.calmetra.wmc.components.InteractiveLengthFilter;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.chatlist.BitmapCache2;
import com.calmetra.wmc.chatlist.ChatListEntry;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.database.adapters.ChatBackgroundDatabaseAdapter;
import com.calmetra.wmc.database.adapters.GroupChatMuteNotificationDatabaseAdapter;
import com.calmetra.wmc.database.entities.ChatWallpaper;
import com.calmetra.wmc.dialogs.CustomButtonDialog;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.notifications.NotificationInfo;
import com.calmetra.wmc.plugin.PluginParticipant;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.NamekUtils;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.SimUtils;
import com.calmetra.wmc.utils.ContactUtils;

import com.calmetra.wmc.chats.object.GroupChatPeerInfo;
import com.calmetra.wmc.chats.object.GroupChatPeersWrapper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Class usefully to operations from chat conversations
 */
public class ChatUtils
{

    /**
     * This field is filled lazily by isAWallpaper(). It stays null, and is retried on the next
     * call, while the asset listing fails.
     */
    private static String[] orderedWallpapers;

    /**
     * Check whether the SMS message should be converted to MMS.
     *
     * @param isGsmEncoded If flag set, text represents Gsm encoding
     * @param text         The sms text to be analyzed
     */
    public static boolean shouldConvertToMMS(boolean isGsmEncoded, String text)
    {
        int maxSmsSegments = ChatManager.getInstance().getSmsConcatenate();
        // Conversion needs all of the following: GSM-encoded text that is not empty, the
        // preference enabled, and strictly more segments than the configured concatenation limit.
        // Reaching the limit exactly still stays SMS.
        return isGsmEncoded && !TextUtils.isEmpty(text) && PreferencesHelper.getConvertLongSmsToMms() && getSmsCounterSegment(text) > maxSmsSegments;
    }

    /**
     * Get maximum number of characters allowed for one SMS, accoring to encoding
     *
     * @param isGsmEncoded If true, the specified GSM encoding definition will be used. Otherwise UCS-2 will be used.
     * @return the maximum number of characters allowed in one SMS message.
     */
    private static int getSingleSmsCharLimit(boolean isGsmEncoded)
    {
        return isGsmEncoded ? 160 : 70;
    }

    /**
     * Calculate the maximum number of SMS character units (Octet Septets) per segment for concatenated messages. Calculating the value as character
     * units, each one representing a single 7 bit octet septet, allows to inform the user of the number of remaining characters which can be typed
     * before the counter for the current segment changes to the next segment.
     *
     * @param isGsmEncoded If true, the specified GSM encoding definition will be used. Otherwise UCS-2 will be used.
     * @return the maximum number of 7 bit GSM encoded characters allowed in one segment of a concatenated SMS message
     */
    private static int getConcatenatedSmsCharLimit(boolean isGsmEncoded)
    {
        // A segment of a concatenated message holds fewer characters than a single message,
        // because each segment also carries a concatenation header.
        return isGsmEncoded ? 153 : 67;
    }

    // cache of the last text analysed by getGSMEncondingInfo() and its result
    private static String gsmEncodingInfoText = "";
    private static Pair<Integer, Integer>    gsmEncodingInfoCache;

    /**
     * Get the {@link Pair} object composed of the number of segments required to send the text and the number of characters remaining in the
     * current segment.
     *
     * @param text Text to be analysed
     * @return Integer Pair object
     */
    public synchronized static Pair<Integer, Integer> getGSMEncondingInfo(String text)
    {
        // recalculate only when the message text has changed
        if (gsmEncodingInfoText.length() > 0 && gsmEncodingInfoText.equals(text))
        {
            return gsmEncodingInfoCache;
        }

        gsmEncodingInfoText = text;
        final boolean simpleGsm = PreferencesHelper.isSimpleCharactersSmsEnabled(WmcApplication.getContext());
        // The simple-characters preference is passed for both flags, so a change to it only takes
        // effect once the text itself changes.
        gsmEncodingInfoCache = GsmCharset.getGSMEncondingInfo(text, simpleGsm, simpleGsm);
        return gsmEncodingInfoCache;
    }

    /**
     * Get the number of SMS segments required for the text.
     *
     * @param text The message text
     * @return Integer counter
     */
    public static int getSmsCounterSegment(String text)
    {
        Pair<Integer, Integer> result = getGSMEncondingInfo(text);
        // A null result from GsmCharset falls back to UCS-2 limits. With those limits, 140
        // characters gives 140 / 67 = 2 with a remainder of 6, which rounds up to 3 segments.
        if (result == null)
        {
            final int segmentsLimit = getSingleSmsCharLimit(false);
            if (text.length() <= segmentsLimit)
            {
                return 1;
            }

            // calculate how many segments are required to encode the input text...
            final int segmentsCharLimit = getConcatenatedSmsCharLimit(false);
            int byteCount = text.length() / segmentsCharLimit;
            if (text.length() % segmentsCharLimit != 0)
            {
                ++byteCount;
            }

            return byteCount;
        }

        return result.first;
    }

    /**
     * Get the remaining SMS characters.
     *
     * @param text The message text
     * @return Integer counter
     */
    public static int getSmsCounter(String text)
    {
        int remaining = 0;
        Pair<Integer, Integer> result = getGSMEncondingInfo(text);
        if (result == null)
        {
            if (getSmsCounterSegment(text) == 1) // Report the remaining char size, i.e. a single SMS message
            {
                // This is a single segment under UCS-2 limits, so 50 characters leaves 70 - 50 =
                // 20 remaining.
                remaining = getSingleSmsCharLimit(false) - text.length();
            }
            else
            {
                final int segmentsCharLimit = getConcatenatedSmsCharLimit(false);
                // return number of characters remaining, i.e. number of 7 bit septet units remaining in segment character counter units
                if (text.length() % segmentsCharLimit != 0)
                {
                    // With UCS-2 limits, 140 characters leaves 140 % 67 = 6 used in the last
                    // segment, so 67 - 6 = 61 remain. An exact multiple of 67 leaves remaining at
                    // 0.
                    remaining = segmentsCharLimit - text.length() % segmentsCharLimit;
                }
            }
        }
        else
        {
            remaining = result.second;
        }

        return remaining;
    }

    /**
     * Get the SMS counter representation as a {@link CharSequence} value.
     *
     * @param text The message text
     * @return CharSequence equivalent to the char counter
     */
    public static String getSmsCounterText(String text)
    {
        // The output has the form "remaining (segments)", for example "61 (3)".
        return getSmsCounter(text) + " (" + getSmsCounterSegment(text) + ")";
    }

    public static DialogConfig getStorageWarningDialog(Activity activity)
    {
        return new DialogConfig.Builder(0, 2)
                .dialogId("SD card unmounted")
                .title(activity.getString(R.string.tab_share))
                .message(activity.getString(R.string.chat_share_unmount_error))
                .addButton(activity.getString(R.string.dialog_mount), 0, new SelectionListener()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        final Intent intent = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
                        // The new-task flag is needed because the settings screen is started from
                        // the application context, not from an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        WmcApplication.getContext().startActivity(intent);
                    }
                })
                .addButton(activity.getString(R.string.dialog_cancel), 2, new SelectionListener()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                    }
                }).
                        build();
    }

    public static DialogConfig createSelectSubjectDialog(final Activity activity, final Set<URI> participants, String title, final ChatController controller)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        final EditText editText = (EditText) inflater.inflate(R.layout.custom_dialog_input_text, null, true);

        // The subject is limited to 50 characters, and a toast is shown whenever input goes past
        // that.
        InputFilter[] filters = {new InteractiveLengthFilter(50, editText, new ILengthFilterCallback()
        {
            @Override
            public void onLengthExceeded()
            {
                Toast.makeText(activity, R.string.group_chat_max_subject_length_reached, Toast.LENGTH_SHORT).show();
            }
        })};
        // The filter is only applied when the inflated view is an EditText.
        if (editText != null)
        {
            editText.setFilters(filters);
        }

        return new DialogConfig.Builder(0, 2)
                .dialogId("Subject selected")
                .title(title)
                .viewType(3)
                .externalView(editText)
                .addButton(activity.getString(R.string.dialog_start), 0, new SelectionListener()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        // The subject is read back from the dialog, which is assumed to be a
                        // CustomButtonDialog.
                        final String subject = ((CustomButtonDialog) dialog).getEditTextValue();
                        controller.startGroupChat(participants, subject);
                    }
                }).addButton(activity.getString(R.string.dialog_cancel), 2, new SelectionListener()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                    }
                }).build();
    }

    public static DialogConfig getSpecialCharactersWarningDialog(final Context context, final View.OnClickListener onClickListener)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.custom_dialog_submenu_checkbox, null);
        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.cb_selection);
        // The box starts checked, so pressing OK turns the warning off unless the user unchecks
        // it.
        checkBox.setChecked(true);
        checkBox.setText(context.getString(R.string.dialog_dont_remind_me_anymore));

        return new DialogConfig.Builder(0, 2)
                .dialogId("Confirm block contact")
                .title(context.getString(R.string.dialog_special_characters_title))
                .message(context.getString(R.string.dialog_special_characters_text))
                .viewType(10)
                .externalView(view)
                .addButton(context.getString(R.string.dialog_ok), 0, new SelectionListener()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        DialogManager.dismissDialog(dialog);
                        if (checkBox.isChecked())
                        {
                            PreferencesHelper.disableSimpleCharactersSmsWarning(context);
                        }

                        if (onClickListener != null)
                        {
                            // The listener receives a null view.
                            onClickListener.onClick(null);
                        }
                    }
                }).build();
    }

    /**
     * Get the chat background corresponding to the supplied {@code filename}
     *
     * @param filename The chat background's filename.
     * @return File.
     */
    public static File getChatBackground(Context mContext, String filename)
    {
        // Custom backgrounds live under "chat_backgrounds" in app-private storage, while bundled
        // ones are read from assets.
        return new File(mContext.getFilesDir(), "chat_backgrounds/" + filename);
    }

    /**
     * Get the chat background corresponding to the supplied {@code filename}
     *
     * @param context  Context
     * @param filename The chat background's filename
     * @return Bitmap chat background
     */
    public static Bitmap getChatWallpaper(Context context, String filename)
    {
        return AppUtils.getBitmapFromAssets(context, "wallpapers/" + filename);
    }

    /**
     * Checks if a specific chat has a background
     *
     * @param chatId The chat id to be checked
     * @return True if the chat has a background
     */
    public static boolean hasChatBackground(Context context, String chatId)
    {
        ChatWallpaper cw = null;
        ChatWallpaper defaultWallpaper = null;
        try
        {
            cw = (ChatWallpaper) ChatBackgroundDatabaseAdapter.getInstance().read(chatId);
            defaultWallpaper = (ChatWallpaper) ChatBackgroundDatabaseAdapter.getInstance().read("default_background");
        }
        catch (IllegalStateException ex)
        {
            Logger.error("ChatUtils", "IllegalStateException reading chat wallpaper");
        }
        catch (NullPointerException e)
        {
            Logger.error("ChatUtils", "NullPointerException reading chat wallpaper");
        }

        // A chat with no record of its own uses the "default_background" record. A chat with its
        // own record also needs hasWallpaper(). In both cases the file must exist in private
        // storage or match a bundled wallpaper name. When a database read throws, that read stays
        // null.
        return (cw == null && defaultWallpaper != null && (getChatBackground(context, defaultWallpaper.getFilename()).exists() || isAWallpaper(context, defaultWallpaper.getFilename())))
                || (cw != null && cw.hasWallpaper() && (getChatBackground(context, cw.getFilename()).exists() || isAWallpaper(context, cw.getFilename())));
    }

    /**
     * Get the chat background's filename (the form the older wallpaper screens call)
     */
    public static String getChatBackgroundFilename(Context context, String chatId)
    {
        return getChatBackgroundFilename(chatId);
    }

    /**
     * Get the chat background's filename
     *
     * @param chatId The chat id attach to background
     * @return The filename related with the chatId
     */
    public static String getChatBackgroundFilename(String chatId)
    {
        ChatWallpaper cw = null;
        try
        {
            cw = (ChatWallpaper) ChatBackgroundDatabaseAdapter.getInstance().read(chatId);
        }
        catch (IllegalStateException ex)
        {
            Logger.error("ChatUtils", "IllegalStateException reading chat wallpaper");
        }
        catch (NullPointerException e)
        {
            Logger.error("ChatUtils", "NullPointerException reading chat wallpaper");
        }

        // When no record is found or the read fails, the result is the same key that
        // hasChatBackground() uses for the default record.
        return cw != null ? cw.getFilename() : "default_background";
    }

    /**
     * Get if is a WMC wallpaper
     *
     * @param filename The chat background's filename.
     * @return true if is a wallpaper
     */
    public static boolean isAWallpaper(Context context, String filename)
    {
        if (orderedWallpapers == null)
        {
            orderedWallpapers = getOrderedWallpaperList(context);
        }

        if (orderedWallpapers != null)
        {
            for (String wallpaper : orderedWallpapers)
            {
                if (wallpaper.equals(filename))
                {
                    return true;
                }
            }
            return false;
        }
        else
        {
            return false;
        }
    }

    public static boolean isApplicationOgg(String type)
    {
        // The match ignores case, and type must not be null.
        return type.equalsIgnoreCase("application/ogg");
    }

    public static boolean isFileTransferFailedStatus(FileTransferInfo.State ftState)
    {
        // Local or remote cancellation and expiry all count as failures, together with
        // FT_STATE_FAILED.
        switch (ftState)
        {
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            case FT_STATE_FAILED:
                return true;
            default:
                return false;
        }
    }

    public static String verifySMSCharset(String text)
    {
        boolean isAutomaticInputModeSet = PreferencesHelper.isSmsAutomaticInputMode(WmcApplication.getContext());
        boolean isSimpleCharactersMode = PreferencesHelper.isSimpleCharactersSmsEnabled(WmcApplication.getContext());

        // Greek-aware translation is used only in simple-characters mode and only when the text
        // contains Hellenic characters. Otherwise, simple mode translates to plain GSM. If either
        // translation throws, the text is kept unchanged.
        final boolean replaceHellenicChars = isSimpleCharactersMode && GsmCharset.hasHellenicChars(text);
        if (replaceHellenicChars)
        {
            try
            {
                text = GsmCharset.utfToGsmStringOrFail(text, true, true); // translate to Greek GSM charset
            }
            catch (RuntimeException ignored)
            {
            }
        }
        else if (isSimpleCharactersMode)
        {
            // translate to ASCII GSM charset
            try
            {
                text = GsmCharset.utfToGsmStringOrFail(text, false, true);
            }
            catch (RuntimeException ignored)
            {
            }
        }

        // This conversion is not wrapped in a try block, so a RuntimeException from it reaches the
        // caller.
        if (!isAutomaticInputModeSet)
        {
            text = GsmCharset.utfToGsmStringOrFail(text, replaceHellenicChars, false);
        }

        return text;
    }

    public static void showSmsNoNetworkWarning(Context context)
    {
        final TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This only shows a warning and does not stop the send.
        if (telMgr.getNetworkType() == TelephonyManager.NETWORK_TYPE_UNKNOWN) // Check if it's possible to send the SMS
        {
            Logger.debug("ChatUtils", "Cant send SMS: no network available.");
            Toast.makeText(context, context.getString(R.string.chat_sms_no_service), Toast.LENGTH_SHORT).show();
        }
    }

    public static String ellipsizeFilename(String filename)
    {
        // A 25-character name becomes its first 20 characters followed by an ellipsis, 21
        // characters in all. A null name is returned as null.
        return (filename != null && filename.length() > 20) ? (filename.substring(0, 20) + '\u2026') : filename;
    }

    public static List<ChatEntryHeader> getPeersList(Map<URI, Pair<ChatMessage.State, Date>> chatPeers)
    {
        List<ChatEntryHeader> sentList = new LinkedList<>();
        List<ChatEntryHeader> deliveredList = new LinkedList<>();
        List<ChatEntryHeader> displayedList = new LinkedList<>();

        for (Map.Entry<URI, Pair<ChatMessage.State, Date>> entry : chatPeers.entrySet())
        {
            ChatEntryHeader entryHeader = new ChatEntryHeader(entry.getKey(), entry.getValue().first, entry.getValue().second);
            // Any state other than delivered or displayed is grouped with the sent entries.
            switch (entry.getValue().first)
            {
                // add sent ones into sentList
                case STATE_SENT:
                    sentList.add(entryHeader);
                    break;
                // add delivered ones into deliveredList
                case STATE_DELIVERED:
                    deliveredList.add(entryHeader);
                    break;
                case STATE_DISPLAYED:
                    displayedList.add(entryHeader);
                    break;
                default:
                    sentList.add(entryHeader);
            }
        }

        // sort each list
        Collections.sort(sentList);
        Collections.sort(deliveredList);
        Collections.sort(displayedList);

        // displayed entries first, then delivered, then sent
        displayedList.addAll(deliveredList);
        displayedList.addAll(sentList);
        return displayedList;
    }

    public static List<ChatEntryHeader> getFtPeersList(Map<URI, Pair<FileTransferInfo.DispositionState, Date>> chatPeers)
    {
        List<ChatEntryHeader> sentList = new LinkedList<>();
        List<ChatEntryHeader> deliveredList = new LinkedList<>();
        List<ChatEntryHeader> displayedList = new LinkedList<>();

        for (Map.Entry<URI, Pair<FileTransferInfo.DispositionState, Date>> entry : chatPeers.entrySet())
        {
            ChatEntryHeader entryHeader = new ChatEntryHeader(entry.getKey(), entry.getValue().first, entry.getValue().second);
            // Every disposition other than delivered or displayed is placed in the sent group.
            switch (entry.getValue().first)
            {
                // add delivered ones into deliveredList
                case DISPOSITION_STATE_DELIVERED:
                    deliveredList.add(entryHeader);
                    break;
                case DISPOSITION_STATE_DISPLAYED:
                    displayedList.add(entryHeader);
                    break;
                default:
                    sentList.add(entryHeader);
            }
        }

        // sort each list
        Collections.sort(sentList);
        Collections.sort(deliveredList);
        Collections.sort(displayedList);

        // displayed entries first, then delivered, then sent
        displayedList.addAll(deliveredList);
        displayedList.addAll(sentList);
        return displayedList;
    }

    public static Comparator getEntryDescendingOrderComparator()
    {
        return new Comparator<HistoryEntry>()
        {
            @Override
            public int compare(HistoryEntry entry1, HistoryEntry entry2)
            {
                // Null entries sort before non-null ones, and two nulls compare equal. Non-null
                // entries compare by the reverse natural order of their history position.
                return entry1 == null && entry2 == null ? 0 : entry1 == null ? -1 : entry2 == null ? 1 : entry2.getHistoryPosition().compareTo(entry1.getHistoryPosition());
            }
        };
    }

    /**
     * Get a bitmap containing the text to render, with a specific background color and text color/size
     *
     * @param context           App's context
     * @param text              Text to render
     * @param backgroundColorId BackgroundColor Id of a color defined in colors.xml
     * @param height            Height in pixels
     * @param width             Width in pixels
     * @param relativeTextSize  Text size relative to the smaller of height and width
     * @return Bitmap with text
     */
    public static Bitmap getRenderedText(Context context, CharSequence text, int backgroundColorId, int height, int width, float relativeTextSize)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.recent_participants_number, null, false);

        // A value of -1 selects the low-contrast white default. Any other value is read as a color
        // resource id.
        if (backgroundColorId != -1)
        {
            view.setBackgroundColor(context.getResources().getColor(backgroundColorId));
        }
        else
        {
            view.setBackgroundColor(context.getResources().getColor(R.color.wb_low_contrast_white));
        }

        TextView tvNumber = (TextView) view.findViewById(R.id.tv_particpants_number);
        // The text size in pixels is the smaller side multiplied by the factor. For a 40x40 px
        // square at 0.5, that gives 20 px.
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.min(height, width) * relativeTextSize);
        tvNumber.setText(text);

        // The view is measured unconstrained but then laid out at exactly width x height, so the
        // bitmap always has the requested size.
        int widthSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpecs, heightSpecs);
        view.layout(0, 0, width, height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Get a bitmap containing the default image, with a specific background color
     *
     * @param photo                Bitmap representing the photo
     * @param backgroundColorResId Resource ID of the drawable to be drawn in background
     * @return Rendered bitmap
     */
    public static Bitmap getRenderedDefaultPhoto(Bitmap photo, int backgroundColorResId)
    {
        Context context = WmcApplication.getContext();
        if (context == null)
        {
            // The method returns null when no application context is available, and callers must
            // handle that.
            return null;
        }

        View incomingView = LayoutInflater.from(context).inflate(R.layout.recent_participants_number, null, false);

        // Unlike getRenderedText(), this id is set as a background resource, not read as a color.
        if (backgroundColorResId != -1)
        {
            incomingView.setBackgroundResource(backgroundColorResId);
        }
        else
        {
            incomingView.setBackgroundColor(context.getResources().getColor(R.color.wb_low_contrast_white));
        }

        ImageView ivParticipant = (ImageView) incomingView.findViewById(R.id.iv_particpant_photo);
        ivParticipant.setVisibility(View.VISIBLE);
        ivParticipant.setImageBitmap(photo);

        TextView tvNumber = (TextView) incomingView.findViewById(R.id.tv_particpants_number);
        tvNumber.setVisibility(View.GONE);

        int width, height;
        if (photo != null)
        {
            width = photo.getWidth();
            height = photo.getHeight();
        }
        else
        {
            // With no photo, the bitmap is a 20dp square.
            width = (int) AppUtils.convertDpToPixel(context, 20);
            height = (int) AppUtils.convertDpToPixel(context, 20);
        }

        int widthSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpecs = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        incomingView.measure(widthSpecs, heightSpecs);
        incomingView.layout(0, 0, width, height);

        // A photo is drawn as RGB_565 with no alpha. The placeholder keeps ARGB_8888.
        Bitmap.Config config = photo != null ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        Canvas canvas = new Canvas(bitmap);
        incomingView.draw(canvas);
        return bitmap;
    }

    /**
     * Get a bitmap containing the contact's initials with a specific background color
     *
     * @param initials             Contact's initials
     * @param backgroundColorResId Resource ID of the drawable to be drawn in background
     * @return Rendered bitmap
     */
    public static Bitmap getRenderedInitialsPhoto(String initials, int backgroundColorResId)
    {
        Context context = WmcApplication.getContext();
        if (context == null)
        {
            return null;
        }

        Resources resources = context.getResources();
        Bitmap btmp = Bitmap.createBitmap((int) resources.getDimension(R.dimen.chat_list_avatar_width), (int) resources.getDimension(R.dimen.chat_list_avatar_height), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(btmp);

        Paint bg = new Paint();
        bg.setColor(0x222222);
        bg.setStyle(Paint.Style.FILL);

        Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        int textColor = Color.rgb(255, 255, 255);
        txt.setColor(textColor);
        txt.setTextSize(AppUtils.convertDpToPixel(context, 18));

        Rect bounds = new Rect();
        // The initials must not be null. The text is centred: x = (width - textWidth) / 2, and the
        // baseline is y = (height + textHeight) / 2. For a 48 px width and 20 px of text, x = 14.
        txt.getTextBounds(initials, 0, initials.length(), bounds);
        int x = (btmp.getWidth() - bounds.width()) / 2;
        int y = (btmp.getHeight() + bounds.height()) / 2;

        // A value of -1 selects the default color. Any other value is read as a color resource.
        if (backgroundColorResId != -1)
        {
            canvas.drawColor(resources.getColor(backgroundColorResId));
        }
        else
        {
            canvas.drawColor(resources.getColor(R.color.wb_low_contrast_white));
        }

        canvas.drawText(initials, x, y, txt);
        return btmp;
    }

    /**
     * Retrieves the background color for the contact, based on the contact first phone number
     *
     * @param contact Contact to retrieve the background color
     * @return Array Resourc ID
     */
    public static int getContactBackgroundColor(Contact contact)
    {
        URI uri = null;
        if (contact.getNumbersCount() > 0)
        {
            // The contact's first number is used to find a cached contact, and the URI is built
            // from that cached contact's own first number.
            List<Contact> cachedNumbers = ContactManager.getInstance().getCachedContactsByNumber(contact.getNumbers().get(0).getValue());
            if (cachedNumbers.size() > 0)
            {
                Contact c = cachedNumbers.get(0);
                if (c.getNumbersCount() > 0)
                {
                    uri = COMLibApp.comLibInstance().uri().builder(c.getNumbers().get(0).getValue()).build();
                }
            }
        }

        // If no number gave a URI, the display name is used instead. If building that fails, uri
        // stays null and the color becomes time-seeded.
        if (uri == null)
        {
            try
            {
                uri = COMLibApp.comLibInstance().uri().builder(contact.getDisplayName()).build();
            }
            catch (IllegalArgumentException e)
            {
                Logger.warn("ChatUtils", "getContactBackgroundColor - unable to create uri");
            }
        }

        return getContactBackgroundColor(uri);
    }

    /**
     * Retrieves the background color for the contact, based on its URI
     *
     * @param contactUri URI of the contact to retrieve the background color
     * @return Array Resource ID
     */
    public static int getContactBackgroundColor(URI contactUri)
    {
        return contactUri == null ? getContactBackgroundColor((String) null) : getContactBackgroundColor(contactUri.getUsername());
    }

    /**
     * Retrieves the background color for the contact, based on its username
     *
     * @param username Username of the contact to retrieve the background color
     * @return Array Resource ID
     */
    public static int getContactBackgroundColor(String username)
    {
        // The seed is the hash of the reversed username, so a given username always maps to the
        // same color. A null username seeds from the clock, so its color can differ on every call.
        int seed = username == null ? (int) System.currentTimeMillis() : new StringBuilder(username).reverse().toString().hashCode();
        Random generator = new Random(seed);
        // The index is in the range 0 to 6, so the themed color array needs at least seven
        // entries.
        int randomNumber = generator.nextInt(7);

        int attributesArrayColorsIndex = WmcApplication.getAttributeId(R.attr.arrayContactsBackgroundColors);
        TypedArray colors = WmcApplication.getContext().getResources().obtainTypedArray(attributesArrayColorsIndex);
        int backgroundColorId = colors.getResourceId(randomNumber, 0);
        // The resource id is copied out before recycling, because the TypedArray must not be read
        // after recycle().
        colors.recycle();
        return backgroundColorId;
    }

    /**
     * Sets the group chat notifications large picture.
     */
    public static void setGroupNotificationAvatar(Context context, int index, ImageView[] contactsPictures, View content, int participants, NotificationInfo localNotification)
    {
        Bitmap bitmap = getGroupAvatarBitmap(context, index, contactsPictures, content, participants);
        localNotification.setLargeIcon(bitmap);
    }

    /**
     * Creates a group chat notification large picture based on participants.
     */
    public static Bitmap getGroupAvatarBitmap(Context context, int index, ImageView[] contactsPictures, View content, int participants)
    {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.imageViewContactBackgroundDefaultColor, typedValue, true);
        int defaultBackgroundResId = typedValue.resourceId;

        // Slots from index up to 2 get placeholder images. Slot 3 always shows the participant
        // count, so the array needs at least four views.
        for (int i = index; i < 3; i++)
        {
            Bitmap rendered = ChatUtils.getRenderedDefaultPhoto(null, defaultBackgroundResId);
            contactsPictures[i].setImageBitmap(rendered);
        }

        Bitmap rendered = ChatUtils.getRenderedText(context, "" + participants, -1, (int) AppUtils.convertDpToPixel(context, 40), (int) AppUtils.convertDpToPixel(context, 40), 0.5f);
        contactsPictures[3].setImageBitmap(rendered);

        //Remove last empty image
        if (participants == 2)
        {
            int pixelsMarginSize = (int) (context.getResources().getDimension(R.dimen.group_chat_participant_avatar_width) + context.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
            content.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            contactsPictures[3].getLayoutParams().width = pixelsMarginSize;
        }
        else if (participants < 2)
        {
            int pixelsMarginSize = (int) (context.getResources().getDimension(R.dimen.group_chat_participant_avatar_width) + context.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
            content.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            content.findViewById(R.id.fl_middle_contacts_separator).setVisibility(View.GONE);
            contactsPictures[3].getLayoutParams().width = pixelsMarginSize;
            contactsPictures[3].getLayoutParams().height = pixelsMarginSize;
            contactsPictures[2].getLayoutParams().height = pixelsMarginSize;
            if (participants == 0)
            {
                contactsPictures[1].getLayoutParams().width = pixelsMarginSize;
                content.findViewById(R.id.fl_top_contacts_separator).setVisibility(View.GONE);
            }
            else
            {
                contactsPictures[1].getLayoutParams().height = pixelsMarginSize;
                LinearLayout.LayoutParams top_participant_pictureParams = (LinearLayout.LayoutParams) contactsPictures[0].getLayoutParams();
                top_participant_pictureParams.setMargins(0, 0, 0, (int) (context.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin)));
                contactsPictures[0].setLayoutParams(top_participant_pictureParams);
            }
        }

        int iconSize = (int) (context.getResources().getDimension(R.dimen.status_notification_gc_icon_size));
        final int contentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        content.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
        content.measure(contentMeasureSpec, contentMeasureSpec);
        content.layout(0, 0, iconSize, iconSize);

        // The icon is drawn as a square of the notification icon size and then converted to a
        // rounded bitmap.
        Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        content.draw(canvas);
        bitmap = RoundedImageView.convertToRoundedBitmap(bitmap, false);
        return bitmap;
    }

    /**
     * Get list of participants' contact ids, -1 for participants without a cached contact.
     *
     * @return List    Participants ids
     */
    public static List<Long> getParticipantsIds(Set<GroupChatParticipant> participants)
    {
        List<Long> participantsIds = new ArrayList<>();
        Contact contact;
        for (GroupChatParticipant participant : participants)
        {
            contact = ContactUtils.getCachedContact(participant.getUri().getUsername());
            if (contact != null)
            {
                participantsIds.add(contact.getId());
            }
            else
            {
                // A value of -1 is added for a participant with no cached contact, so the list
                // stays the same length as the set. Each index matches the participant at that
                // position in the iteration.
                participantsIds.add((long) -1);
            }
        }

        return participantsIds;
    }

    /**
     * Get participants URI's list.
     *
     * @param participants Participants
     * @return List of participants URI
     */
    public static List<URI> getParticipantsURIs(Set<GroupChatParticipant> participants)
    {
        List<URI> participantsURIs = new ArrayList<>();
        for (GroupChatParticipant participant : participants)
        {
            participantsURIs.add(participant.getUri());
        }

        return participantsURIs;
    }

    /**
     * Get URI from an history entry
     *
     * @param entry Entry from which the URI should be extracted
     * @return Extracted URI
     */
    public static URI getPeerFromEntry(HistoryEntry entry)
    {
        URI uri;
        switch (entry.getHistoryId().getEntryType())
        {
            case 1: // chat message
                // In a group chat the sender comes from getFrom(), while one-to-one messages use
                // the peer.
                if (entry.isGC())
                {
                    uri = ((GroupChatMessage) ((HistoryEntryData) entry).getData()).getFrom();
                }
                else
                {
                    uri = ((ChatMessage) ((HistoryEntryData) entry).getData()).getPeer();
                }
                break;
            case 2: // file transfer
                uri = ((FileTransferInfo) ((HistoryEntryData) entry).getData()).getFrom();
                break;
            case 16384: // location
                uri = ((Location) ((HistoryEntryData) entry).getData()).getFrom();
                break;
            default:
                uri = entry.getURI();
                break;
        }

        return uri;
    }

    /**
     * Converts the given <code>uri</code> based on the given <code>messageType</code>
     *
     * @param uri         Uri to be converted
     * @param messageType Message Type
     * @return URI converted
     */
    public static URI convertUri(URI uri, ChatMessage.Tech messageType, boolean converToMms)
    {
        // A Namek contact is returned unchanged, before any conversion by technology.
        boolean isNamekContact = NamekUtils.isNamekContact(uri);
        if (isNamekContact)
        {
            return uri;
        }

        switch (messageType)
        {
            // For XMS, the URI is converted to the MMS or SMS schema and tagged with the selected
            // SIM's slot.
            case TECH_XMS:
                // Get converted URI
                if (converToMms)
                {
                    uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_MMS);
                    uri = URI.Builder.setSlotParameter(uri, SimUtils.getSelectedSim().getSlotId());
                }
                else
                {
                    uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_SMS);
                    uri = URI.Builder.setSlotParameter(uri, SimUtils.getSelectedSim().getSlotId());
                }
                break;
            default:
                // For every other technology, a non-group URI becomes a TEL URI. Group chat URIs
                // stay as they are.
                if (!GroupChatUtils.isGroupChatURI(uri))
                {
                    uri = COMLibApp.uri().utils().convertURI(uri, URI.Schema.SCHEMA_TEL);
                }
                break;
        }
        return uri;
    }

    public static String[] getOrderedWallpaperList(Context context)
    {
        final String[] result;

        String[] wallpaperFileList = null;
        try
        {
            //Obtain a list with all wallpaper's file names
            wallpaperFileList = context.getAssets().list("wallpapers");
        }
        catch (final IOException e)
        {
            Logger.error("ChatUtils", "Unable to load the wallpapers list");
        }

        if (wallpaperFileList != null)
        {
            final String[] orderedList;
            try
            {
                // The order comes from the chat_wallpapers array. Names in the array that have no
                // asset file are dropped, and so are asset files that the array does not list. If
                // the array cannot be read, the asset list is returned unsorted.
                orderedList = context.getResources().getStringArray(R.array.chat_wallpapers);
            }
            catch (final Exception e)
            {
                return wallpaperFileList;
            }
            final List<String> list = Arrays.asList(wallpaperFileList);
            final List<String> sorted = new ArrayList<>();
            // At this stage, we're going to use the order in which the wallpapers are placed in the "chat_wallpapers" string array
            for (final String name : orderedList)
            {
                if (list.contains(name))
                {
                    sorted.add(name);
                }
            }
            result = sorted.toArray(new String[sorted.size()]);
        }
        else
        {
            // The result is null only when listing the "wallpapers" asset folder failed.
            result = null;
        }

        return result;
    }

    /**
     * Marks chat list entries whose peers belong to the same contact (with more than one number) as not distinct. The first entry found for such a
     * contact is marked as distinct until another entry of the same contact is found.
     */
    public static void checkDistinctConversationsWithSameContact(List<ChatListEntry> allEntries)
    {
        SparseIntArray processedEntries = new SparseIntArray();
        for (int i = 0; i < allEntries.size(); i++)
        {
            ChatListEntry entry = allEntries.get(i);
            if (entry == null || entry.getPeer() == null)
            {
                continue;
            }
            Contact contact = ChatManager.getInstanceInternal().getContactInfo(entry.getPeer().getUsername());
            // Contacts with a single number, or with no contact found, are left unchanged.
            if (contact != null && contact.getNumbersCount() > 1)
            {
                // Contact ids are cast to int as keys. Each value is the position of the latest
                // entry for that contact, and -1 means none. For entries 0, 3 and 5 of one
                // contact, every one of them ends up marked not distinct.
                int processedEntryPosition = processedEntries.get((int) contact.getId(), -1);
                if (processedEntryPosition != -1) // there is already entry from same contact to be differentiated with the other one
                {
                    allEntries.get(processedEntryPosition).setIsContactDistinct(false);
                    entry.setIsContactDistinct(false);
                    processedEntries.put((int) contact.getId(), i); // override existing entry
                }
                else // first entry from this contact
                {
                    entry.setIsContactDistinct(true);
                    processedEntries.put((int) contact.getId(), i);
                }
            }
        }
    }

    /**
     * Iterates the group chat's participants to create a list of {@link PluginParticipant}'s, which has the necessary data as an alternative to a
     * {@link GroupChatInfo} object
     *
     * @param chatInfo GroupChatInfo object to extract the data
     * @return List of PluginParticipant objects
     */
    public static List<PluginParticipant> getluginParticipants(GroupChatInfo chatInfo)
    {
        List<PluginParticipant> result = new ArrayList<>();

        for (GroupChatParticipant participant : chatInfo.getParticipants())
        {
            // The number is in tel format. Name lookups use the same participant URI.
            String formatedNumber = AppUtils.getTelFormatUri(participant.getUri());
            String contactName = ContactUtils.getContactName(participant.getUri());
            // The name is null when the contact name equals the username, meaning no stored name
            // was found.
            String name = contactName.equals(participant.getUri().getUsername()) ? null : contactName;

            result.add(new PluginParticipant(formatedNumber, name));
        }

        // add own user to the list as well
        URI ownPhoneNumberUri = AppUtils.getMyPhoneNumber();
        String ownName = COMLibApp.comLibInstance().apis().presence().getOwnPresenceData().getName();
        // The own user is marked with the true flag, and a missing presence name becomes "".
        result.add(new PluginParticipant(AppUtils.getTelFormatUri(ownPhoneNumberUri), TextUtils.isEmpty(ownName) ? "" : ownName, true));

        return result;
    }

    /**
     * Load notification contact images.
     */
    public static void loadParticipantImages(final URI conversationUri, final List<Long> participantsIds, final List<URI> usernames, final Activity activity, final ImageView imageView)
    {
        List<Participant> participants = new ArrayList<>(participantsIds.size());
        for (int i = 0; i < participantsIds.size(); i++)
        {
            // The ids and URIs are paired by index, so usernames must hold at least as many
            // entries as participantsIds.
            participants.add(new Participant(participantsIds.get(i), usernames.get(i)));
        }

        renderGroupNotificationAvatar(conversationUri, participants, activity, imageView);
    }

    /**
     * Get notification avatar for any conversation.
     *
     * @param conversationUri Conversation uri to check and generate the bitmap to the notification
     * @param participants    Conversation participants
     * @param activity        Activity where the notification is displayed
     * @param imageView       ImageView where the notification/bitmap is rendered..
     */
    private static void renderGroupNotificationAvatar(final URI conversationUri, final List<Participant> participants, final Activity activity, final ImageView imageView)
    {
        final View content = LayoutInflater.from(activity).inflate(R.layout.group_chat_notification_avatar, null, false);
        final int notificationParticipants = participants.size();
        final ImageView[] contactsPictures = {(ImageView) content.findViewById(R.id.iv_contact_picture_1), (ImageView) content.findViewById(R.id.iv_contact_picture_2), (ImageView) content.findViewById(R.id.iv_contact_picture_3), (ImageView) content.findViewById(R.id.iv_contact_picture_4)};
        int participantNumber = 0;
        // The list is sorted in place by Participant's natural order. The same list is captured by
        // the photo callbacks below.
        Collections.sort(participants);
        for (Participant entry : participants)
        {
            // At most three participant photos are shown, because the last slot is reserved for
            // the participant count.
            if (participantNumber == contactsPictures.length - 1)
            {
                break;
            }
            contactsPictures[participantNumber].setVisibility(View.VISIBLE);
            ContactPhotoBitmap cpb = ContactManager.getInstanceInternal().getContactPhoto(entry.getParticipantId(), true, new IContactLoadedCallback()
            {
                @Override
                public void onDetailsLoaded(Contact contact)
                {
                }

                @Override
                public void onPhotoLoaded(long contactId, ContactPhotoBitmap bitmap)
                {
                    // The whole avatar is rebuilt first. Its cache write is queued on the UI
                    // thread before the runnable below, so the view reads the refreshed bitmap.
                    renderGroupNotificationAvatar(conversationUri, participants, activity, imageView);
                    if (imageView != null && activity != null)
                    {
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                imageView.setImageBitmap(BitmapCache2.getInstance().getBitmapFromMemCache(conversationUri.getUsername()));
                            }
                        });
                    }
                }
            }, false, false);
            //Set default picture, if it is necessary
            if (cpb == null || cpb.isDefault())
            {
                // A missing or default photo is replaced by an initials image, and then by a
                // generic default photo if that also fails.
                int defaultBackgroundResId = getContactBackgroundColor(entry.getParticipantUri());
                cpb = ContactManager.getInstanceInternal().getInitialsPhotoRendered(activity, entry.getParticipantUri(), defaultBackgroundResId);
                if (cpb == null)
                {
                    cpb = ContactManager.getInstanceInternal().getDefaultPhotoRendered(activity, defaultBackgroundResId);
                }
            }
            contactsPictures[participantNumber].setImageBitmap(cpb.getAvatar());
            participantNumber++;
        }

        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.imageViewContactBackgroundDefaultColor, typedValue, true);
        int defaultBackgroundResId = typedValue.resourceId;

        // This fills the first three slots that have no participant photo with placeholders.
        for (int i = participantNumber; i < 3; i++)
        {
            Bitmap rendered = ChatUtils.getRenderedDefaultPhoto(null, defaultBackgroundResId);
            contactsPictures[i].setImageBitmap(rendered);
        }

        //Remove last empty image
        if (notificationParticipants == 2)
        {
            int pixelsMarginSize = (int) (activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_width) + activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
            content.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            contactsPictures[3].getLayoutParams().width = pixelsMarginSize;
        }
        else if (notificationParticipants < 2)
        {
            int pixelsMarginSize = (int) (activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_width) + activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin));
            content.findViewById(R.id.fl_bottom_contacts_separator).setVisibility(View.GONE);
            content.findViewById(R.id.fl_middle_contacts_separator).setVisibility(View.GONE);
            contactsPictures[3].getLayoutParams().width = pixelsMarginSize;
            contactsPictures[3].getLayoutParams().height = pixelsMarginSize;
            contactsPictures[2].getLayoutParams().height = pixelsMarginSize;

            if (notificationParticipants == 0)
            {
                contactsPictures[1].getLayoutParams().width = pixelsMarginSize;
                content.findViewById(R.id.fl_top_contacts_separator).setVisibility(View.GONE);
            }
            else
            {
                contactsPictures[1].getLayoutParams().height = pixelsMarginSize;
                LinearLayout.LayoutParams top_participant_pictureParams = (LinearLayout.LayoutParams) contactsPictures[0].getLayoutParams();
                top_participant_pictureParams.setMargins(0, 0, 0, (int) (activity.getResources().getDimension(R.dimen.group_chat_participant_avatar_margin)));
                contactsPictures[0].setLayoutParams(top_participant_pictureParams);
            }
        }

        // The count is drawn in a 40dp square with text at half its side.
        final Bitmap rendered = ChatUtils.getRenderedText(activity, "" + notificationParticipants, -1, (int) AppUtils.convertDpToPixel(activity, 40), (int) AppUtils.convertDpToPixel(activity, 40), 0.5f);
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                contactsPictures[3].setImageBitmap(rendered);

                // The icon here is a fixed 52dp, rather than the dimension used in
                // getGroupAvatarBitmap().
                int iconSize = (int) (AppUtils.convertDpToPixel(activity, 52));
                final int contentMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                content.setLayoutParams(new ViewGroup.LayoutParams(iconSize, iconSize));
                content.measure(contentMeasureSpec, contentMeasureSpec);
                content.layout(0, 0, iconSize, iconSize);

                Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_4444);
                Canvas canvas = new Canvas(bitmap);
                content.draw(canvas);
                // The result is delivered only through the memory cache, keyed by the conversation
                // username.
                BitmapCache2.getInstance().addBitmapToMemoryCache(conversationUri.getUsername(), bitmap);
            }
        });
    }

    /**
     * Unmutes an existing group chat.
     *
     * @param activity Activity in which the appropriate UI will be showed
     * @param chatUri  URI of the group chat to unmute
     */
    public static void unmuteGroupChat(Activity activity, URI chatUri)
    {
        // The method only acts when the URI is a group chat and a mute record exists. The record
        // is deleted before listeners are notified.
        if (GroupChatUtils.isGroupChatURI(chatUri) && GroupChatMuteNotificationDatabaseAdapter.getInstance().read(chatUri.toString()) != null)
        {
            GroupChatMuteNotificationDatabaseAdapter.getInstance().delete(chatUri.toString());
            Intent intent = new Intent("broadcast_group_mute_changed").putExtra("com.ixvoza.messaging.intent.extra.URI", chatUri.toString());
            LocalBroadcastManager.getInstance(WmcApplication.getContext()).sendBroadcast(intent);

            // The toast appears only when an activity is supplied. The broadcast is sent either
            // way.
            if (activity != null)
            {
                Toast.makeText(activity, activity.getString(R.string.group_chat_unmute_toast), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Retrieves the correct string value of a chat message's content.
     *
     * @param message {@link ChatMessage} object.
     * @return The chat message's content, translated, if applicable.
     */
    public static String getChatMessageContent(ChatMessage message)
    {
        if (message == null)
        {
            return "";
        }

        // Chatbot suggestions are shown as the outgoing chatbot text, and shared device data is
        // shown as a fixed string. All other content is returned raw.
        return TextUtils.equals(MediaTypeUtils.getChatbotSuggestionsMimeType().toString(), message.getContenttype().toString())
                ? ChatbotFactory.getOutgoingChatbotMessage(message.getContent())
                : TextUtils.equals(MediaTypeUtils.getChatbotSharedDataMimeType().toString(), message.getContenttype().toString())
                ? WmcApplication.getContext().getString(R.string.chatbots_device_info_shared)
                : message.getContent();
    }

    /**
     * Register files from a conversation with a specific URI
     *
     * @param uri      {@link URI} of the conversation
     * @param callback Callback to know when files have been registered
     */
    public static void registerFilesForUri(URI uri, final OperationCallback callback)
    {
        HistoryFilter filter = new HistoryFilter();
        filter.setTypes(2); // file transfers
        filter.setOffset(0);
        filter.setCount(0);
        COMLibApp.comLibCoreInstance().apis().history().loadChat(new HistoryAPI.ChatLoadedCallback()
        {
            @Override
            public void onChatLoaded(List<HistoryEntry> historyEntries)
            {
                FileTransferInfo ftInfo;
                for (HistoryEntry entry : historyEntries)
                {
                    // The entry type is checked again here, even though the filter already asks
                    // for file transfers only.
                    if (entry.getHistoryId().getEntryType() == 2) // file transfer
                    {
                        ftInfo = ((FileTransferInfo) ((HistoryEntryData) entry).getData());
                        COMLibApp.comLibInstance().apis().fileManager().registerFile(ftInfo.getFilePath());
                    }
                }

                // The callback is optional. It runs once, after every file in the loaded history
                // has been registered.
                if (callback != null)
                {
                    callback.onOperationCompleted();
                }
            }
        }, uri, filter);
    }

    /**
     * Replaces the first enriched entry of the given history entry with its chatbot message content, wrapped together with the given data.
     *
     * @param historyEntry {@link HistoryEntry}
     * @param data         {@link Object} data to attach
     */
    public static void updateChatbotMessageContent(@NonNull final HistoryEntry historyEntry, @NonNull final Object data)
    {
        HistoryEntry entry = HistoryEntryUtils.getChatbotMessageContent(historyEntry);
        EnrichedHistoryEntryData enrichedHistoryEntryData = new EnrichedHistoryEntryData(entry, data);
        // This replaces index 0, so the enriched entry list must already hold at least one
        // element.
        historyEntry.getEnrichedEntries().set(0, enrichedHistoryEntryData);
    }

    /**
     * Technology a chat message is sent with.
     */
    public enum TECH_TYPE {
        TECH_CHAT,
        TECH_SMS,
        TECH_MMS
    }

    /**
     * Delivery state of an outgoing group chat message over all its participants: sent (no one
     * has it yet), partial (some have it), delivered or displayed by all, or delivered to all and
     * displayed by some.
     */
    public enum GC_PARTIAL_STATE {
        STATE_SENT,
        STATE_PARTIAL,
        STATE_DELIVERED,
        STATE_DISPLAYED,
        STATE_DELIVERED_DISPLAYED
    }

    /**
     * Combines the participant states of a group chat message entry; an entry that holds no group
     * chat message, or has no participants, counts as sent.
     */
    public static GC_PARTIAL_STATE getGroupChatPartialState(Entry entry) {
        if (entry == null || !(entry.getData() instanceof GroupChatMessage)) {
            return GC_PARTIAL_STATE.STATE_SENT;
        }
        Map<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>> states =
                ((GroupChatMessage) entry.getData()).getParticipantStates();
        if (states == null || states.isEmpty()) {
            return GC_PARTIAL_STATE.STATE_SENT;
        }
        int delivered = 0;
        int displayed = 0;
        for (Pair<GroupChatMessage.GroupChatMessageState, Date> state : states.values()) {
            if (state == null || state.first == null) {
                continue;
            }
            if (state.first == GroupChatMessage.GroupChatMessageState.GCM_STATE_DISPLAYED) {
                displayed++;
            } else if (state.first == GroupChatMessage.GroupChatMessageState.GCM_STATE_DELIVERED) {
                delivered++;
            }
        }
        int total = states.size();
        if (displayed == total) {
            return GC_PARTIAL_STATE.STATE_DISPLAYED;
        }
        if (delivered + displayed == total) {
            return displayed > 0 ? GC_PARTIAL_STATE.STATE_DELIVERED_DISPLAYED : GC_PARTIAL_STATE.STATE_DELIVERED;
        }
        return delivered + displayed > 0 ? GC_PARTIAL_STATE.STATE_PARTIAL : GC_PARTIAL_STATE.STATE_SENT;
    }

    /**
     * The peers of a group chat message of the older chat screens, with their states.
     */
    public static List<GroupChatPeerInfo> getPeersList(GroupChatPeersWrapper groupChatPeersWrapper) {
        return groupChatPeersWrapper != null ? groupChatPeersWrapper.getPeersInfoList() : new ArrayList<GroupChatPeerInfo>();
    }

    /**
     * The username of who sent an entry: the sender of a group chat message, else the peer.
     */
    public static String getPeerFromEntry(Entry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.getData() instanceof GroupChatMessage) {
            URI from = ((GroupChatMessage) entry.getData()).getFrom();
            return from != null ? from.getUsername() : null;
        }
        return entry.getPeer() != null ? entry.getPeer().getUsername() : null;
    }
}
