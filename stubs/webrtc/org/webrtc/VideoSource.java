/*
 * Stand-in for WebRTC's Android API (called members only): a video track's source. It drops
 * frames, since tracks carry no media.
 */
package org.webrtc;

public class VideoSource {
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
    @Override public void onFrameCaptured(VideoFrame frame) {}
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return observer; }
  public void dispose() {}
}
