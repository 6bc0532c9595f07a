/*
 * Holds an immutable snapshot of the RCS connection state, the capabilities and the network
 * connection type, and can travel in a Parcel. Each field is written as a ParcelableUtils presence
 * flag. A present field is followed by its enum name or its nested parcelable. The private
 * constructor reads the three fields back in the same order, so writeToParcel and that constructor
 * must change together.
 */
package com.ixvoza.callplus.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvoza.callplus.communication.RCSConnectionStateHelper;

/**
 * Represents current RCS connection state
 */
public class StackAndRcsState implements Parcelable {

    public final RCSConnectionStateHelper.ConnectionState mConnectionState;
    public final CapabilitiesUtils.CapabilitiesResult mCaps;
    public final ConnectionUtils.NetworkConnectedType mNetworkConnectedType;

    public StackAndRcsState(RCSConnectionStateHelper.ConnectionState connectionState, CapabilitiesUtils.CapabilitiesResult caps, ConnectionUtils.NetworkConnectedType networkConnectedType){
        mConnectionState = connectionState;
        mCaps = caps;
        mNetworkConnectedType = networkConnectedType;
    }

    @Override
    public String toString() {
        return "StackAndRcsState: " + mConnectionState + ", " + mNetworkConnectedType + ", " + mCaps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if(mConnectionState == null){
            ParcelableUtils.writeBoolean(dest, false);
        }else{
            ParcelableUtils.writeBoolean(dest, true);
            dest.writeString(mConnectionState.name());
        }

        if(mCaps == null){
            ParcelableUtils.writeBoolean(dest, false);
        }else{
            ParcelableUtils.writeBoolean(dest, true);
            // Written with flags 0. It is read back with CapabilitiesResult's class loader.
            dest.writeParcelable(mCaps,0);
        }

        if(mNetworkConnectedType == null){
            ParcelableUtils.writeBoolean(dest, false);
        }else{
            ParcelableUtils.writeBoolean(dest, true);
            dest.writeString(mNetworkConnectedType.name());
        }

    }

    private StackAndRcsState(Parcel in) {

        boolean notNull = ParcelableUtils.readBoolean(in);
        if(notNull) {
            // Enums travel by name. If a name has no matching constant, valueOf throws
            // IllegalArgumentException and unparceling fails.
            mConnectionState = RCSConnectionStateHelper.ConnectionState.valueOf(in.readString());
        }else{
            mConnectionState = null;
        }


        notNull = ParcelableUtils.readBoolean(in);
        if(notNull) {
            // The class loader lets readParcelable find CapabilitiesResult's CREATOR.
            mCaps = in.readParcelable(CapabilitiesUtils.CapabilitiesResult.class.getClassLoader());
        }else{
            mCaps = null;
        }


        notNull = ParcelableUtils.readBoolean(in);
        if(notNull) {
            mNetworkConnectedType = ConnectionUtils.NetworkConnectedType.valueOf(in.readString());
        }else{
            mNetworkConnectedType = null;
        }

    }

    /**
     * Android's Parcelable mechanism uses this CREATOR to rebuild instances and arrays through the
     * private Parcel constructor.
     */
    public static final Creator<StackAndRcsState> CREATOR = new Creator<StackAndRcsState>() {
        @Override
        public StackAndRcsState createFromParcel(Parcel source) {
            return new StackAndRcsState(source);
        }

        @Override
        public StackAndRcsState[] newArray(int size) {
            return new StackAndRcsState[size];
        }
    };

}
