/* Stand-in for WebRTC's Android API (called members only): results of creating and setting SDP. */
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription description);
  void onSetSuccess();
  void onCreateFailure(String error);
  void onSetFailure(String error);
}
