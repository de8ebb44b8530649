/* Stand-in for WebRTC's Android API (called members only): an audio track with no media. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, AUDIO_TRACK_KIND); }
}
