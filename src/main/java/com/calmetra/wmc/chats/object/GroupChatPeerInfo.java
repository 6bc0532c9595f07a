package com.calmetra.wmc.chats.object;

/**
 * Object that holds group chat peer information.
 */
public class GroupChatPeerInfo implements Comparable<GroupChatPeerInfo> {

    /**
     * Peer name
     */
    private String mName;
    /**
     * Delivery/Read date
     */
    private String mDate;
    /**
     * Delivery/Read time
     */
    private String mTime;
    /**
     * ChatMessage state
     */
    private GroupChatPeersWrapper.GroupInfoState mState;

    /**
     * Constructor
     *
     * @param name  Peer name
     * @param date  Delivery/Read date
     * @param time  Delivery/Read time
     * @param state ChatMessage state
     */
    public GroupChatPeerInfo(String name, String date, String time,
                             GroupChatPeersWrapper.GroupInfoState state) {
        mName = name;
        mDate = date;
        mTime = time;
        mState = state;
    }

    /**
     * Returns the peer name
     *
     * @return Peer name
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the peer state date
     *
     * @return Peer state date
     */
    public String getDate() {
        return mDate;
    }

    /**
     * Returns the peer state time
     *
     * @return Peer state time
     */
    public String getTime() {
        return mTime;
    }

    /**
     * Returns the peer state
     *
     * @return Peer state
     */
    public GroupChatPeersWrapper.GroupInfoState getState() {
        return mState;
    }

    /**
     * Peers are ordered by name only, case-sensitively. Date, time and state are ignored, so two
     * peers with the same name compare equal. A null name on either side throws
     * NullPointerException.
     */
    @Override
    public int compareTo(GroupChatPeerInfo another) {
        return mName.compareTo(another.getName());
    }
}
