/*
 * Static bridge between native messaging code and the platform SMS and MMS modules. Plain Java
 * methods look up the module from the `PlatformService` singleton on every call and forward their
 * arguments unchanged. The `native` methods carry incoming messages, PDUs and status changes into
 * native processing. The two callback interfaces are handed to the MMS processing calls, and each
 * receives a single success flag.
 */
package com.dortatra.wcl.sync;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.sdk.mms.module.MmsHandlerConfig;
import com.dortatra.wcl.sdk.mms.module.MmsModule;
import com.dortatra.wcl.sdk.platform.PlatformService;

import java.util.ArrayList;
import java.util.List;

public class JniXMSAgent {

  /**
   * Wraps the single address in a one-element list and delegates to the native list overload with
   * the same slot.
   */
  public static boolean isValidMmsAddress(String address, int slotId) {
    List<String> addresses = new ArrayList<String>(1);
    addresses.add(address);
    return isValidMmsAddress(addresses, slotId);
  }

  /**
   * Passes `registerTypes` straight to the MMS module; the SMS variants below do the same with the
   * SMS module.
   */
  private static void registerMmsHandler(int registerTypes) {
    PlatformService.getInstance().mmsModule().registerHandler(registerTypes);
  }

  private static void unregisterMmsHandler(int registerTypes) {
    PlatformService.getInstance().mmsModule().unregisterHandler(registerTypes);
  }

  private static void registerSmsHandler(int registerTypes) {
    PlatformService.getInstance().smsModule().registerHandler(registerTypes);
  }

  private static void unregisterSmsHandler(int registerTypes) {
    PlatformService.getInstance().smsModule().unregisterHandler(registerTypes);
  }

  public static List<String> getMMSMessageIds(List<String> networkIdList) {
    return PlatformService.getInstance().mmsModule().getMmsMessageIds(networkIdList);
  }

  private static boolean sendSms(String recipients, String data, byte[] rawData, int slotId) {
    return PlatformService.getInstance().smsModule().sendSms(recipients, data, rawData, slotId);
  }

  /**
   * The recipient list is copied into an array for the module, and the method returns true only
   * for `SEND_MMS_RESULTS.SUCCESS`; any other result is reported as false.
   */
  public static boolean sendMms(String networkId,
                                ArrayList<String> recipients,
                                String data,
                                MediaType mediaType,
                                int slotId) {
    return (PlatformService.getInstance().mmsModule()
        .sendMms(networkId, recipients.toArray(new String[recipients.size()]), data,
            mediaType, slotId)
            == MmsModule.SEND_MMS_RESULTS.SUCCESS);
  }

  /**
   * Returns the module's integer result as is, without mapping it to a boolean.
   */
  public static int retrieveMms(String networkId, int slotId) {
    return PlatformService.getInstance().mmsModule().retrieveMms(networkId, slotId);
  }

  public static void handleSyncedMessages(ArrayList<NativeMMS> messages) {
    PlatformService.getInstance().mmsModule().handleSyncedMessages(messages);
  }

  public static void setMMSConfiguration(MmsHandlerConfig config) {
    PlatformService.getInstance().mmsModule().setMMSConfiguration(config);
  }

  public native static boolean isValidMmsAddress(List<String> addresses, int slotId);

  /**
   * The callback object is passed into native code along with the message ids, the new status and
   * the remaining retry count.
   */
  public native static void processMmsStatusChange(ProcessMMSStatusChangeDoneCallback callback,
                                                   String mms_id, String network_id, int status,
                                                   int retriesLeft);

  public native static void processMms(ProcessMMSDoneCallback callback, NativeMMS mms);

  public native static void processSmsPdus(String sms_id, List<byte[]> decodedPdus);

  public native static void processIncomingSms(NativeSMS message, List<byte[]> rawPdus);

  public native static void processSmsStatusChange(String smsId, String networkId, int status);

  public native static boolean processHeadlessSms(NativeSMS message);

  /**
   * Implemented by callers of `processMms`; it receives one boolean telling whether processing
   * succeeded.
   */
  public interface ProcessMMSDoneCallback {
    void onProcessMMSDone(boolean success);
  }

  public interface ProcessMMSStatusChangeDoneCallback {
    void onProcessMMSStatusChangeDone(boolean success);
  }
}
