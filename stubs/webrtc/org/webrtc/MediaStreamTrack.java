/*
 * Stand-in for WebRTC's Android API (called members only): an audio or video track. It carries no
 * media, and like the real one it refuses use after dispose.
 */
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  final String id, kind;
  private boolean enabled = true, disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public synchronized String id() { live(); return id; }
  public synchronized String kind() { live(); return kind; }
  public synchronized boolean enabled() { live(); return enabled; }
  public synchronized boolean setEnabled(boolean enable) { live(); enabled = enable; return true; }
  public synchronized void dispose() { live(); disposed = true; }

  synchronized void live() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}
