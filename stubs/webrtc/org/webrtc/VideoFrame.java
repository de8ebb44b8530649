/* Stand-in for WebRTC's Android API (called members only): a frame with no pixels. */
package org.webrtc;

public class VideoFrame {
  private final long timestampNs;

  public VideoFrame(long timestampNs) { this.timestampNs = timestampNs; }

  public long getTimestampNs() { return timestampNs; }
}
