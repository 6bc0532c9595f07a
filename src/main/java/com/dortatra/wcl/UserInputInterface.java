/*
 * Defines what a host must implement so native code can ask the end user for input: an OTP, an
 * MSISDN, a primary identity, cellular network access, terms, permission, free-form requests and a
 * SIM slot choice. Each request method receives a callback object bound to a native handle, and
 * the answer goes back through that callback's native method. Every request except endUserRequest
 * has a matching cancel method. endUserNotification and endUserAck take no callback, so no answer
 * returns through this class for them.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class UserInputInterface {
    /**
     * SOURCE retention drops these annotations at compile time, so at run time the parameters are
     * plain ints and nothing rejects a value outside the listed constants.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MSISDNRequestType
    {
        /**
         * Each group numbers from 0, so one number means different things per group; for example,
         * 1 is Retry here but Forbidden in PrimaryIdentityRequestType.
         */
        int Default = 0;
        int Retry = 1;
        int Reset = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PrimaryIdentityType
    {
        int MSISDN = 0;
        int SIP_URI = 1;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PrimaryIdentityRequestType
    {
        int Default = 0;
        int Forbidden = 1;
        int AuthRequired = 2;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface OTPRequestType
    {
        int Default = 0;
        int Retry = 1;
    }

    public static class MSISDNCallback extends Native {
        /**
         * Private, so Java code outside UserInputInterface cannot create a callback; each instance
         * wraps a native handle passed in as hNative.
         */
        private MSISDNCallback(long hNative) {
            super(hNative);
        }

        native protected long jniCtor();
        native protected void jniDtor(long hNative);

        native public void doMSISDNCallback(boolean success,String msisdn);
    }

    public static class PrimaryIdentityCallback extends Native {
        private PrimaryIdentityCallback(long hNative) {
            super(hNative);
        }

        native protected long jniCtor();
        native protected void jniDtor(long hNative);

        /**
         * identityType takes a PrimaryIdentityType value, 0 or 1, which tells native code how to
         * read the identity string.
         */
        native public void doPrimaryIdentityCallback(boolean success,@PrimaryIdentityType int identityType,String identity,ServiceProvider provider);
    }

    public static class OTPCallback extends Native {
        private OTPCallback(long hNative) {
            super(hNative);
        }

        native protected long jniCtor();
        native protected void jniDtor(long hNative);

        native public void doOTPCallback(boolean success, String otp);
    }

    public static class EndUserRequestCallback extends Native {
        private EndUserRequestCallback(long hNative) {
            super(hNative);
        }

        native protected long jniCtor();
        native protected void jniDtor(long hNative);

        native public void doEndUserRequestCallback(boolean success, String response);
    }

    /**
     * otpRequestType takes an OTPRequestType value, 0 or 1; the annotation documents the range but
     * does not enforce it.
     */
    public abstract void requestOTP(OTPCallback callback, @OTPRequestType int otpRequestType);
    public abstract void requestMSISDN(MSISDNCallback callback,@MSISDNRequestType int reqType);
    public abstract void requestCellularNetworkAccess(CellularNetworkAccessCallback callback);
    /**
     * prefSp is a list of ServiceProvider, the same type that doPrimaryIdentityCallback hands back
     * as provider.
     */
    public abstract void requestPrimaryIdentity(PrimaryIdentityCallback callback, List<ServiceProvider> prefSp, @PrimaryIdentityRequestType int reqType);

    public static class TermsCallback extends Native
    {
        private TermsCallback(long hNative)
        {
            super(hNative);
        }

        protected native long jniCtor();
        protected native void jniDtor(long hNative);

        public native void doTermsCallback(boolean doAction);
    };
    public static class PermissionCallback extends Native
    {
        private PermissionCallback(long hNative)
        {
            super(hNative);
        }

        protected native long jniCtor();
        protected native void jniDtor(long hNative);

        public native void doPermissionCallback();
    };

    public static class CellularNetworkAccessCallback extends Native
    {
        private CellularNetworkAccessCallback(long hNative)
        {
            super(hNative);
        }

        protected native long jniCtor();
        protected native void jniDtor(long hNative);

        public native void doCellularNetworkAccessCallback(boolean doAction);
    };

    /**
     * The TermsCallback answer is one boolean, so title, sender name and payload are not echoed
     * back to native code.
     */
    public abstract void showTerms(TermsCallback callback, String title, String fromDisplayName, boolean useEndUserRequest, boolean needVCReply, int type, String payload);
    public abstract void cancelShowTerms();

    public abstract void requestPermission(PermissionCallback callback);
    public abstract void cancelRequestPermission();

    /**
     * Unlike the two methods below, this carries a callback that returns both a success flag and a
     * response string; it has no cancel counterpart.
     */
    public abstract void endUserRequest(EndUserRequestCallback callback, String caption, String prompt, String acceptedText, String denyText, boolean isSendToRemoteParty, int type);
    public abstract void endUserNotification(String caption, String prompt, String acceptedText, String denyText);
    public abstract void endUserAck(String caption, String prompt, String acceptedText, String denyText, boolean managed);

    public abstract void cancelSelectActiveSIMSlot();

    public static class SelectActiveSIMSlotCallback extends Native {
        private SelectActiveSIMSlotCallback(long hNative) {
            super(hNative);
        }

        native protected long jniCtor();
        native protected void jniDtor(long hNative);

        /**
         * Native code receives the SIMSlotInfo passed here as the selection.
         */
        native public void selectActiveSIMSlot(SIMSlotInfo selectedSIMSlot);
    }

    /**
     * This shares its name with the callback's native method; this abstract one shows the slot
     * list, and the callback method sends the answer.
     */
    public abstract void selectActiveSIMSlot(SelectActiveSIMSlotCallback selectActiveSIMSlotCallback, List<SIMSlotInfo> simSlotsInfo);

    /**
     * Cancel methods take no arguments, so they identify the request only by its kind.
     */
    public abstract void cancelRequestCellularNetworkAccess();
    public abstract void cancelRequestMSISDN();
    public abstract void cancelRequestPrimaryIdentity();
    public abstract void cancelRequestOTP();
}
