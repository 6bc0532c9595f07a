/*
 * Builds, from one group chat entry, a list of per-participant delivery rows. For each participant
 * URI in the entry's participant-state map, it resolves a contact name, formats the state's date
 * and time, and maps the library state to GroupInfoState. The constructor dispatches on
 * entry.getType() to one of three builders, and each builder assigns a fresh LinkedList to
 * mPeersInfo. File transfer entries also store the file name and a size label. Fields are set only
 * during construction, and a type matching no case leaves every field null.
 */
package com.calmetra.wmc.chats.object;

import android.util.Pair;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper that holds a group chat participants associated with a delivery and/or read state
 */
public class GroupChatPeersWrapper {

  /**
   * Group info chat message delivery/read state enum
   */
  public enum GroupInfoState {
    /**
     * Fallback value for any library state that the builders' switches do not list.
     */
    STATE_UNDEFINED,
    STATE_SENT,
    STATE_DELIVERED,
    STATE_DISPLAYED
  }

  /**
   * List of group chat peers
   */
  private List<GroupChatPeerInfo> mPeersInfo;

  /**
   * File name
   */
  private String mFileName;

  /**
   * File size
   */
  private String mFileSize;

  /**
   * Constructor
   *
   * @param entry Group chat message, file transfer or location entry
   */
  public GroupChatPeersWrapper(Entry entry) {
    // Each case casts the entry to a concrete class, so an entry whose type value does not match
    // its class throws ClassCastException. Unlisted types build no list.
    switch(entry.getType()) {
      case 8:
        GroupChatMessage groupChatMessage = ((GroupChatMessageEntry)entry).getData();
        createGroupChatPeersWrapper(groupChatMessage);
        break;
      case 128:
      case 2:
        FileTransferInfo fileTransferInfo = ((FileTransferEntry) entry).getData();
        createGroupChatPeersWrapper(fileTransferInfo);
        mFileName = fileTransferInfo.getFileName();
        // The raw size becomes a display label through Utils. mFileName and mFileSize stay null
        // for message and location entries.
        mFileSize = Utils.getFileSizeLabel(fileTransferInfo.getFileSize());
        break;
      case 2048:
      case 16: {
        Location location = ((LocationEntry) entry).getData();
        // Location participant states use FileTransferInfo.State values, so the location builder
        // follows the same steps as the file-transfer overload.
        createGroupChatPeersWrapperLocation(location);
      }
        break;
    }
  }

  /**
   * Creates a group chat peers wrapper with a @{@link com.dortatra.wcl.GroupChatMessage}
   *
   * @param groupChatMessage Group chat message
   */
  private void createGroupChatPeersWrapper(GroupChatMessage groupChatMessage) {
    mPeersInfo = new LinkedList<>();

    // Rows are added in the iteration order of the map returned by getParticipantStates. The list
    // is not sorted here, though GroupChatPeerInfo is Comparable by name for callers that sort.
    for (Map.Entry<URI, Pair<GroupChatMessage.GroupChatMessageState, Date>> state : groupChatMessage.getParticipantStates().entrySet()) {

      URI peerUri = state.getKey();
      GroupChatMessage.GroupChatMessageState messageState = state.getValue().first;
      Date messageStateDate = state.getValue().second;

      String contactName = ContactUtils.getContactName(peerUri);
      // Date and time are formatted separately from the same Date, so a row carries them as two
      // strings.
      String date = Utils.getSimpleFormattedDate(WmcApplication.getContext(), messageStateDate);
      String time = Utils.getFormattedTime(messageStateDate);


      // For example, a participant in GCM_STATE_DELIVERED becomes a row with STATE_DELIVERED. Any
      // state not listed falls to default and becomes STATE_UNDEFINED.
      switch (messageState) {
        case GCM_STATE_SENT:
          mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
              GroupInfoState.STATE_SENT));
          break;
        case GCM_STATE_DELIVERED:
          mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
              GroupInfoState.STATE_DELIVERED));
          break;
        case GCM_STATE_DISPLAYED:
          mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
              GroupInfoState.STATE_DISPLAYED));
          break;
        default:
          mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
              GroupInfoState.STATE_UNDEFINED));
          break;
      }
    }
  }

  /**
   * Creates a group chat peers wrapper with a @{@link com.dortatra.wcl.FileTransferInfo}
   *
   * @param fileTransferInfo File transfer info
   */
  private void createGroupChatPeersWrapper(FileTransferInfo fileTransferInfo) {
    mPeersInfo = new LinkedList<>();

    for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : fileTransferInfo.getParticipantStates().entrySet()) {

      URI peerUri = state.getKey();
      FileTransferInfo.State fileTransferState = state.getValue().first;

      // Participants with a null state are skipped, so the list can be shorter than the
      // participant map.
      if(fileTransferState != null) {
        Date messageStateDate = state.getValue().second;

        String contactName = ContactUtils.getContactName(peerUri);
        String date = Utils.getSimpleFormattedDate(WmcApplication.getContext(), messageStateDate);
        String time = Utils.getFormattedTime(messageStateDate);

        switch (fileTransferState) {
          // FT_STATE_TRANSFERRED is shown as STATE_SENT. Delivered and displayed map one-to-one,
          // and anything else becomes STATE_UNDEFINED.
          case FT_STATE_TRANSFERRED:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_SENT));
            break;
          case FT_STATE_DELIVERED:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_DELIVERED));
            break;
          case FT_STATE_DISPLAYED:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_DISPLAYED));
            break;
          default:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_UNDEFINED));
            break;
        }
      }
    }
  }

  /**
   * Creates a group chat peers wrapper with a @{@link com.dortatra.wcl.Location}
   *
   * @param location Location
   */
  private void createGroupChatPeersWrapperLocation(Location location) {
    mPeersInfo = new LinkedList<>();

    for (Map.Entry<URI, Pair<FileTransferInfo.State, Date>> state : location.getParticipantStates().entrySet()) {

      URI peerUri = state.getKey();
      FileTransferInfo.State fileTransferState = state.getValue().first;

      // Same null skip as the file-transfer builder: a participant without a state gets no row.
      if(fileTransferState != null) {
        Date messageStateDate = state.getValue().second;

        String contactName = ContactUtils.getContactName(peerUri);
        String date = Utils.getSimpleFormattedDate(WmcApplication.getContext(), messageStateDate);
        String time = Utils.getFormattedTime(messageStateDate);

        switch (fileTransferState) {
          case FT_STATE_TRANSFERRED:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_SENT));
            break;
          case FT_STATE_DELIVERED:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_DELIVERED));
            break;
          case FT_STATE_DISPLAYED:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_DISPLAYED));
            break;
          default:
            mPeersInfo.add(new GroupChatPeerInfo(contactName, date, time,
                GroupInfoState.STATE_UNDEFINED));
            break;
        }
      }
    }
  }

  /**
   * Returns the list of group chat peers info
   *
   * @return List of group chat peers info
   */
  public List<GroupChatPeerInfo> getPeersInfoList() {
    // Null if the constructor matched no entry type. Otherwise it returns the field's own
    // LinkedList, not a copy, so changes by the caller affect this wrapper.
    return mPeersInfo;
  }

  /**
   * Null unless the entry was a file transfer.
   */
  public String getFileName() {
    return mFileName;
  }

  /**
   * Label from Utils.getFileSizeLabel; null unless the entry was a file transfer.
   */
  public String getFileSize() {
    return mFileSize;
  }
}
