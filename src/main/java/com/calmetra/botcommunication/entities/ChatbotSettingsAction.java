/*
 * Wraps a settings suggestion action whose only extra state is an int from SettingAction, carried
 * across Android Parcels after the base-class fields. writeToParcel and the Parcel constructor
 * must keep the same order: base fields first, then the setting int.
 */
package com.calmetra.botcommunication.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ChatbotSettingsAction extends ChatbotActionBase {

    @SettingAction
    private int mSettingAction;

    public ChatbotSettingsAction(String displayText, String postback, @SettingAction int type) {
        // Passes the fixed value 5 to the base constructor, distinct from the map (4) and URL (6)
        // actions.
        super(displayText, postback, 5);
        mSettingAction = type;
    }

    /**
     * Returns the raw int; nothing here limits it to the SettingAction values at runtime.
     */
    public int getSettingType() {
        return mSettingAction;
    }

    protected ChatbotSettingsAction(Parcel in) {
        super(in);
        //noinspection WrongConstant
        mSettingAction = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mSettingAction);
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ChatbotSettingsAction> CREATOR = new Parcelable.Creator<ChatbotSettingsAction>() {
        @Override
        public ChatbotSettingsAction createFromParcel(Parcel in) {
            return new ChatbotSettingsAction(in);
        }

        @Override
        public ChatbotSettingsAction[] newArray(int size) {
            return new ChatbotSettingsAction[size];
        }
    };

    /**
     * Source-retention IntDef: lint checks arguments against DISABLE_ANONYMIZATION (0) and
     * ENABLE_DISPLAY_NOTIFICATIONS (1) at build time only.
     */
    @IntDef({SettingAction.DISABLE_ANONYMIZATION, SettingAction.ENABLE_DISPLAY_NOTIFICATIONS})
    @Retention(RetentionPolicy.SOURCE)
    public @interface SettingAction {
        int DISABLE_ANONYMIZATION = 0;
        int ENABLE_DISPLAY_NOTIFICATIONS = 1;
    }
}
