/* Stand-in for WebRTC's Android API (called members only): how a capturer reports to its source. */
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
  void onFrameCaptured(VideoFrame frame);
}
