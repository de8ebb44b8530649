/* Stand-in for WebRTC's Android API (called members only): receives PeerConnection.getStats. */
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
