/* Stand-in for WebRTC's Android API (called members only): an audio track's source. */
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  public void dispose() {}
}
