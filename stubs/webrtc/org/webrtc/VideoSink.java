/* Stand-in for WebRTC's Android API (called members only): takes video frames, e.g. a renderer. */
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
