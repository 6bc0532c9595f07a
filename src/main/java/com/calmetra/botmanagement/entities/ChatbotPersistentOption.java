/*
 * Holds one entry of a bot's persistent menu: a PersistentActionType code plus an optional title
 * and a reply, an action or a list of further entries, and copies itself through an Android Parcel
 * so nested entries travel with it recursively. The setters and getters only store and return
 * fields, and the type is not cross-checked against which of the reply, action or nested fields is
 * set.
 */
package com.calmetra.botmanagement.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.calmetra.botcommunication.entities.ChatbotActionBase;
import com.calmetra.botcommunication.entities.ChatbotReply;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * A bot persistent menu option
 *
 */
public class ChatbotPersistentOption implements Parcelable {

    /**
     * Defaults to 0, which is PersistentActionType.NESTED, until setType is called.
     */
    @PersistentActionType
    private int mType;
    @Nullable
    private String mTitle;
    @Nullable
    private ChatbotReply mReply;
    @Nullable
    private ChatbotActionBase mAction;
    /**
     * Entries of a submenu; each one is itself a ChatbotPersistentOption, so menus can nest to any
     * depth.
     */
    @Nullable
    private List<ChatbotPersistentOption> mNested;

    public ChatbotPersistentOption() {

    }

    @PersistentActionType
    public int getType() {
        return mType;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    @Nullable
    public ChatbotReply getReply() {
        return mReply;
    }

    @Nullable
    public ChatbotActionBase getAction() {
        return mAction;
    }

    @Nullable
    public List<ChatbotPersistentOption> getNested() {
        return mNested;
    }

    public void setType(@PersistentActionType int type) {
        mType = type;
    }

    public void setTitle(@NonNull String title) {
        mTitle = title;
    }

    public void setReply(@NonNull ChatbotReply reply) {
        mReply = reply;
    }

    public void setAction(@NonNull ChatbotActionBase action) {
        mAction = action;
    }

    public void setNested(@NonNull List<ChatbotPersistentOption> nested) {
        mNested = nested;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (int, reply, action, title,
     * list); changing one side without the other misreads every later field.
     */
    protected ChatbotPersistentOption(Parcel in) {
        mType = in.readInt();
        mReply = in.readParcelable(ChatbotReply.class.getClassLoader());
        mAction = in.readParcelable(ChatbotActionBase.class.getClassLoader());
        mTitle = in.readString();
        // The list is created first because readList appends into an existing list, so mNested is
        // never null after unparceling.
        mNested = new ArrayList<>();
        in.readList(mNested, ChatbotPersistentOption.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeParcelable(mReply, flags);
        dest.writeParcelable(mAction, flags);
        dest.writeString(mTitle);
        // Each nested entry is written as a Parcelable and rebuilt on read through CREATOR, which
        // recurses through the whole submenu tree.
        dest.writeList(mNested);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChatbotPersistentOption> CREATOR = new Creator<ChatbotPersistentOption>() {
        @Override
        public ChatbotPersistentOption createFromParcel(Parcel in) {
            return new ChatbotPersistentOption(in);
        }

        @Override
        public ChatbotPersistentOption[] newArray(int size) {
            return new ChatbotPersistentOption[size];
        }
    };

    /**
     * SOURCE retention means these constants are checked only by lint; at runtime mType is a plain
     * int and any value is accepted.
     */
    @IntDef({PersistentActionType.NESTED, PersistentActionType.REPLY, PersistentActionType.ACTION})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PersistentActionType {
        int NESTED = 0;
        int REPLY = 1;
        int ACTION = 2;
    }

}
