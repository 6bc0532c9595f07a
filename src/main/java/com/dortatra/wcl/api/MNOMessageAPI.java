package com.dortatra.wcl.api;

import com.dortatra.wcl.URI;

import java.util.HashMap;
import java.util.List;

/**
 * Perform MNO messaging operations.
 */
public class MNOMessageAPI {

  /**
   * Interface for handling numerous MNO message events.
   */
  public interface MNOMessageCallback {
    /**
     * This callback gets invoked when the MNO message processing has completed.
     *
     * @param result Result per destination URI.
     */
    void onMessageProcessed(HashMap<URI, Boolean> result);
  }

  /**
   * Send a RCS message to a peer.<br/>
   * 
   * @param cb
   *        MNO message callback.
   *        
   * @param destination
   *        Destination peer URI.
   *        
   * @param content
   *        Message string.
   *        
   */
  public void sendMessagePeer(MNOMessageCallback cb, URI destination, String content) {
    // This delegates with a new empty string as the originator tag and encrypted set to false, so
    // the native method always receives a non-null tag.
    sendMessagePeer(cb, destination, content, new String(), false);
  }
  
  /**
   * Send a RCS message to a list of peers.<br/>
   * 
   * @param cb
   *        MNO message callback.
   *        
   * @param destinations
   *        Destination list of peer URIs.
   *        
   * @param content
   *        Message string.
   *        
   */
  public void sendMessagePeers(MNOMessageCallback cb, List<URI> destinations, String content) {
    // It uses the same defaults as the single-peer overload: an empty originator tag and encrypted
    // set to false.
    sendMessagePeers(cb, destinations, content, new String(), false);
  }
  
  /**
   * Send a RCS message to a peer with originator tag.
   * 
   * @param cb
   *        MNO message callback.
   *        
   * @param destination
   *        Destination peer URI.
   *        
   * @param content
   *        Message string.
   *        
   * @param originatorTag
   *        Originator tag string.
   *        
   */
  public void sendMessagePeer(MNOMessageCallback cb, URI destination, String content, String originatorTag) {
    // Only the encrypted flag is defaulted here, to false.
    sendMessagePeer(cb, destination, content, originatorTag, false);
  }
  
  /**
   * Send a RCS message to a list of peers with originator tag.
   * 
   * @param cb
   *        MNO message callback.
   *        
   * @param destinations
   *        Destination list of peer URIs.
   *        
   * @param content
   *        Message string.
   *        
   * @param originatorTag
   *        Originator tag string.
   *        
   */
  public void sendMessagePeers(MNOMessageCallback cb, List<URI> destinations, String content, String originatorTag) {
    // Only the encrypted flag is defaulted here, to false, as in the single-peer overload.
    sendMessagePeers(cb, destinations, content, originatorTag, false);
  }

  /**
   * Send a RCS message to a peer with originator tag.
   *
   * @param cb
   *        MNO message callback.
   *
   * @param destination
   *        Destination peer URI.
   *
   * @param content
   *        Message string.
   *
   * @param originatorTag
   *        Originator tag string.
   *
   * @param encrypted
   *        Additional message flag.
   *
   */
  public native void sendMessagePeer(MNOMessageCallback cb, URI destination, String content, String originatorTag, boolean encrypted);

  /**
   * Send a RCS message to a list of peers with originator tag.
   *
   * @param cb
   *        MNO message callback.
   *
   * @param destinations
   *        Destination list of peer URIs.
   *
   * @param content
   *        Message string.
   *
   * @param originatorTag
   *        Originator tag string.
   *
   * @param encrypted
   *        Additional message flag.
   *
   */
  public native void sendMessagePeers(MNOMessageCallback cb, List<URI> destinations, String content, String originatorTag, boolean encrypted);

  /**
   * Retrieves the remaining message limit.
   *
   * @return Remaining message count.
   *
   */
  public native int getRemainingMessageCount();
  
  private COMLib m_comlib;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  MNOMessageAPI(COMLib comlib) {
    m_comlib = comlib;
  }
}
