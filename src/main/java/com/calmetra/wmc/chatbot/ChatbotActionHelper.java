/*
 * Turns a tapped chatbot action suggestion into a device action on the chat screen.
 * processActionClicked reads the action's type code, casts the item to the matching action class
 * and passes it to one handler: a calendar choice dialog, a phone call, a device-info sharing
 * dialog, a chat compose screen, a map or location share, a settings action or a URL. When the
 * phone cannot handle the main intent, the calendar, dialer and map handlers open the action's own
 * fallback URL instead. openUrlOrError shows the generic error toast when that URL is empty or
 * cannot be resolved either.
 */
package com.calmetra.wmc.chatbot;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotCalendarAction;
import com.calmetra.botcommunication.entities.ChatbotComposeAction;
import com.calmetra.botcommunication.entities.ChatbotDialerAction;
import com.calmetra.botcommunication.entities.ChatbotMapAction;
import com.calmetra.botcommunication.entities.ChatbotSettingsAction;
import com.calmetra.botcommunication.entities.ChatbotSharedData;
import com.calmetra.botcommunication.entities.ChatbotUrlAction;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chatbots.ChatbotsManagerProvider;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper that handles Chatbot suggestions.
 */
public final class ChatbotActionHelper {

    /**
     * Tag for Logger calls in this class, used by parseDate on bad input and by the settings
     * handler.
     */
    private static final String LOG_TAG = "ChatbotChatMessageHelper";

    /**
     * Calendar start times must be a date part, a literal T and a time part with no time zone;
     * SimpleDateFormat then reads them in the device's default time zone.
     */
    private static final String PATTERN_DATE = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * The item's type code must match its concrete class, because each case casts without
     * checking: 0 must be a ChatbotCalendarAction, 1 a ChatbotDialerAction, 3 a
     * ChatbotComposeAction, 4 a ChatbotMapAction, 5 a ChatbotSettingsAction and 6 a
     * ChatbotUrlAction, otherwise a ClassCastException is thrown. Type 2 is handled without a
     * cast, and any other code does nothing.
     */
    @UiThread
    public static void processActionClicked(@NonNull BaseChatFragment chatScreen, @NonNull String serviceId,
                                            @NonNull ChatbotActionBase item) {
        switch (item.getType()) {
            case 0:
                showCalendarDialog(chatScreen, (ChatbotCalendarAction) item);
                break;
            case 1:
                handleDialerAction(chatScreen, (ChatbotDialerAction) item);
                break;
            case 2:
                showDeviceInfoDialog(chatScreen, serviceId, item);
                break;
            case 3:
                handleComposeAction(chatScreen, (ChatbotComposeAction) item);
                break;
            case 4:
                handleMapAction(chatScreen, (ChatbotMapAction) item, serviceId);
                break;
            case 5:
                handleSettingsAction(serviceId, (ChatbotSettingsAction) item);
                break;
            case 6:
                handleUrlAction(chatScreen, (ChatbotUrlAction) item);
                break;
            default:
                break;
        }
    }

    /**
     * Helper method to show calendar dialog.
     */
    @UiThread
    private static void showCalendarDialog(@NonNull final BaseChatFragment chatScreen, @NonNull final ChatbotCalendarAction calendarAction) {
        // The title is the event start formatted with its day of week; an unparseable start time
        // becomes the current time in parseDate, so the title still shows a date.
        final String formattedTitle = AppUtils.getFormattedTimeFullWithDayOfWeek(chatScreen.getContext(), parseDate(calendarAction.getStartTime()));
        // Each list item dismisses the dialog first, then builds a calendar intent at the start
        // time and either starts it or opens the action's fallback URL.
        DialogConfig config = new DialogConfig.Builder(1, 2)
                .dialogId("Open calendar")
                .title(formattedTitle)
                .addItem(chatScreen.getString(R.string.calendar_event_create_an_event), new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        Intent intent = IntentUtils.openCalendar(parseDate(calendarAction.getStartTime()));
                        // Checking resolution before startActivity avoids an
                        // ActivityNotFoundException when no app handles calendar intents.
                        if (!canResolveIntent(chatScreen, intent)) {
                            openCalendarFallback(chatScreen, calendarAction);
                        } else {
                            chatScreen.startActivity(intent);
                        }
                    }
                })
                .addItem(chatScreen.getString(R.string.calendar_event_show_in_calendar), new SelectionListener() {
                    @Override
                    public void onSelection(DialogFragment dialog) {
                        DialogManager.dismissDialog(dialog);
                        Intent intent = IntentUtils.openCalendar(parseDate(calendarAction.getStartTime()));
                        if (!canResolveIntent(chatScreen, intent)) {
                            openCalendarFallback(chatScreen, calendarAction);
                        } else {
                            chatScreen.startActivity(intent);
                        }
                    }
                })
                .build();
        DialogManager.createDialog(config);
    }

    /**
     * Never returns null: input that does not match PATTERN_DATE is logged and replaced by the
     * current time. A new formatter is built on each call, so no parsing state is shared between
     * calls.
     */
    @NonNull
    private static Date parseDate(String value) {
        SimpleDateFormat sdf = new SimpleDateFormat(PATTERN_DATE, Locale.getDefault());
        Date date;
        try {
            date = sdf.parse(value);
        } catch (ParseException e) {
            Logger.error(LOG_TAG, "parseDate. Unable to parse date. " + value);
            date = new Date();
        }
        return date;
    }


    /**
     * An invalid phone number skips the call and goes straight to the action's fallback URL. A
     * valid number is wrapped in a URI, and dialer types 0, 1 and 2 each go to a startCsCall
     * variant; any other dialer type does nothing.
     */
    @UiThread
    private static void handleDialerAction(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotDialerAction item) {
        if (!ChatbotsUtils.isValidPhoneNumber(item.getPhoneNumber())) {
            openDialerFallback(chatScreen, item);
        } else {
            URI.Builder uriBuilder = COMLibApp.uri().builder(item.getPhoneNumber());
            switch (item.getDialerType()) {
                case 0:
                    startCsCallForDialer(chatScreen, item, uriBuilder.build());
                    break;
                case 1:
                    startCsCall(chatScreen, item, uriBuilder.build());
                    break;
                case 2:
                    startCsCallForChat(chatScreen, item, uriBuilder.build());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * On OK, the battery level, device model, chatbot version, client vendor and app version are
     * packed into ChatbotSharedData. ChatbotFactory turns that into message text, which is sent to
     * the bot with the shared-data MIME type. Cancel only dismisses the dialog.
     */
    @UiThread
    private static void showDeviceInfoDialog(@NonNull final BaseChatFragment chatScreen,
                                             @NonNull String serviceId, @NonNull ChatbotActionBase item) {
        // Populate the dialog config
        DialogConfig config = new DialogConfig.Builder(0, 2)
                .dialogId("Share device info")
                .persistent(false)
                .title(WmcApplication.getContext().getString(R.string.dialog_chatbot_device_specifics_title))
                .message(WmcApplication.getContext().getString(R.string.dialog_chatbot_device_specifics_description))
                .addButton(WmcApplication.getContext().getString(R.string.dialog_ok), 0, new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                Context context = WmcApplication.getContext();
                                // A null receiver registers nothing; the call only returns the
                                // last sticky battery broadcast, which can be null.
                                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                                // Stays -1 when there is no sticky intent or the intent lacks
                                // EXTRA_LEVEL, and that -1 is shared as is.
                                int batteryLevel = -1;
                                if (batteryIntent != null) {
                                    batteryLevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                                }
                                ChatbotSharedData data = new ChatbotSharedData(Build.MODEL, ChatbotsManagerProvider.getInstance().getChatbotVersion(),
                                        ChatbotsManagerProvider.getInstance().getClientVendor(), AppUtils.getApplicationVersion(context), batteryLevel);
                                String response = ChatbotFactory.getSharedDataMessage(data);
                                chatScreen.sendChatbotMessage(response, MediaTypeUtils.getChatbotSharedDataMimeType(), true);
                                dialog.dismiss();
                            }
                        }
                )
                .addButton(WmcApplication.getContext().getString(R.string.dialog_cancel), 1, new SelectionListener() {
                            @Override
                            public void onSelection(DialogFragment dialog) {
                                dialog.dismiss();
                            }
                        }
                )
                .build();

        DialogManager.createDialog(config);
    }

    /**
     * An invalid number only shows the invalid recipients toast. For a valid number, compose type
     * 0 opens the chat prefilled with the action's text, and types 1 and 2 open the chat with
     * share argument 5 or 1. Any other type leaves the intent null, so nothing starts.
     */
    @UiThread
    private static void handleComposeAction(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotComposeAction item) {
        if (!ChatbotsUtils.isValidPhoneNumber(item.getPhoneNumber())) {
            Toast.makeText(chatScreen.getContext(), R.string.dialog_invalid_recipients, Toast.LENGTH_SHORT).show();
        } else {
            URI.Builder uriBuilder = COMLibApp.uri().builder(item.getPhoneNumber());
            Intent intent = null;
            switch (item.getComposeType()) {
                case 0:
                    String message = item.getText();
                    intent = IntentUtils.openChat(chatScreen.getContext(), uriBuilder.build(), message, false);
                    break;
                case 1:
                    intent = IntentUtils.openChatWithShare(chatScreen.getContext(), uriBuilder.build(), 5);
                    break;
                case 2:
                    intent = IntentUtils.openChatWithShare(chatScreen.getContext(), uriBuilder.build(), 1);
                    break;
                default:
                    break;
            }

            if (intent != null) {
                chatScreen.startActivity(intent);
            }
        }
    }

    /**
     * Type 0 shows the given coordinates and label in a map app, falling back to the action's URL
     * when no app resolves the intent. Type 1 starts an outgoing location share for this chat.
     * Other types are ignored.
     */
    @UiThread
    private static void handleMapAction(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotMapAction item, @NonNull String serviceId) {
        switch (item.getMapActionType()) {
            case 0:
                Intent intent = IntentUtils.openLocation(chatScreen.getActivity(), item.getLatitude(), item.getLongitude(), item.getLabel(), null);
                if (!canResolveIntent(chatScreen, intent)) {
                    openMapFallback(chatScreen, item);
                } else {
                    chatScreen.startActivity(intent);
                }
                break;
            case 1:
                // Start share location
                startLocationShare(chatScreen, serviceId);
                break;
            default:
                break;
        }
    }

    @UiThread
    private static void handleSettingsAction(@NonNull String serviceId, @NonNull ChatbotSettingsAction item) {
        Logger.debug(LOG_TAG, "triggerSettingsEvent not implemented yet");
    }

    @UiThread
    private static void handleUrlAction(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotUrlAction item) {
        // No app that opens the URL gives the generic error toast instead of a crash.
        try {
            chatScreen.startActivity(IntentUtils.openUrl(item.getUrl()));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(chatScreen.getContext(), R.string.error_code_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The three fallback helpers differ only in which action's fallback URL they read; all error
     * handling is in openUrlOrError.
     */
    @UiThread
    private static void openCalendarFallback(@NonNull BaseFragment chatScreen, @NonNull ChatbotCalendarAction calendarAction) {
        openUrlOrError(chatScreen, calendarAction.getFallbackUrl());

    }

    @UiThread
    private static void openDialerFallback(@NonNull BaseFragment chatScreen, @NonNull ChatbotDialerAction dialerAction) {
        openUrlOrError(chatScreen, dialerAction.getFallbackUrl());
    }

    @UiThread
    private static void openMapFallback(@NonNull BaseFragment chatScreen, @NonNull ChatbotMapAction mapAction) {
        openUrlOrError(chatScreen, mapAction.getFallbackUrl());
    }

    /**
     * An empty or null URL and a URL that no installed app can view both get the same generic
     * error toast. Otherwise the URL is opened with ACTION_VIEW.
     */
    @UiThread
    private static void openUrlOrError(@NonNull BaseFragment chatScreen, @Nullable String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(chatScreen.getContext(), R.string.error_code_error, Toast.LENGTH_SHORT).show();
        } else {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setAction(Intent.ACTION_VIEW);
            if (!canResolveIntent(chatScreen, intent)) {
                Toast.makeText(chatScreen.getContext(), R.string.error_code_error, Toast.LENGTH_SHORT).show();
            } else {
                chatScreen.startActivity(intent);
            }
        }
    }

    /**
     * Asks the package manager of the fragment's activity whether any activity matches the intent,
     * so the fragment must be attached to an activity when this runs.
     */
    private static boolean canResolveIntent(@NonNull BaseFragment fragment, @NonNull Intent intent) {
        return intent.resolveActivity(fragment.getActivity().getPackageManager()) != null;
    }

    /**
     * Each startCsCall helper passes the username part of the URI built from the action's phone
     * number to AppUtils.startCsCall, with the same false flag and "chat" argument.
     */
    @UiThread
    private static void startCsCall(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotDialerAction item, @NonNull URI uri) {
        AppUtils.startCsCall(chatScreen.getActivity(), uri.getUsername(), false, "chat");
    }

    @UiThread
    private static void startCsCallForChat(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotDialerAction item, @NonNull URI uri) {
        AppUtils.startCsCall(chatScreen.getActivity(), uri.getUsername(), false, "chat");
    }

    @UiThread
    private static void startCsCallForDialer(@NonNull BaseChatFragment chatScreen, @NonNull ChatbotDialerAction item, @NonNull URI uri) {
        AppUtils.startCsCall(chatScreen.getActivity(), uri.getUsername(), false, "chat");
    }

    /**
     * Opens the outgoing location share screen for the chat's contact, passing "CHAT" or "SMS"
     * according to the fragment's tech type. Request code 18 routes the result back to the
     * fragment's onActivityResult.
     */
    @UiThread
    private static void startLocationShare(@NonNull BaseChatFragment chatScreen, @NonNull String serviceId) {
        Intent openLocationIntent = IntentUtils.startOutgoingLocationShare(chatScreen.getContext(), 2, chatScreen.getContactUri(),
                chatScreen.getTechType() == ChatUtils.TECH_TYPE.TECH_CHAT ? "CHAT" : "SMS");
        chatScreen.startActivityForResult(openLocationIntent, 18);
    }
}
