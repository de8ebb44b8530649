/*
 * Stand-in for WebRTC's Android API (called members only): a video track. It carries no media,
 * so a sink never gets a frame.
 */
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) { super(id, VIDEO_TRACK_KIND); }

  public void addSink(VideoSink sink) {
    if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
    live();
  }

  public void removeSink(VideoSink sink) { live(); }
}
