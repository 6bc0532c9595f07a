/*
 * Writes a SIM slot choice into an Intent or Bundle used for calling. getSimSlotForCalling asks
 * the shared messaging API for the selected slot, but only when isMultiSim is true.
 * populateIntentWithSimSlotId and populateBundleWithSimSlotId then pick a strategy by SDK level.
 * On Marshmallow and later the slot is mapped to an active SubscriptionInfo and then to a
 * call-capable PhoneAccountHandle. On Lollipop the same mapping goes through members found by
 * reflection in the static initializer, and below Lollipop every legacy extra key is set to the
 * slot number. The reflected members are static state shared by all calls; they are left null when
 * lookup fails, which switches the matching steps off or onto their fallbacks.
 */
package com.ixvoza.callplus.utils.phone;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class MultiSimUtils {

    private static final String LOGTAG = MultiSimUtils.class.getName();

    // Vendor-specific intent extras used to select the SIM slot before Lollipop
    private static final String[] SIM_SLOT_EXTRAS = {
            "extra_asus_dial_use_dualsim",
            "com.android.phone.extra.slot",
            "slot",
            "simslot",
            "sim_slot",
            "subscription",
            "Subscription",
            "phone",
            "com.android.phone.DialingMode",
            "simSlot",
            "slot_id",
            "simId",
            "simnum",
            "phone_type",
            "slotId",
            "slotIdx",
    };
    /**
     * These members are looked up once when the class loads, and the trailing mark gives the SDK
     * branch of the static initializer that fills each one. A null member means its lookup was not
     * done on this SDK or failed. The methods below test sGetActiveSubInfoList and sGetSubIdMethod
     * for null to choose their path.
     */
    private static Method sGetSubIdMethod = null;                       // M
    private static Method sGetActiveSubInfoList = null;                 // L
    private static Field sSlotId = null;                                // L
    private static Field sICCId = null;                                 // L
    private static Field sSubId = null;                                 // L
    private static Method sGetCallCapablePhoneAccounts = null;          // L
    private static Method sPhoneAccountGetId = null;                    // L
    private static Method sGetPhoneAccountFromHandle = null;            // L
    /**
     * Holds the phone account handle extra key, read from TelecomManager's static field by
     * reflection; only the Lollipop path uses it.
     */
    private static String EXTRA_PHONE_ACCOUNT_HANDLE_L = null;          // L
    static {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Marshmallow only this one hidden method is looked up, so every Lollipop
                // member stays null there.
                sGetSubIdMethod = TelephonyManager.class.getDeclaredMethod("getSubIdForPhoneAccount", PhoneAccount.class);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                // The lookups run in order. If any of them throws, the catch blocks here or the
                // outer NoSuchMethodException catch reset all members, including ones already
                // found, so the Lollipop path sees either the full set or none.
                try {
                    // Kept null on Lollipop, so the matching methods compare ICC ids and numeric
                    // handle ids instead of asking for a subscription id.
                    sGetSubIdMethod = null;
                    Class<?> SubscriptionManagerClass = Class.forName("android.telephony.SubscriptionManager");
                    sGetActiveSubInfoList = SubscriptionManagerClass.getDeclaredMethod("getActiveSubInfoList");
                    Class<?> SubInfoRecordClass = Class.forName("android.telephony.SubInfoRecord");
                    sSlotId = SubInfoRecordClass.getDeclaredField("slotId");
                    sICCId = SubInfoRecordClass.getDeclaredField("iccId");
                    sSubId = SubInfoRecordClass.getDeclaredField("subId");
                    sGetCallCapablePhoneAccounts = TelecomManager.class.getDeclaredMethod("getCallCapablePhoneAccounts");
                    Class<?> PhoneAccountHandleClass = Class.forName("android.telecom.PhoneAccountHandle");
                    sPhoneAccountGetId = PhoneAccountHandleClass.getDeclaredMethod("getId");
                    sGetPhoneAccountFromHandle = TelecomManager.class.getDeclaredMethod("getPhoneAccount", PhoneAccountHandleClass);
                    // get(null) reads a static field, and its value is the extra key string.
                    EXTRA_PHONE_ACCOUNT_HANDLE_L = (String)TelecomManager.class.getDeclaredField("EXTRA_PHONE_ACCOUNT_HANDLE").get(null);
                } catch (ClassNotFoundException e) {
                    Logger.e(LOGTAG, "", e);
                    sGetSubIdMethod = null;
                    sGetActiveSubInfoList = null;
                    sSlotId = null;
                    sICCId = null;
                    sSubId = null;
                    sGetCallCapablePhoneAccounts = null;
                    sPhoneAccountGetId = null;
                    sGetPhoneAccountFromHandle = null;
                    EXTRA_PHONE_ACCOUNT_HANDLE_L = null;
                } catch (NoSuchFieldException e) {
                    Logger.e(LOGTAG, "", e);
                    sGetSubIdMethod = null;
                    sGetActiveSubInfoList = null;
                    sSlotId = null;
                    sICCId = null;
                    sSubId = null;
                    sGetCallCapablePhoneAccounts = null;
                    sPhoneAccountGetId = null;
                    sGetPhoneAccountFromHandle = null;
                    EXTRA_PHONE_ACCOUNT_HANDLE_L = null;
                } catch (IllegalAccessException e) {
                    Logger.e(LOGTAG, "", e);
                    sGetSubIdMethod = null;
                    sGetActiveSubInfoList = null;
                    sSlotId = null;
                    sICCId = null;
                    sSubId = null;
                    sGetCallCapablePhoneAccounts = null;
                    sPhoneAccountGetId = null;
                    sGetPhoneAccountFromHandle = null;
                    EXTRA_PHONE_ACCOUNT_HANDLE_L = null;
                }
            }
        } catch (NoSuchMethodException e) {
            Logger.e(LOGTAG, "", e);
            sGetSubIdMethod = null;
            sGetActiveSubInfoList = null;
            sSlotId = null;
            sICCId = null;
            sSubId = null;
            sGetCallCapablePhoneAccounts = null;
            sPhoneAccountGetId = null;
            sGetPhoneAccountFromHandle = null;
            EXTRA_PHONE_ACCOUNT_HANDLE_L = null;
        } catch (NoClassDefFoundError e) {
            Logger.e(LOGTAG, "", e);
            sGetSubIdMethod = null;
            sGetActiveSubInfoList = null;
            sSlotId = null;
            sICCId = null;
            sSubId = null;
            sGetCallCapablePhoneAccounts = null;
            sPhoneAccountGetId = null;
            sGetPhoneAccountFromHandle = null;
            EXTRA_PHONE_ACCOUNT_HANDLE_L = null;
        }
    }
    /**
     * True only when the messaging API reports multi-SIM and the device runs Lollipop or later, so
     * it is always false below Lollipop.
     */
    public static boolean isMultiSim() {
        final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();

        return mMPLusApi.isMultiSim() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    }
    /**
     * Returns the slot id of the SIM the messaging API has selected for calls. It returns null
     * when isMultiSim is false or no SIM is selected, and a null result makes the populate methods
     * leave the target untouched. Because isMultiSim is false below Lollipop, no slot is ever
     * returned there.
     */
    public static Integer getSimSlotForCalling(Context context) {
        Integer simSlotId = null;
        if (isMultiSim()) {
            IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
            IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
            SIMSlotInfo simSlotInfo = mMPLusApi.getSelectedSimCardForCalls(context);

            if (simSlotInfo != null) {
                simSlotId = simSlotInfo.getSlotId();
            }
        }
        return simSlotId;
    }

    /**
     * The Intent and Bundle entry points share one implementation that takes the target as Object,
     * and the put helpers dispatch on its runtime type.
     */
    public static void populateIntentWithSimSlotId(Context context, Intent intent, Integer simSlotId) {
        populateWithSimSlotId(context, intent, simSlotId);
    }

    public static void populateBundleWithSimSlotId(Context context, Bundle bundle, Integer simSlotId) {
        populateWithSimSlotId(context, bundle, simSlotId);
    }

    /**
     * A null slot adds nothing. On Marshmallow and later, and on Lollipop, at most one phone
     * account handle extra is added, and only when a matching account is found. Older releases set
     * two boolean flags and then put the raw slot under every key in SIM_SLOT_EXTRAS; for example,
     * slot 1 puts 1 under each of the 16 keys.
     */
    private static void populateWithSimSlotId(Context context, Object obj, Integer simSlotId) {

        if (simSlotId != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                populateWithPhoneAccountM(context, obj, simSlotId);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                populateWithPhoneAccountL(context, obj, simSlotId);
            } else {
                putExtraBoolean(obj, "com.android.phone.force.slot", true);
                putExtraBoolean(obj, "Cdma_Supp", true);

                for (String extra : SIM_SLOT_EXTRAS) {
                    Logger.v(LOGTAG, "Adding extra " + extra + " with value " + simSlotId + " to " + obj.getClass().getSimpleName());
                    putExtraInt(obj, extra, simSlotId);
                }
            }
        }
    }

    /**
     * Writes only when obj is an Intent or a Bundle, and any other type is ignored without error;
     * the int, String and Parcelable helpers below follow the same rule.
     */
    private static void putExtraBoolean(Object obj, String key, boolean value) {
        if (obj instanceof Intent) {
            ((Intent)obj).putExtra(key, value);
        } else if (obj instanceof Bundle) {
            ((Bundle)obj).putBoolean(key, value);
        }
    }

    private static void putExtraInt(Object obj, String key, int value) {
        if (obj instanceof Intent) {
            ((Intent)obj).putExtra(key, value);
        } else if (obj instanceof Bundle) {
            ((Bundle)obj).putInt(key, value);
        }
    }

    private static void putExtraString(Object obj, String key, String value) {
        if (obj instanceof Intent) {
            ((Intent)obj).putExtra(key, value);
        } else if (obj instanceof Bundle) {
            ((Bundle)obj).putString(key, value);
        }
    }

    private static void putExtraParcelable(Object obj, String key, Parcelable value) {
        if (obj instanceof Intent) {
            ((Intent)obj).putExtra(key, value);
        } else if (obj instanceof Bundle) {
            ((Bundle)obj).putParcelable(key, value);
        }
    }

    /**
     * This is the Lollipop path, built on the reflected members. It lists the active subscription
     * records, takes the first whose slot field equals simSlotId, and asks
     * getPhoneAccountHandleFromSubInfoRecord to match that record against the call-capable
     * accounts. It returns early when the list method was not found, and reflection failures are
     * logged and leave obj unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void populateWithPhoneAccountL(Context context, Object obj, int simSlotId) {
        if (sGetActiveSubInfoList == null) {
            return;
        }
        try {
            // getActiveSubInfoList is static, so it is invoked with a null target.
            Object ret = sGetActiveSubInfoList.invoke(null);
            // A result that is not a List, including null, adds nothing.
            if (ret instanceof List<?>) {
                List<?> subInfoRecords = (List<?>)ret;
                for (Object subInfoRecord : subInfoRecords) {
                    if (simSlotId == sSlotId.getInt(subInfoRecord)) {
                        TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
                        List<?> phoneAccountHandles = (List<?>)sGetCallCapablePhoneAccounts.invoke(telecomManager);
                        Object phoneAccountHandle = getPhoneAccountHandleFromSubInfoRecord(context, phoneAccountHandles, subInfoRecord);
                        if (phoneAccountHandle != null) {
                            putExtraParcelable(obj, EXTRA_PHONE_ACCOUNT_HANDLE_L, (Parcelable)phoneAccountHandle);
                        }
                        // Stops at the first record in the slot even when no handle matched, so at
                        // most one extra is written.
                        break;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            Logger.e(LOGTAG, "", e);
        } catch (InvocationTargetException e) {
            Logger.e(LOGTAG, "", e);
        }
    }

    /**
     * Follows the same flow as the Lollipop path through public APIs. For example, with
     * subscriptions in slots 0 and 1 and simSlotId 1, only the slot 1 subscription is matched, its
     * handle is looked up among the call-capable accounts, and, if one is found, it is stored
     * under TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static void populateWithPhoneAccountM(Context context, Object obj, int simSlotId) {
        SubscriptionManager subscriptionManager = SubscriptionManager.from(context);
        List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
        // A null subscription list adds nothing.
        if (subscriptionInfoList == null) {
            return;
        }
        for (SubscriptionInfo subscriptionInfo : subscriptionInfoList) {
            if (simSlotId == subscriptionInfo.getSimSlotIndex()) {
                TelecomManager telecomManager = context.getSystemService(TelecomManager.class);
                List<PhoneAccountHandle> phoneAccountHandles = telecomManager.getCallCapablePhoneAccounts();
                PhoneAccountHandle phoneAccountHandle = MultiSimUtils.getPhoneAccountHandleFromSubscription(context, phoneAccountHandles, subscriptionInfo);
                if (phoneAccountHandle != null) {
                    if (obj instanceof Intent) {
                        ((Intent)obj).putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                    } else if (obj instanceof Bundle) {
                        ((Bundle)obj).putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle);
                    }
                }
                // As on Lollipop, only the first subscription in the slot is tried.
                break;
            }
        }
    }

    /**
     * Matches a reflected subscription record against the handles and returns the first match or
     * null. When sGetSubIdMethod is null, the first pass compares the record's iccId field with
     * each handle's getId(). Otherwise it resolves each handle to its PhoneAccount, reads that
     * account's subscription id and compares it with the subId field. Null entries are skipped,
     * and a reflection failure on one handle is logged and only that handle is skipped.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static Object getPhoneAccountHandleFromSubInfoRecord(Context context, List<?> phoneAccountHandles, Object subInfoRecord) {
        Object res = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);

        // match by ICC ID, or by subscription id via reflection when available
        for (Object phoneAccountHandle : phoneAccountHandles) {
            if (phoneAccountHandle == null) {
                continue;
            }
            if (sGetSubIdMethod == null) {
                try {
                    if (sICCId.get(subInfoRecord).equals(sPhoneAccountGetId.invoke(phoneAccountHandle))) {
                        res = phoneAccountHandle;
                        Logger.d(LOGTAG, "Phone account handle found with ICC ID");
                        break;
                    }
                } catch (IllegalAccessException e) {
                    Logger.e(LOGTAG, "", e);
                } catch (InvocationTargetException e) {
                    Logger.e(LOGTAG, "", e);
                }
            } else {
                try {
                    Object ret = sGetSubIdMethod.invoke(telephonyManager, sGetPhoneAccountFromHandle.invoke(telecomManager, phoneAccountHandle));
                    if (ret instanceof Integer) {
                        // The subId field is read as a long and compared with the unboxed Integer,
                        // and widening makes 3 equal to 3L.
                        if (sSubId.getLong(subInfoRecord) == (Integer)ret)
                        {
                            res = phoneAccountHandle;
                            Logger.d(LOGTAG, "Phone account handle found with reflection");
                            break;
                        }
                    }
                } catch (IllegalAccessException e) {
                    Logger.e(LOGTAG, "", e);
                } catch (InvocationTargetException e) {
                    Logger.e(LOGTAG, "", e);
                }
            }
        }

        // The second pass runs only when the ICC id comparison is in use. It reads each handle id
        // as a decimal number and compares it with the subId field, so a handle id of "2" matches
        // a record with subId 2. A non-numeric id throws NumberFormatException and is logged and
        // skipped.
        if (res == null && sGetSubIdMethod == null) {
            // no phone account handle found for the subInfoRecord, fall back to search on integer value
            for (Object phoneAccountHandle : phoneAccountHandles) {
                if (phoneAccountHandle == null) {
                    continue;
                }
                try {
                    // Parsed as long to match the long read of the subId field.
                    long result = Long.parseLong((String)sPhoneAccountGetId.invoke(phoneAccountHandle));
                        if (result == sSubId.getLong(subInfoRecord)) {
                            res = phoneAccountHandle;
                            Logger.d(LOGTAG, "Phone account handle found via subId");
                            break;
                        }
                } catch(NumberFormatException e) {
                    Logger.w(LOGTAG, "Cannot convert " + phoneAccountHandle + " to long");
                } catch (IllegalAccessException e) {
                    Logger.e(LOGTAG, "", e);
                } catch (InvocationTargetException e) {
                    Logger.e(LOGTAG, "", e);
                }
            }
        }

        return res;
    }

    /**
     * This is the public-API counterpart of getPhoneAccountHandleFromSubInfoRecord, with the same
     * two passes in the same order. The first pass matches the subscription's ICC id, or, when
     * sGetSubIdMethod is present, the subscription id reported for each handle's PhoneAccount. The
     * second pass runs only if nothing matched and sGetSubIdMethod is null, and it parses each
     * handle id as an int.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static PhoneAccountHandle getPhoneAccountHandleFromSubscription(Context context, List<PhoneAccountHandle> phoneAccountHandles, SubscriptionInfo subscriptionInfo) {
        PhoneAccountHandle res = null;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);

        // match by ICC ID, or by subscription id via reflection when available
        for (PhoneAccountHandle phoneAccountHandle : phoneAccountHandles) {
            if (phoneAccountHandle == null) {
                continue;
            }
            if (sGetSubIdMethod == null) {
                if (subscriptionInfo.getIccId().equals(phoneAccountHandle.getId())) {
                    res = phoneAccountHandle;
                    Logger.d(LOGTAG, "Phone account handle found with ICC ID");
                    break;
                }
            } else {
                try {
                    // The reflected call returns a boxed value, and a result that is not an
                    // Integer counts as no match.
                    Object ret = sGetSubIdMethod.invoke(telephonyManager, telecomManager.getPhoneAccount(phoneAccountHandle));
                    if (ret instanceof Integer) {
                        if (subscriptionInfo.getSubscriptionId() == (Integer)ret) {
                            res = phoneAccountHandle;
                            Logger.d(LOGTAG, "Phone account handle found with reflection");
                            break;
                        }
                    }
                } catch (InvocationTargetException e) {
                    Logger.e(LOGTAG, "", e);
                } catch (IllegalAccessException e) {
                    Logger.e(LOGTAG, "", e);
                }
            }
        }

        if (res == null && sGetSubIdMethod == null) {
            // no phone account handle found for the subscription, fall back to search on integer value
            for (PhoneAccountHandle phoneAccountHandle : phoneAccountHandles) {
                if (phoneAccountHandle == null) {
                    continue;
                }
                try {
                    // An id such as "1" matches subscription id 1, while any id containing
                    // non-digit characters falls to the catch below.
                    int result = Integer.parseInt(phoneAccountHandle.getId());
                    if (result == subscriptionInfo.getSubscriptionId()) {
                        res = phoneAccountHandle;
                        Logger.d(LOGTAG, "Phone account handle found via subId");
                        break;
                    }
                } catch(NumberFormatException e) {
                    Logger.w(LOGTAG, "Cannot convert " + phoneAccountHandle.getId() + " to int");
                }
            }
        }

        return res;
    }

}
